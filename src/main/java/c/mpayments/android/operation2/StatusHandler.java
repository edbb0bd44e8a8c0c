/*
 * Receives StatusPollTask's codes on the thread that built the operation and turns them into UI
 * and listener actions. Codes 1, 2 and 4 are terminal: each runs cleanup, clears waitDialogShown
 * and calls the matching PurchaseFlow method when a listener is set. Code 4 is ignored once stop
 * has marked the operation stopped. Code 3 reaches onPending only the first time, and code 5
 * builds and shows the wait dialog.
 */
package c.mpayments.android.operation2;

import android.os.Handler;
import android.os.Message;

import mpayments.android.dialog.MessageDialog;
import mpayments.android.util.Logger;

import java.lang.ref.WeakReference;

class StatusHandler extends Handler {
	final CheckTransactionStatusOperation operation;
	/**
	 * Lives as long as the operation's handler, so even after repeated runs onPending is called at
	 * most once.
	 */
	private int pendingCount = 0;

	StatusHandler(CheckTransactionStatusOperation operation) {
		this.operation = operation;
	}

	@Override
	public void handleMessage(Message msg) {
		switch (msg.what) {
		case 2: {
			Logger.d("Received message 'OPERATION_FAILED'", "CheckTransactionStatusOperation");
			operation.cleanup();
			operation.waitDialogShown = false;
			if (operation.getTransactionListener() != null) {
				operation.getTransactionListener().onFailed();
			}
			break;
		}
		case 1: {
			Logger.d("Received message 'OPERATION_COMPLETED'", "CheckTransactionStatusOperation");
			operation.cleanup();
			operation.waitDialogShown = false;
			if (operation.getTransactionListener() != null) {
				operation.getTransactionListener().onCompleted();
			}
			break;
		}
		case 4: {
			if (!operation.isStopped()) {
				Logger.d("Received message 'OPERATION_CANCELED'", "CheckTransactionStatusOperation");
				operation.cleanup();
				operation.waitDialogShown = false;
				if (operation.getTransactionListener() != null) {
					operation.getTransactionListener().onCanceled();
				}
			} else {
				Logger.d("Operation is already stopped.", "CheckTransactionStatusOperation");
			}
			break;
		}
		case 3: {
			Logger.d("Received message 'OPERATION_PENDING'", "CheckTransactionStatusOperation");
			// Notify the listener only once
			if (pendingCount < 1) {
				if (operation.getTransactionListener() != null) {
					operation.getTransactionListener().onPending();
				}
				pendingCount++;
			}
			break;
		}
		case 5: {
			Logger.d("Received message 'OPERATION_SHOW_WAIT_DIALOG'.", "CheckTransactionStatusOperation");
			// Once waitDialogRef is set, the poll task's null check stops further code 5 posts
			// until cleanup clears the reference.
			operation.waitDialogRef = new WeakReference<MessageDialog>(operation.createWaitDialog());
			operation.waitDialogRef.get().show();
			operation.waitDialogShown = true;
			break;
		}
		}
	}
}
