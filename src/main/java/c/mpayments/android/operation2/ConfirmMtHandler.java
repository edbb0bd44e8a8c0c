/*
 * Delivers ConfirmMtTask's result codes to the ConfirmMtOperation listener on the thread that
 * created this handler: 1 calls onCompleted, 2 onFailed, and 4 onCanceled unless the operation is
 * stopped, because stop has already called onCanceled itself. Other codes are ignored.
 */
package c.mpayments.android.operation2;

import android.os.Handler;
import android.os.Message;

import mpayments.android.util.Logger;

class ConfirmMtHandler extends Handler {
	final ConfirmMtOperation operation;

	ConfirmMtHandler(ConfirmMtOperation operation) {
		this.operation = operation;
	}

	@Override
	public void handleMessage(Message msg) {
		switch (msg.what) {
		case 2: {
			Logger.d("Received message 'OPERATION_FAILED'.", "ConfirmMTMessageOperation");
			operation.getListener().onFailed();
			break;
		}

		case 1: {
			Logger.d("Received message 'OPERATION_COMPLETE'.", "ConfirmMTMessageOperation");
			operation.getListener().onCompleted();
			break;
		}

		case 4: {
			if (!operation.isStopped()) {
				Logger.d("Received message 'OPERATION_CANCELED'.", "ConfirmMTMessageOperation");
				if (operation.getListener() != null) {
					operation.getListener().onCanceled();
				}
			} else {
				Logger.d("Operation is already stopped.", "ConfirmMTMessageOperation");
			}
			break;
		}

		}
	}
}
