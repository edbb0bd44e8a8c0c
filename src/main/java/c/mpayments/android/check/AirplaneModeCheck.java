/*
 * A Check that passes when NetworkUtils reports airplane mode off. Its fix is the system
 * airplane-mode settings screen, with the inherited network_settings label on the button.
 */
package c.mpayments.android.check;

import android.content.Context;
import android.content.Intent;
import android.provider.Settings;

import mpayments.android.util.NetworkUtils;

/**
 * Met when airplane mode is off, so the device can reach the mobile network.
 */
public class AirplaneModeCheck extends Check {

    public AirplaneModeCheck(Context context) {
        super(context, "condition_airplane_mode_title", "condition_airplane_mode_message");
    }

    @Override
    public boolean isMet() {
        return !NetworkUtils.isAirplaneModeOn(context);
    }

    @Override
    public String getDescription() {
        return "airplane mode off";
    }

    @Override
    public Intent getActionIntent() {
        // A new intent on each call; being non-null, it makes the failure dialog offer the action
        // button.
        return new Intent(Settings.ACTION_AIRPLANE_MODE_SETTINGS);
    }
}
