/*
 * Maps the PIN dialog's codes to listener calls. Each handled code first calls destroy on the
 * operation, then onCompleted, onCanceled or onFailed; any other code is ignored.
 */
package c.mpayments.android.operation2;

import android.os.Handler;
import android.os.Message;

import mpayments.android.util.Logger;

/**
 * Turns the PIN dialog's messages into listener calls: 1 when a PIN was entered, 4 on back, 2 for
 * a failure.
 */
class PinDialogHandler extends Handler
{
	final PinDialogOperation operation;

	PinDialogHandler(PinDialogOperation operation)
	{
		this.operation = operation;
	}

	@Override
	public void handleMessage(Message msg)
	{
		switch (msg.what)
		{
			case 1:
				Logger.debug("Received message 'OPERATION_COMPLETE'.",
						"ShowPinDialogOperation");
				this.operation.destroy();
				// onCompleted is called with no null check here, and so is onFailed below, so a
				// listener must be set for codes 1 and 2.
				this.operation.getListener().onCompleted();
				break;

			case 4:
				Logger.debug("Received message 'OPERATION_CANCELED'.",
						"ShowPinDialogOperation");
				this.operation.destroy();
				// Only the cancel path tolerates a missing listener.
				if (operation.getListener() != null)
					this.operation.getListener().onCanceled();
				break;

			case 2:
				Logger.debug("Received message 'OPERATION_FAILED'.",
						"ShowPinDialogOperation");
				this.operation.destroy();
				this.operation.getListener().onFailed();
				break;

			// Unknown codes do nothing, not even destroy.
			default:
		}
	}
}
