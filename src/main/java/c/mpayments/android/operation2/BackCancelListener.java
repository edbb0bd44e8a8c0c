/*
 * Handles closing the PIN update wait dialog with Back in the same way as the Wait button: the
 * dialog closes, waitDialogRef is cleared and startTime restarts. Polling continues, and the
 * dialog can come back once another 20 seconds pass.
 */
package c.mpayments.android.operation2;

import android.content.DialogInterface;

import mpayments.android.util.Logger;

class BackCancelListener implements DialogInterface.OnCancelListener {

	final PinUpdateTransactionOperation operation;
	
	BackCancelListener(PinUpdateTransactionOperation operation) {
		
		this.operation = operation;
	}
	
	@Override
	public void onCancel(DialogInterface dialog) {

		Logger.debug("User clicked 'Back' button.", "PinUpdateTransactionOperation");

		dialog.dismiss();

		if (operation.waitDialogRef != null && operation.waitDialogRef.get() != null) {

			operation.waitDialogRef.clear();
			operation.waitDialogRef = null;
		}
		
		operation.startTime = System.currentTimeMillis();

		operation.waitDialogShown = false;

	}
	
}
