/*
 * Handles the network-settings button. It opens the system wireless settings screen using the
 * transaction's context, dismisses the dialog and reports completion right away. The flow does not
 * wait for the user to come back from settings.
 */
package c.mpayments.android.operation2;

import android.content.Intent;
import android.provider.Settings;
import android.view.View;

import mpayments.android.util.Logger;

class NetworkSettingsListener implements View.OnClickListener
{
	final ShowNetworkConfigOperation operation;

	NetworkSettingsListener(ShowNetworkConfigOperation operation)
	{
		this.operation = operation;
	}

	@Override
	public void onClick(View v)
	{
		Logger.debug("User choose 'Network settings' button.",
				"ShowNetworkConfigOperation");
		Intent mobileNetworkActivity = new Intent(
				Settings.ACTION_WIRELESS_SETTINGS);
		operation.getTransaction().getContext()
				.startActivity(mobileNetworkActivity);
		// dismissDialog clears dialogShown, so recreating the operation after returning from
		// settings does not show the dialog again.
		operation.dismissDialog();
		
		this.operation.getListener().onCompleted();
	}
}
