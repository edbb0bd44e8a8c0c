/*
 * Click handler for the wallet package dropdown of ShowProductsOperation. It closes the dropdown
 * dialog and rewrites the charging note, the pay question and the dropdown label for the chosen
 * package. It records the choice on both the transaction and the operation.
 */
package c.mpayments.android.operation.purchase;

import android.view.View;
import android.widget.AdapterView;

import c.mpayments.android.data.model.PriceOption;
import mpayments.android.util.CommonUtils;
import mpayments.android.util.Logger;
import mpayments.android.util.ResourceLoader;

class ProductDropdownListener implements AdapterView.OnItemClickListener {
    final ShowProductsOperation operation;

    ProductDropdownListener(ShowProductsOperation operation) {
        this.operation = operation;
    }

    @Override
    public void onItemClick(AdapterView parent, View view, int position, long id) {
        Logger.debug("User choose item at the position: " + position);
        // dropdownOpen is reset only when the dialog is still referenced.
        if (this.operation.walletDialogRef.get() != null) {
            this.operation.walletDialogRef.get().dismiss();
            this.operation.dropdownOpen = false;
        }

        // The position indexes walletPackages directly, so the list shown by the dropdown must
        // keep the same order.
        PriceOption option = this.operation.walletPackages.get(position);
        if (option.getPaymentMethod().equalsIgnoreCase("wallet")) {
            // Payment method "wallet" is matched case-insensitively. Any other method gets the
            // bill charging note.
            this.operation.chargingInfoView.setText(ResourceLoader.getString(this.operation.getTransaction().getContext(), "payment_bill_charging_info_wallet"));
        } else {
            this.operation.chargingInfoView.setText(ResourceLoader.getString(this.operation.getTransaction().getContext(), "payment_bill_charging_info"));
        }

        // pay_question receives the formatted price and an empty string. purchase_dropdown_item
        // receives amount, item name, formatted price and an empty string, in that order.
        this.operation.questionView.setText(String.format(ResourceLoader.getString(this.operation.getTransaction().getContext(), "pay_question"), CommonUtils.formatPriceOption(option), ""));
        this.operation.walletDropdown.setText(String.format(ResourceLoader.getString(this.operation.getTransaction().getContext(), "purchase_dropdown_item"), option.getAmount().toString(), option.getItemName(), CommonUtils.formatPriceOption(option), ""));
        this.operation.getTransaction().setSelectedPackage(option);
        this.operation.selectedWalletPackage = option;
    }
}
