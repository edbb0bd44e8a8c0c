/*
 * Click handler for the mobile package dropdown of ShowProductsOperation. It mirrors the wallet
 * handler, but passes every string through ArabicTextUtils.reshape and applies the operation's
 * typeface before setting text. It records the chosen package on both the transaction and the
 * operation.
 */
package c.mpayments.android.operation.purchase;

import android.view.View;
import android.widget.AdapterView;

import c.mpayments.android.data.model.PriceOption;
import mpayments.android.util.ArabicTextUtils;
import mpayments.android.util.CommonUtils;
import mpayments.android.util.Logger;
import mpayments.android.util.ResourceLoader;

class TypefaceDropdownListener implements AdapterView.OnItemClickListener {
    final ShowProductsOperation operation;

    TypefaceDropdownListener(ShowProductsOperation operation) {
        this.operation = operation;
    }

    @Override
    public void onItemClick(AdapterView parent, View view, int position, long id) {
        Logger.debug("User choose item at the position: " + position);
        // dropdownOpen is reset only when the mobile dropdown dialog is still referenced.
        if (this.operation.mobileDialogRef.get() != null) {
            this.operation.mobileDialogRef.get().dismiss();
            this.operation.dropdownOpen = false;
        }

        // The position indexes mobilePackages, so the adapter must list them in the same order.
        PriceOption option = this.operation.mobilePackages.get(position);
        if (option.getPaymentMethod().equalsIgnoreCase("wallet")) {
            // The resource string is reshaped before display, and the choice between the two notes
            // follows the same case-insensitive "wallet" test as the wallet dropdown.
            this.operation.chargingInfoView.setText(ArabicTextUtils.reshape(ResourceLoader.getString(this.operation.getTransaction().getContext(), "payment_bill_charging_info_wallet")));
        } else {
            this.operation.chargingInfoView.setText(ArabicTextUtils.reshape(ResourceLoader.getString(this.operation.getTransaction().getContext(), "payment_bill_charging_info")));
        }

        // The typeface is applied to both views before their reshaped text is set.
        this.operation.questionView.setTypeface(this.operation.typeface);
        this.operation.mobileDropdown.setTypeface(this.operation.typeface);
        // Formatting happens before reshaping, so the inserted price and item name are reshaped
        // together with the template.
        this.operation.questionView.setText(ArabicTextUtils.reshape(String.format(ResourceLoader.getString(this.operation.getTransaction().getContext(), "pay_question"), CommonUtils.formatPriceOption(option), "")));
        this.operation.mobileDropdown.setText(ArabicTextUtils.reshape(String.format(ResourceLoader.getString(this.operation.getTransaction().getContext(), "purchase_dropdown_item"), option.getAmount().toString(), option.getItemName(), CommonUtils.formatPriceOption(option), "")));
        this.operation.getTransaction().setSelectedPackage(option);
        this.operation.selectedMobilePackage = option;
    }
}
