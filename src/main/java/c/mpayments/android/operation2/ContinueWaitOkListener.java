/*
 * Wait dismisses the continue request's wait dialog, drops any non-null weak reference, sets
 * startTime to now and clears waitDialogShown. The worker is not touched.
 */
package c.mpayments.android.operation2;

import android.view.View;

import mpayments.android.dialog.MessageDialog;
import mpayments.android.util.Logger;

/**
 * Wait on the continue request's wait dialog: the request goes on and the dialog timer restarts.
 */
class ContinueWaitOkListener implements View.OnClickListener {

	final ContinueTransactionOperation operation;

	final MessageDialog dialog;

	ContinueWaitOkListener(ContinueTransactionOperation operation, MessageDialog dialog) {
		this.operation = operation;
		this.dialog = dialog;
	}

	@Override
	public void onClick(View view) {
		Logger.d("User clicked 'Wait' button.", "ContinueTransactionOperation");
		dialog.dismiss();
		if (operation.waitDialogRef != null) {
			operation.waitDialogRef.clear();
			operation.waitDialogRef = null;
		}
		// startTime is set before the flag is cleared, so the new wait period is already in place
		// when the flag reads false.
		operation.startTime = System.currentTimeMillis();
		operation.waitDialogShown = false;
	}
}
