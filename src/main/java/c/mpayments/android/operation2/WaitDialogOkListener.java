/*
 * Handles Wait by dismissing the dialog, dropping the operation's weak reference to it, setting
 * startTime to the current clock and clearing waitDialogShown. Unlike the cancel listener, it
 * leaves the worker running.
 */
package c.mpayments.android.operation2;

import android.view.View;

import mpayments.android.dialog.MessageDialog;
import mpayments.android.util.Logger;

/**
 * Wait on the status check's wait dialog: polling goes on and the dialog timer restarts.
 */
class WaitDialogOkListener implements View.OnClickListener {

	final CheckTransactionStatusOperation operation;

	final MessageDialog dialog;

	WaitDialogOkListener(CheckTransactionStatusOperation operation, MessageDialog dialog) {
		this.operation = operation;
		this.dialog = dialog;
	}

	@Override
	public void onClick(View view) {
		Logger.d("User clicked 'Wait' button.", "CheckTransactionStatusOperation");
		dialog.dismiss();
		if (operation.waitDialogRef != null) {
			operation.waitDialogRef.clear();
			operation.waitDialogRef = null;
		}
		// Any timing measured from startTime counts again from this click.
		operation.startTime = System.currentTimeMillis();
		operation.waitDialogShown = false;
	}
}
