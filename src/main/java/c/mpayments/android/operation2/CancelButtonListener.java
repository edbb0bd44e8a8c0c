/*
 * Handles the Cancel button on the PIN update wait dialog: it closes the dialog, drops the
 * operation's reference to it and interrupts the worker if it is still running.
 */
package c.mpayments.android.operation2;

import android.view.View;

import mpayments.android.dialog.MessageDialog;
import mpayments.android.util.Logger;

class CancelButtonListener implements View.OnClickListener {

	final PinUpdateTransactionOperation operation;
	
	final MessageDialog dialog;
	
	CancelButtonListener(PinUpdateTransactionOperation operation, MessageDialog dialog) {
		
		this.operation = operation;
		this.dialog = dialog;
	}
	
	@Override
	public void onClick(View view) {

		Logger.debug("User clicked 'Cancel' button.", "PinUpdateTransactionOperation");

		dialog.dismiss();

		if (operation.waitDialogRef != null && operation.waitDialogRef.get() != null) {

			operation.waitDialogRef.clear();
			operation.waitDialogRef = null;

		}

		// The interrupt makes PinUpdateRequestTask send code 4, either from its sleep or at its
		// next interrupted check. PinUpdateHandler then calls onCanceled unless stop() has set the
		// stopped flag.
		if (operation.worker != null && operation.worker.isAlive()) {
			operation.worker.interrupt();
		}

		operation.waitDialogShown = false;

	}
	
}
