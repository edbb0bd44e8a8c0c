/*
 * Cancel on the pending-check wait dialog dismisses the dialog, drops the live weak reference,
 * interrupts the worker if it is alive and clears waitDialogShown.
 */
package c.mpayments.android.operation2;

import android.view.View;

import mpayments.android.dialog.MessageDialog;
import mpayments.android.util.Logger;

/**
 * Cancel ends the pending-transaction check; the worker then reports the cancel.
 */
class CheckPendingCancelButtonListener implements View.OnClickListener {

	final CheckPendingTransactionsOperation operation;

	final MessageDialog dialog;

	CheckPendingCancelButtonListener(CheckPendingTransactionsOperation operation, MessageDialog dialog) {

		this.operation = operation;
		this.dialog = dialog;
	}

	@Override
	public void onClick(View view) {

		Logger.debug("User clicked 'Cancel' button.", "CheckPendingTransactionsOperation");

		dialog.dismiss();

		// Only a reference that still holds a dialog is cleared and set to null.
		if (operation.waitDialogRef != null && operation.waitDialogRef.get() != null) {

			operation.waitDialogRef.clear();
			operation.waitDialogRef = null;

		}

		// The worker then sends cancel (4). interrupted stays false, so the handler passes the
		// cancel on to the listener.
		if (operation.worker != null && operation.worker.isAlive()) {
			operation.worker.interrupt();
		}

		// lastActivityTime is not reset, unlike with Wait and Back, since the check is ending.
		operation.waitDialogShown = false;

	}

}
