package c.mpayments.android.operation2;

import android.os.Handler;
import android.os.Message;

import mpayments.android.util.Logger;

import java.lang.ref.WeakReference;

class ContinueTransactionHandler extends Handler {
	final ContinueTransactionOperation operation;

	ContinueTransactionHandler(ContinueTransactionOperation operation) {
		this.operation = operation;
	}
	
	@Override
	public void handleMessage(Message msg) {
		switch (msg.what) {
		// operation completed
		case 1:
			Logger.debug("Received message 'OPERATION_COMPLETE'.", "ContinueTransactionOperation");
			operation.getListener().onCompleted();
			break;
			
		// operation failed
		case 2:
			Logger.debug("Received message 'OPERATION_FAILED'.", "ContinueTransactionOperation");
			operation.getListener().onFailed();
			break;
			
		// operation canceled
		case 4:
			if(!operation.isStopped()) {
				Logger.debug("Received message 'OPERATION_CANCELED'.", "ContinueTransactionOperation");
				if(operation.getListener() != null) operation.getListener().onCanceled();
			} else {
				Logger.debug("Operation is already stopped.", "ContinueTransactionOperation");
			}
			break;
			
		// show wait dialog
		case 5:
			Logger.debug("Received message 'OPERATION_SHOW_WAIT_DIALOG'.", "ContinueTransactionOperation");
			operation.waitDialogRef = new WeakReference<>(operation.createWaitDialog());
			operation.waitDialogRef.get().show();
			break;
		}
	}
}
