/*
 * Handles the Close button of ShowMessageOperation's dialog. It first destroys the operation,
 * which dismisses the dialog, and then reports completion to the listener.
 */
package c.mpayments.android.operation2;

import android.view.View;

import mpayments.android.util.Logger;

class MessageCloseListener implements View.OnClickListener
{
	final ShowMessageOperation operation;

	MessageCloseListener(ShowMessageOperation operation)
	{
		this.operation = operation;
	}

	@Override
	public void onClick(View v)
	{
		Logger.debug("User clicked 'Close' button", "ShowMessageOperation");
		operation.destroy();
		operation.getListener().onCompleted();
	}
}
