/*
 * Wait on the confirmation request's wait dialog dismisses the dialog, drops the live weak
 * reference, sets requestStartTime to now and clears waitDialogShown, without touching the thread.
 */
package c.mpayments.android.operation2;

import android.view.View;

import mpayments.android.dialog.MessageDialog;
import mpayments.android.util.Logger;

class ConfirmationWaitButtonListener implements View.OnClickListener{
	
	final SendConfirmationOperation operation;
	final MessageDialog dialog;
	
	ConfirmationWaitButtonListener(SendConfirmationOperation operation, MessageDialog dialog){
		this.operation = operation;
		this.dialog = dialog;
	}
	
	@Override
	public void onClick(View view){
		Logger.debug("User clicked 'Wait' button.", "SendConfirmationOperation");
		dialog.dismiss();
		if(operation.waitDialogRef!=null && operation.waitDialogRef.get()!=null){
			operation.waitDialogRef.clear();
			operation.waitDialogRef = null;
		}
		// The same two assignments close the dialog on Back, so both ways give the request a fresh
		// wait period.
		operation.requestStartTime = System.currentTimeMillis();
		operation.waitDialogShown = false;
	}
}
