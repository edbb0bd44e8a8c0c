/*
 * 'No' clears dialogShown, dismisses the dialog and calls the listener's onCanceled, so this
 * answer is reported as a cancel, not as a failure.
 */
package c.mpayments.android.operation.purchase;

import android.view.View;

import mpayments.android.dialog.MessageDialog;
import mpayments.android.util.Logger;

/**
 * Listener for the user press on 'No' in the pending-transaction dialog: go on with a new
 * purchase.
 */
class PendingDialogNegativeListener implements View.OnClickListener {

	final ShowPendingTransactionDialogOperation operation;
	final MessageDialog dialog;

	PendingDialogNegativeListener(ShowPendingTransactionDialogOperation operation, MessageDialog dialog) {
		this.operation = operation;
		this.dialog = dialog;
	}

	@Override
	public void onClick(View view) {
		Logger.debug("User clicked 'No'", "ShowPendingTransactionDialogOperation");
		operation.dialogShown = false;
		dialog.dismiss();
		Logger.debug("Notifying handler with 'onCanceled()' signal.", "ShowPendingTransactionDialogOperation");
		// There is no null check here, so a listener must be set while the dialog is shown.
		operation.getListener().onCanceled();
	}
}
