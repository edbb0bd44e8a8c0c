/*
 * Back on the confirmation request's wait dialog dismisses the dialog, drops the live weak
 * reference, sets requestStartTime to now and clears waitDialogShown, while the request keeps
 * running.
 */
package c.mpayments.android.operation2;

import android.content.DialogInterface;

import mpayments.android.util.Logger;

class ConfirmationBackCancelListener implements DialogInterface.OnCancelListener{
	
	final SendConfirmationOperation operation;
	
	ConfirmationBackCancelListener(SendConfirmationOperation operation){
		this.operation = operation;
	}
	
	@Override
	public void onCancel(DialogInterface dialog){
		Logger.debug("User clicked 'Back' button.", "SendConfirmationOperation");
		dialog.dismiss();
		if(operation.waitDialogRef!=null && operation.waitDialogRef.get()!=null){
			operation.waitDialogRef.clear();
			operation.waitDialogRef = null;
		}
		// Resetting requestStartTime restarts the wait from now, exactly as the Wait button does.
		operation.requestStartTime = System.currentTimeMillis();
		operation.waitDialogShown = false;
	}
}
