package c.mpayments.android.operation2;

import android.os.Handler;
import android.os.Message;

import mpayments.android.util.Logger;

class ParseMTmessageHandler extends Handler {
	final ParseMTmessageOperation operation;
	
	ParseMTmessageHandler(ParseMTmessageOperation operation) {
		this.operation = operation;
	}
	
	@Override
	public void handleMessage(Message msg) {
		switch (msg.what) {
		case 1:
			Logger.debug("Received message 'OPERATION_COMPLETED'.", "ParseMTmessageOperation" );
			operation.getListener().onCompleted();
			break;
			
		case 2:
			Logger.debug("Received message 'OPERATION_FAILED'.", "ParseMTmessageOperation" );
			operation.getListener().onFailed();
			break;
			
		case 4:
			Logger.debug("Received message 'OPERATION_CANCELED'.", "ParseMTmessageOperation" );
			operation.getListener().onCanceled();
			break;
		}
	}
}
