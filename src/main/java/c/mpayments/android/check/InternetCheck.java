/*
 * A Check that passes when NetworkUtils reports a connected network. Its action opens the wireless
 * settings screen, under the inherited network_settings label.
 */
package c.mpayments.android.check;

import android.content.Context;
import android.content.Intent;
import android.provider.Settings;

import mpayments.android.util.NetworkUtils;

/**
 * Met when the device has an internet connection, over Wi-Fi or mobile data.
 */
public class InternetCheck extends Check {

    public InternetCheck(Context context) {
        super(context, "condition_no_internet_title", "condition_no_internet_message");
    }

    @Override
    public boolean isMet() {
        return NetworkUtils.isNetworkConnected(context);
    }

    @Override
    public String getDescription() {
        return "internet connection";
    }

    @Override
    public Intent getActionIntent() {
        // Non-null, so the failure dialog shows an action button.
        return new Intent(Settings.ACTION_WIRELESS_SETTINGS);
    }
}
