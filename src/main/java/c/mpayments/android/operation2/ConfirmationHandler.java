/*
 * Turns the integer codes posted by ConfirmationRequestTask into listener callbacks, on the thread
 * whose looper the handler is bound to. Code 1 completes, 2 fails, 4 cancels and 5 opens the
 * 'continue waiting' dialog. The codes are shared only by convention with the task, so both sides
 * must change together.
 */
package c.mpayments.android.operation2;

import android.os.Handler;
import android.os.Message;

import mpayments.android.dialog.MessageDialog;
import mpayments.android.util.Logger;

import java.lang.ref.WeakReference;

/**
 * This is a handler used to receive the messages from the ConfirmationRequestTask that is working in background.
 * 
 *
 */
class ConfirmationHandler extends Handler{
	
	final SendConfirmationOperation operation;
	
	ConfirmationHandler(SendConfirmationOperation operation){
		this.operation = operation;
	}
	
	@Override
	public void handleMessage(Message msg){
		switch(msg.what){
			case 1: // OPERATION_COMPLETED
				Logger.debug("Received message 'OPERATION_COMPLETE'.", "SendConfirmationOperation");
				operation.getListener().onCompleted();
				break;
			
			case 2: // OPERATION_FAILED
				Logger.debug("Received message 'OPERATION_FAILED'.", "SendConfirmationOperation");
				operation.getListener().onFailed();
				break;
			
			case 4: // OPERATION_CANCELED
				// After stop() the listener has already received onCanceled(), so the 4 that the
				// worker posts on interruption is dropped here to avoid a second callback.
				if( operation.isStopped() ){
					// Operation was stopped. This message can be ignored. When stopped, appropriate callback is called.
					Logger.debug("Operation is already stopped.", "SendConfirmationOperation");
				}else{
					// Request was canceled, for example, when user went back from 'continue waiting' dialog...
					Logger.debug("Received message 'OPERATION_CANCELED'.", "SendConfirmationOperation");
					if( operation.getListener()!=null ){
						operation.getListener().onCanceled();
					}
				}
				break;
			
			case 5: // OPERATION_SHOW_WAIT_DIALOG
				Logger.debug("Received message 'OPERATION_SHOW_WAIT_DIALOG'.", "SendConfirmationOperation");
				// Stores the dialog in the operation, so the worker stops posting 5 once it sees
				// waitDialogRef is non-null.
				operation.waitDialogRef = new WeakReference<MessageDialog>(operation.createWaitDialog());
				operation.waitDialogRef.get().show();
				break;
		}
	}
}
