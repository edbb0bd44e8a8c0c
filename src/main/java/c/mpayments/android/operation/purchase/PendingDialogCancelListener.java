/*
 * Handles Back on the pending-transaction dialog. It clears the operation's dialogShown flag,
 * dismisses the dialog held at construction and calls the listener's onFailed.
 */
package c.mpayments.android.operation.purchase;

import android.content.DialogInterface;

import mpayments.android.dialog.MessageDialog;
import mpayments.android.util.Logger;

/**
 * Listener for the pending-transaction dialog cancel event (back button): neither check nor
 * purchase, reported as failed.
 */
class PendingDialogCancelListener implements DialogInterface.OnCancelListener {

	final ShowPendingTransactionDialogOperation operation;
	final MessageDialog dialog;

	PendingDialogCancelListener(ShowPendingTransactionDialogOperation operation, MessageDialog dialog) {
		this.operation = operation;
		this.dialog = dialog;
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		Logger.debug("User dismissed dialog by clicking 'Back' button", "ShowPendingTransactionDialogOperation");
		operation.dialogShown = false;
		// The MessageDialog passed at construction is dismissed, not the callback's
		// DialogInterface argument.
		this.dialog.dismiss();
		Logger.debug("Notifying handler with 'onFailed()' signal.", "ShowPendingTransactionDialogOperation");
		// The listener is called with no null check, so one must be set while the dialog can be
		// canceled.
		operation.getListener().onFailed();
	}
}
