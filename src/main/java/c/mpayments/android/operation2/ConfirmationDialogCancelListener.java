/*
 * Handles Back on the purchase confirmation dialog. It clears the operation's dialogShown flag,
 * dismisses the dialog and reports onCanceled() to the operation's listener, the same outcome as
 * the No button.
 */
package c.mpayments.android.operation2;

import android.content.DialogInterface;

import mpayments.android.dialog.MessageDialog;
import mpayments.android.util.Logger;

/**
 * Listener for the dialog cancel event (back button).
 * 
 *
 */
class ConfirmationDialogCancelListener implements DialogInterface.OnCancelListener{
	
	final ShowConfirmationDialogOperation operation;
	final MessageDialog dialog;
	
	ConfirmationDialogCancelListener(ShowConfirmationDialogOperation operation, MessageDialog dialog){
		this.operation = operation;
		this.dialog = dialog;
	}
	
	@Override
	public void onCancel(DialogInterface dialog){
		Logger.debug("User dismissed dialog by clicking 'Back' button", "ShowConfirmationDialogOperation");
		// Cleared before dismissing so that a later recreate() does not show the confirmation
		// dialog again.
		operation.dialogShown = false;
		this.dialog.dismiss();
		Logger.debug("Notifying handler with 'onFailed()' signal.", "ShowConfirmationDialogOperation");
		operation.getListener().onCanceled();
	}
}
