/*
 * Runs on its looper thread and maps message codes to operation state and PurchaseFlow calls.
 * Codes 1, 2 and 4 clean up the operation, clear waitDialogShown and call onCompleted, onFailed or
 * onCanceled; 3 calls onPending; 5 creates and shows the wait dialog. Each flow call is skipped
 * when no flow is set, and any other code is ignored.
 */
package c.mpayments.android.operation2;

import android.os.Handler;
import android.os.Message;

import mpayments.android.dialog.MessageDialog;
import mpayments.android.util.Logger;

import java.lang.ref.WeakReference;

/**
 * Passes the results of PendingTransactionChecker on to the operation's PurchaseFlow on the
 * looper thread.
 */
class CheckPendingTransactionsHandler extends Handler {

	final CheckPendingTransactionsOperation operation;

	/**
	 * This counter is never reset in this class, so onPending fires at most once per handler. It
	 * rises even when no flow is set, so a pending message that arrives with no flow uses up the
	 * single call.
	 */
	private int pendingCount = 0;

	CheckPendingTransactionsHandler(CheckPendingTransactionsOperation operation) {
		this.operation = operation;
	}

	@Override
	public void handleMessage(Message msg) {
		switch (msg.what) {
		case 1: {
			Logger.debug("Received message 'OPERATION_COMPLETED'", "CheckPendingTransactionsOperation");
			// cleanup runs before waitDialogShown is cleared and before the flow is told.
			operation.cleanup();
			operation.waitDialogShown = false;
			if (operation.getPurchaseFlow() != null) {
				operation.getPurchaseFlow().onCompleted();
			}
			break;
		}
		case 2: {
			Logger.debug("Received message 'OPERATION_FAILED'", "CheckPendingTransactionsOperation");
			operation.cleanup();
			operation.waitDialogShown = false;
			if (operation.getPurchaseFlow() != null) {
				operation.getPurchaseFlow().onFailed();
			}
			break;
		}
		case 3: {
			Logger.debug("Received message 'OPERATION_PENDING'", "CheckPendingTransactionsOperation");
			// Notify the listener only once
			if (pendingCount < 1) {
				if (operation.getPurchaseFlow() != null) {
					operation.getPurchaseFlow().onPending();
				}
				pendingCount++;
			}
			break;
		}
		case 4: {
			// If the operation is already interrupted, the cancel is only logged: there is no
			// cleanup and no onCanceled call.
			if (!operation.isInterrupted()) {
				Logger.debug("Received message 'OPERATION_CANCELED'", "CheckPendingTransactionsOperation");
				operation.cleanup();
				operation.waitDialogShown = false;
				if (operation.getPurchaseFlow() != null) {
					operation.getPurchaseFlow().onCanceled();
				}
			} else {
				Logger.debug("Operation is already stopped.", "CheckPendingTransactionsOperation");
			}
			break;
		}
		case 5: {
			Logger.debug("Received message 'OPERATION_SHOW_WAIT_DIALOG'.", "CheckPendingTransactionsOperation");
			// The dialog is held weakly. The wait, cancel and back listeners set the reference to
			// null again when the dialog closes.
			operation.waitDialogRef = new WeakReference<MessageDialog>(operation.createWaitDialog());
			operation.waitDialogRef.get().show();
			operation.waitDialogShown = true;
			break;
		}
		}
	}
}
