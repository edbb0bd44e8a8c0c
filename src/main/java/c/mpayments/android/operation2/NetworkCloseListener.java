/*
 * Handles the Close button of ShowNetworkConfigOperation's dialog. It dismisses the dialog through
 * dismissDialog, which also clears dialogShown so recreate will not show the dialog again. It then
 * reports completion.
 */
package c.mpayments.android.operation2;

import android.view.View;

import mpayments.android.util.Logger;

class NetworkCloseListener implements View.OnClickListener
{
	final ShowNetworkConfigOperation operation;

	NetworkCloseListener(ShowNetworkConfigOperation operation)
	{
		this.operation = operation;
	}

	@Override
	public void onClick(View v)
	{
		Logger.debug("User choose 'Close' button.",
				"ShowNetworkConfigOperation");
		operation.dismissDialog();
		this.operation.getListener().onCompleted();
	}
}
