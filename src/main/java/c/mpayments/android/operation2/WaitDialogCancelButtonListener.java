/*
 * Handles the Cancel button of the status check's wait dialog. It closes the dialog, drops the
 * operation's weak reference to it, interrupts the polling worker if that thread is still alive,
 * and clears waitDialogShown. The isAlive check skips the interrupt once the worker has already
 * finished, so a late click only resets the dialog state.
 */
package c.mpayments.android.operation2;

import android.view.View;

import mpayments.android.dialog.MessageDialog;
import mpayments.android.util.Logger;

/**
 * Cancel on the status check's wait dialog: the worker is interrupted and the check reports the
 * cancel.
 */
class WaitDialogCancelButtonListener implements View.OnClickListener {

	final CheckTransactionStatusOperation operation;

	final MessageDialog dialog;

	WaitDialogCancelButtonListener(CheckTransactionStatusOperation operation, MessageDialog dialog) {
		this.operation = operation;
		this.dialog = dialog;
	}

	@Override
	public void onClick(View view) {
		Logger.d("User clicked 'Cancel' button.", "CheckTransactionStatusOperation");
		dialog.dismiss();
		// The null check lets a click pass when the reference was already cleared elsewhere.
		if (operation.waitDialogRef != null) {
			operation.waitDialogRef.clear();
			operation.waitDialogRef = null;
		}
		if (operation.worker != null && operation.worker.isAlive()) {
			operation.worker.interrupt();
		}
		operation.waitDialogShown = false;
	}
}
