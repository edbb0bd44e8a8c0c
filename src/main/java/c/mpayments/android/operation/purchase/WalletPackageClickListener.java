/*
 * Handles a pick in the wallet package list for old right-to-left devices. It closes the list
 * dialog and clears dropdownOpen. It then rewrites the charging note, question and wallet dropdown
 * label as reshaped Arabic text in the operation's Arabic typeface, and stores the package on the
 * transaction and in selectedWalletPackage.
 */
package c.mpayments.android.operation.purchase;

import android.view.View;
import android.widget.AdapterView;

import c.mpayments.android.data.model.PriceOption;
import mpayments.android.util.ArabicTextUtils;
import mpayments.android.util.CommonUtils;
import mpayments.android.util.Logger;
import mpayments.android.util.ResourceLoader;

class WalletPackageClickListener implements AdapterView.OnItemClickListener {
	final ShowProductsOperation operation;

	WalletPackageClickListener(ShowProductsOperation operation){
		this.operation = operation;
	}

	@Override
	public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
		Logger.debug("User choose item at the position: " + position);

		// Clearing dropdownOpen unblocks the dropdowns and the pay, cancel and info buttons.
		if (operation.walletDialogRef.get() != null) {
			operation.walletDialogRef.get().dismiss();
			operation.dropdownOpen = false;
		}

		// position indexes walletPackages, from which createWalletDialog built the items in the
		// same order.
		final PriceOption option = operation.walletPackages.get(position);
		
		if (option.getPaymentMethod().equalsIgnoreCase("wallet")) {
			operation.chargingInfoView.setText(ArabicTextUtils.reshape(ResourceLoader.getString(operation.getTransaction().getContext(), "payment_bill_charging_info_wallet")));
		} else {
			operation.chargingInfoView.setText(ArabicTextUtils.reshape(ResourceLoader.getString(operation.getTransaction().getContext(), "payment_bill_charging_info")));
		}

		// The typeface is the one buildDialog loads on this right-to-left path, so the reshaped
		// text renders with it.
		operation.questionView.setTypeface(operation.typeface);
		operation.walletDropdown.setTypeface(operation.typeface);
		operation.questionView.setText(ArabicTextUtils.reshape(String.format(ResourceLoader.getString(operation.getTransaction().getContext(), "pay_question"), CommonUtils.formatPriceOption(option), "")));
		operation.walletDropdown.setText(ArabicTextUtils.reshape(String.format(ResourceLoader.getString(operation.getTransaction().getContext(), "purchase_dropdown_item"), option.getAmount().toString(), option.getItemName(),	CommonUtils.formatPriceOption(option), "")));
		// The transaction and the operation's own field both hold the pick, so a later tab switch
		// restores this package.
		operation.getTransaction().setSelectedPackage(option);
		operation.selectedWalletPackage = option;
    }

}
