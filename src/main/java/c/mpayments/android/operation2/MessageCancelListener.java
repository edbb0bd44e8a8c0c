/*
 * Handles cancellation of ShowMessageOperation's dialog, for example with the Back key. It reports
 * completion, not cancellation, to the operation's listener, and it does not destroy the operation
 * itself.
 */
package c.mpayments.android.operation2;

import android.content.DialogInterface;

import mpayments.android.util.Logger;

class MessageCancelListener implements DialogInterface.OnCancelListener
{
	final ShowMessageOperation operation;

	MessageCancelListener(ShowMessageOperation operation)
	{
		this.operation = operation;
	}

	@Override
	public void onCancel(DialogInterface dialog)
	{
		Logger.debug("User canceled dialog by clicking 'back' button.",
				"ShowMessageOperation");
		/* notify listener */
		this.operation.getListener().onCompleted();
	}
}
