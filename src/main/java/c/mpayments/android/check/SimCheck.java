/*
 * A Check that passes when NetworkUtils reports the SIM ready; it has no action intent, so the
 * failure dialog shows only its title and message.
 */
package c.mpayments.android.check;

import android.content.Context;

import mpayments.android.util.NetworkUtils;

/**
 * Met when a SIM card is present.
 */
public class SimCheck extends Check {

    public SimCheck(Context context) {
        super(context, "condition_no_sim_title", "condition_no_sim_message");
    }

    @Override
    public boolean isMet() {
        return NetworkUtils.isSimReady(context);
    }

    @Override
    public String getDescription() {
        return "SIM card present";
    }
}
