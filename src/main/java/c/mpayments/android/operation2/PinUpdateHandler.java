/*
 * Turns the PIN update worker's message codes into listener calls and dialog display: 1 completed,
 * 2 failed, 4 canceled, 5 show the wait dialog. Any other code is ignored.
 */
package c.mpayments.android.operation2;

import android.os.Handler;
import android.os.Message;

import mpayments.android.dialog.MessageDialog;
import mpayments.android.util.Logger;

import java.lang.ref.WeakReference;

class PinUpdateHandler extends Handler {

	final PinUpdateTransactionOperation operation;
	
	PinUpdateHandler(PinUpdateTransactionOperation operation) {
		
		this.operation = operation;
	}
	
	@Override
	public void handleMessage(Message msg) {

		switch(msg.what) {
			case 1: {

				Logger.debug("Received message 'OPERATION_COMPLETE'.", "PinUpdateTransactionOperation");
				operation.getListener().onCompleted();

				break;
			}
			case 2: {

				Logger.debug("Received message 'OPERATION_FAILED'.", "PinUpdateTransactionOperation");
				operation.getListener().onFailed();
				break;
			}
			case 5: {

				Logger.debug("Received message 'OPERATION_SHOW_WAIT_DIALOG'.", "PinUpdateTransactionOperation");
				// Setting waitDialogRef stops PinUpdateRequestTask from asking again until a
				// button or a Back press clears it.
				operation.waitDialogRef = new WeakReference<MessageDialog>(operation.createWaitDialog());
				operation.waitDialogRef.get().show();

				break;
			}
			case 4: {

				// After stop(), the listener has already had onCanceled, so the worker's
				// cancel is dropped.
				if (!operation.isStopped()) {
					Logger.debug("Received message 'OPERATION_CANCELED'.", "PinUpdateTransactionOperation");
					if (operation.getListener() != null)
						operation.getListener().onCanceled();
				} else {
					Logger.debug("Operation is already stopped.", "PinUpdateTransactionOperation");
				}

				break;
			}

		} // end of switch

	}
}
