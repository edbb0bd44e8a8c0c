/*
 * Wait on the pending-check wait dialog dismisses the dialog, drops the live weak reference,
 * resets lastActivityTime and clears waitDialogShown, leaving the worker untouched.
 */
package c.mpayments.android.operation2;

import android.view.View;

import mpayments.android.dialog.MessageDialog;
import mpayments.android.util.Logger;

/**
 * Wait keeps the pending-transaction check running and only restarts the dialog timer.
 */
class CheckPendingWaitButtonListener implements View.OnClickListener {

	final CheckPendingTransactionsOperation operation;

	final MessageDialog dialog;

	CheckPendingWaitButtonListener(CheckPendingTransactionsOperation operation, MessageDialog dialog) {

		this.operation = operation;
		this.dialog = dialog;
	}

	@Override
	public void onClick(View view) {

		Logger.debug("User clicked 'Wait' button.", "CheckPendingTransactionsOperation");

		dialog.dismiss();

		// Only a reference that still holds a dialog is cleared.
		if (operation.waitDialogRef != null && operation.waitDialogRef.get() != null) {

			operation.waitDialogRef.clear();
			// Clearing the reference lets the worker ask for the dialog again later.
			operation.waitDialogRef = null;
		}

		// Gives the worker another 45000 ms before it asks again.
		operation.lastActivityTime = System.currentTimeMillis();

		// The steps match Back in CheckPendingBackCancelListener, so either way of closing leaves
		// the check running.
		operation.waitDialogShown = false;

	}

}
