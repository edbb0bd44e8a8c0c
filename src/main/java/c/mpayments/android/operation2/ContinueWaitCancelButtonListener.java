/*
 * Cancel on the continue request's wait dialog dismisses the dialog, drops the weak reference,
 * interrupts the worker if it is alive and clears waitDialogShown.
 */
package c.mpayments.android.operation2;

import android.view.View;

import mpayments.android.dialog.MessageDialog;
import mpayments.android.util.Logger;

/**
 * Cancel on the continue request's wait dialog: the worker is interrupted and the request
 * reports the cancel.
 */
class ContinueWaitCancelButtonListener implements View.OnClickListener {

	final ContinueTransactionOperation operation;

	final MessageDialog dialog;

	ContinueWaitCancelButtonListener(ContinueTransactionOperation operation, MessageDialog dialog) {
		this.operation = operation;
		this.dialog = dialog;
	}

	@Override
	public void onClick(View view) {
		Logger.d("User clicked 'Cancel' button.", "ContinueTransactionOperation");
		dialog.dismiss();
		// The reference is dropped whenever it is non-null, even if its dialog has already been
		// collected.
		if (operation.waitDialogRef != null) {
			operation.waitDialogRef.clear();
			operation.waitDialogRef = null;
		}
		// A worker that is null or finished is left alone; startTime is not reset here.
		if (operation.worker != null && operation.worker.isAlive()) {
			operation.worker.interrupt();
		}
		operation.waitDialogShown = false;
	}
}
