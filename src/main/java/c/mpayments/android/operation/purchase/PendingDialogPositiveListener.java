/*
 * 'Yes' clears dialogShown, dismisses the dialog and calls the listener's onCompleted, handing
 * control back to the operation's listener.
 */
package c.mpayments.android.operation.purchase;

import android.view.View;

import mpayments.android.dialog.MessageDialog;
import mpayments.android.util.Logger;

/**
 * Listener for the user press on 'Yes' in the pending-transaction dialog: check the stored
 * transaction.
 */
class PendingDialogPositiveListener implements View.OnClickListener {

	final ShowPendingTransactionDialogOperation operation;
	final MessageDialog dialog;

	PendingDialogPositiveListener(ShowPendingTransactionDialogOperation operation, MessageDialog dialog) {
		this.operation = operation;
		this.dialog = dialog;
	}

	@Override
	public void onClick(View view) {
		Logger.debug("User clicked 'Yes'", "ShowPendingTransactionDialogOperation");
		operation.dialogShown = false;
		dialog.dismiss();
		Logger.debug("Notifying handler with 'onCompleted()' signal.", "ShowPendingTransactionDialogOperation");
		// onCompleted here means the user chose to check the stored transaction, not that any
		// payment has finished.
		operation.getListener().onCompleted();
	}
}
