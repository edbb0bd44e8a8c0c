/*
 * Back on the continue request's wait dialog dismisses the dialog, drops the weak reference, sets
 * startTime to now and clears waitDialogShown.
 */
package c.mpayments.android.operation2;

import android.content.DialogInterface;

import mpayments.android.util.Logger;

/**
 * Back on the continue request's wait dialog acts like Wait.
 */
class ContinueWaitCancelListener implements DialogInterface.OnCancelListener {

	final ContinueTransactionOperation operation;

	ContinueWaitCancelListener(ContinueTransactionOperation operation) {
		this.operation = operation;
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		Logger.d("User clicked 'Back' button.", "ContinueTransactionOperation");
		dialog.dismiss();
		if (operation.waitDialogRef != null) {
			operation.waitDialogRef.clear();
			operation.waitDialogRef = null;
		}
		// The reset restarts the wait from now, the same as the Wait button in
		// ContinueWaitOkListener.
		operation.startTime = System.currentTimeMillis();
		operation.waitDialogShown = false;
	}
}
