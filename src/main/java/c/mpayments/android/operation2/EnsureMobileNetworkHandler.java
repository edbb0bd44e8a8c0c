package c.mpayments.android.operation2;

import android.os.Handler;
import android.os.Message;

import mpayments.android.util.Logger;

class EnsureMobileNetworkHandler extends Handler {
	final EnsureMobileNetworkOperation operation;
	
	EnsureMobileNetworkHandler(EnsureMobileNetworkOperation operation) {
		this.operation = operation;
	}
	
	@Override
	public void handleMessage(Message msg) {
		switch (msg.what) {
		case 1:
			Logger.debug("Received message 'OPERATION_COMPLETED'.", "EnsureMobileNetworkConnectivityOperation" );
			operation.getListener().onCompleted();
			break;
			
		case 2:
			Logger.debug("Received message 'OPERATION_FAILED'.", "EnsureMobileNetworkConnectivityOperation" );
			operation.getListener().onFailed();
			break;
			
		case 4:
			Logger.debug("Received message 'OPERATION_CANCELED'.", "EnsureMobileNetworkConnectivityOperation" );
			operation.getListener().onCanceled();
			break;
		}
	}
}
