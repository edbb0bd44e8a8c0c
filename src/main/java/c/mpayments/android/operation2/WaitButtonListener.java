/*
 * Handles the Wait button on the PIN update wait dialog: it closes the dialog, drops the
 * operation's reference and restarts startTime. The worker keeps polling and may offer the dialog
 * again after another 20 seconds.
 */
package c.mpayments.android.operation2;

import android.view.View;

import mpayments.android.dialog.MessageDialog;
import mpayments.android.util.Logger;

class WaitButtonListener implements View.OnClickListener {

	final PinUpdateTransactionOperation operation;
	
	final MessageDialog dialog;
	
	WaitButtonListener(PinUpdateTransactionOperation operation, MessageDialog dialog) {
		
		this.operation = operation;
		this.dialog = dialog;
	}
	
	@Override
	public void onClick(View view) {

		Logger.debug("User clicked 'Wait' button.", "PinUpdateTransactionOperation");

		dialog.dismiss();

		if (operation.waitDialogRef != null && operation.waitDialogRef.get() != null) {

			operation.waitDialogRef.clear();
			operation.waitDialogRef = null;
		}

		// Restarting startTime is what delays the next dialog; the Cancel button does not restart
		// it.
		operation.startTime = System.currentTimeMillis();

		operation.waitDialogShown = false;

	}
	
}
