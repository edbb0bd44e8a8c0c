/*
 * Back on the pending-check wait dialog dismisses the dialog, drops the live weak reference,
 * resets lastActivityTime and clears waitDialogShown, while the worker keeps running.
 */
package c.mpayments.android.operation2;

import android.content.DialogInterface;

import mpayments.android.util.Logger;

/**
 * Back acts like Wait, not Cancel: the check keeps running and the dialog timer restarts.
 */
class CheckPendingBackCancelListener implements DialogInterface.OnCancelListener {

	final CheckPendingTransactionsOperation operation;

	CheckPendingBackCancelListener(CheckPendingTransactionsOperation operation) {

		this.operation = operation;
	}

	@Override
	public void onCancel(DialogInterface dialog) {

		Logger.debug("User clicked 'Back' button.", "CheckPendingTransactionsOperation");

		dialog.dismiss();

		// The reference is cleared and set to null only while it still holds a dialog.
		if (operation.waitDialogRef != null && operation.waitDialogRef.get() != null) {

			operation.waitDialogRef.clear();
			operation.waitDialogRef = null;
		}

		// Gives the worker another 45000 ms before it asks for the dialog again.
		operation.lastActivityTime = System.currentTimeMillis();

		// The handler sets this flag to true when message 5 shows the dialog. Every way of closing
		// the dialog sets it back to false.
		operation.waitDialogShown = false;

	}

}
