/*
 * Handles a pick in the mobile package list. It closes the list dialog, clears the operation's
 * dropdownOpen flag, and rewrites the charging note, question and dropdown label for the chosen
 * package. It then stores that package on the transaction and in selectedMobilePackage. It reads
 * and writes ShowProductsOperation fields directly, so the views built by that operation's
 * buildDialog must still exist.
 */
package c.mpayments.android.operation.purchase;

import android.view.View;
import android.widget.AdapterView;

import c.mpayments.android.data.model.PriceOption;
import mpayments.android.util.CommonUtils;
import mpayments.android.util.Logger;
import mpayments.android.util.ResourceLoader;

class MobilePackageClickListener implements AdapterView.OnItemClickListener {
	final ShowProductsOperation operation;

	MobilePackageClickListener(ShowProductsOperation operation){
		this.operation = operation;
	}

	@Override
	public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
		Logger.debug("User choose item at the position: " + position);

		// Clearing dropdownOpen lets the dropdown open again and unblocks the pay, cancel and info
		// buttons.
		if (operation.mobileDialogRef.get() != null) {
			operation.mobileDialogRef.get().dismiss();
			operation.dropdownOpen = false;
		}

		// position indexes mobilePackages directly; this matches because createMobileDialog built
		// the list items from that same list in the same order.
		final PriceOption option = operation.mobilePackages.get(position);

		// The payment method, compared without case, picks which charging note is shown.
		if (option.getPaymentMethod().equalsIgnoreCase("wallet")) {
			operation.chargingInfoView.setText(ResourceLoader.getString(operation.getTransaction().getContext(), "payment_bill_charging_info_wallet"));
		} else {
			operation.chargingInfoView.setText(ResourceLoader.getString(operation.getTransaction().getContext(), "payment_bill_charging_info"));
		}

		operation.questionView.setText(String.format(ResourceLoader.getString(operation.getTransaction().getContext(), "pay_question"), CommonUtils.formatPriceOption(option), ""));
		operation.mobileDropdown.setText(String.format(ResourceLoader.getString(operation.getTransaction().getContext(), "purchase_dropdown_item"), option.getAmount().toString(), option.getItemName(), CommonUtils.formatPriceOption(option), ""));
		operation.getTransaction().setSelectedPackage(option);
		operation.selectedMobilePackage = option;
    }
}
