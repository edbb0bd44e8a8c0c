/*
 * Handles Back on the transaction status check's wait dialog as a choice to keep waiting. It
 * dismisses the dialog, drops the operation's reference to it, sets the operation's startTime to
 * now and clears waitDialogShown.
 */
package c.mpayments.android.operation2;

import android.content.DialogInterface;

import mpayments.android.util.Logger;

/**
 * Back on the status check's wait dialog acts like Wait.
 */
class WaitDialogCancelListener implements DialogInterface.OnCancelListener {

	final CheckTransactionStatusOperation operation;

	WaitDialogCancelListener(CheckTransactionStatusOperation operation) {
		this.operation = operation;
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		Logger.d("User clicked 'Back' button.", "CheckTransactionStatusOperation");
		dialog.dismiss();
		// The reference may already be null, so it is cleared only when present.
		if (operation.waitDialogRef != null) {
			operation.waitDialogRef.clear();
			operation.waitDialogRef = null;
		}
		operation.startTime = System.currentTimeMillis();
		operation.waitDialogShown = false;
	}
}
