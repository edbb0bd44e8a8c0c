/*
 * Handles Yes on the purchase confirmation dialog. It clears dialogShown so that recreate() does
 * not show the dialog again, dismisses it and reports onCompleted() to the operation's listener.
 */
package c.mpayments.android.operation2;

import android.view.View;

import mpayments.android.dialog.MessageDialog;
import mpayments.android.util.Logger;

/**
 * Listener for the user press on 'Yes' button.
 * 
 *
 */
class YesButtonListener implements View.OnClickListener{
	
	final ShowConfirmationDialogOperation operation;
	final MessageDialog dialog;
	
	YesButtonListener(ShowConfirmationDialogOperation operation, MessageDialog dialog){
		this.operation = operation;
		this.dialog = dialog;
	}
	
	@Override
	public void onClick(View view){
		Logger.debug("User clicked 'Yes'", "ShowConfirmationDialogOperation");
		operation.dialogShown = false;
		dialog.dismiss();
		Logger.debug("Notifying handler with 'onCompleted()' signal.", "ShowConfirmationDialogOperation");
		// Completion is how confirmation is signalled; the No button and Back report onCanceled()
		// instead.
		operation.getListener().onCompleted();
	}
}
