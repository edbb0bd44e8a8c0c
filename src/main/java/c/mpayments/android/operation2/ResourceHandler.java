/*
 * Receives the download task's result codes on the handler's thread. For every code, including one
 * not listed, it logs and then reports onCompleted(), so a failed or canceled resource update
 * never holds up the caller.
 */
package c.mpayments.android.operation2;

import android.os.Handler;
import android.os.Message;

import mpayments.android.util.Logger;

/**
 *  Handler for ResourceUpdatingOperation.
 *
 */
class ResourceHandler extends Handler{
	final ResourceUpdatingOperation operation;
	ResourceHandler(ResourceUpdatingOperation operation){
		this.operation = operation;
	}
	
	@Override
	public void handleMessage(Message msg){
		switch(msg.what){
			case 1: // OPERATION_COMPLETED
				Logger.debug("Received message 'OPERATION_COMPLETED'.", "ResourceUpdatingOperation");
				break;
			
			case 2: // OPERATION_FAILED
				Logger.debug("Received message 'OPERATION_FAILED'.", "ResourceUpdatingOperation");
				break;
			
			case 4: // OPERATION_CANCELED
				Logger.debug("Received messge 'OPERATION_CANCELED'.", "ResourceUpdatingOperation");
				break;
		}
		
		Logger.debug("Finished.", "ResourceUpdatingOperation");
		// Runs for every message, so each delivered result ends in exactly one completion
		// callback.
		operation.getListener().onCompleted();
	}
}
