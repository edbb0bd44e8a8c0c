/*
 * Cancel on the confirmation request's wait dialog dismisses the dialog, drops the live weak
 * reference, interrupts the request thread if it is alive and clears waitDialogShown.
 */
package c.mpayments.android.operation2;

import android.view.View;

import mpayments.android.dialog.MessageDialog;
import mpayments.android.util.Logger;

class ConfirmationCancelButtonListener implements View.OnClickListener{
	
	final SendConfirmationOperation operation;
	final MessageDialog dialog;
	
	ConfirmationCancelButtonListener(SendConfirmationOperation operation, MessageDialog dialog){
		this.operation = operation;
		this.dialog = dialog;
	}
	
	@Override
	public void onClick(View view){
		Logger.debug("User clicked 'Cancel' button.", "SendConfirmationOperation");
		dialog.dismiss();
		if(operation.waitDialogRef!=null && operation.waitDialogRef.get()!=null){
			operation.waitDialogRef.clear();
			operation.waitDialogRef = null;
		}
		// A thread that is null or finished is left alone. requestStartTime stays unchanged,
		// unlike with Wait and Back.
		if(operation.thread!=null && operation.thread.isAlive()){
			operation.thread.interrupt();
		}
		operation.waitDialogShown = false;
	}
}
