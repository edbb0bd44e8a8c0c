/*
 * Turns result codes posted by the phone-number dialog's listeners into callbacks on the owning
 * GetPhoneNumberOperation's listener. Code 1 means completed, 2 means failed and 4 means canceled.
 * Every handled code also destroys the operation's dialog, and any other code is ignored.
 */
package c.mpayments.android.operation2;

import android.os.Handler;
import android.os.Message;

import mpayments.android.util.Logger;

class GetPhoneNumberHandler extends Handler
{
	final GetPhoneNumberOperation operation;

	GetPhoneNumberHandler(GetPhoneNumberOperation operation)
	{
		this.operation = operation;
	}

	@Override
	public void handleMessage(Message msg)
	{
		// The order differs by case. Completed and failed destroy the dialog before calling the
		// listener, while canceled calls the listener first and then destroys.
		switch (msg.what)
		{
			case 1:
				Logger.debug("Received message 'OPERATION_COMPLETE'.",
						"ShowGetPhoneNumberOperation");
				/* complete/destroy this operation */
				this.operation.destroy();

				/* stop transaction */
				this.operation.getListener().onCompleted();

				break;

			case 4:
				Logger.debug("Received message 'OPERATION_CANCELED'.",
						"ShowGetPhoneNumberOperation");
				// Only the cancel path checks for a missing listener before calling it.
				if (operation.getListener() != null)
					this.operation.getListener().onCanceled();
				this.operation.destroy();
				break;
				
			case 2:
				Logger.debug("Received message 'OPERATION_FAILED'.",
						"ShowGetPhoneNumberOperation");
				this.operation.destroy();
				this.operation.getListener().onFailed();
				break;

			default:
		}
	}
}
