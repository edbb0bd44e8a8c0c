/*
 * A Check whose isMet builds a new CarrierInfo on every call and returns what updateFromSim
 * reports. It keeps the base's null action intent, so its failure dialog has no action button.
 */
package c.mpayments.android.check;

import android.content.Context;

import mpayments.android.util.CarrierInfo;

/**
 * Met when the mobile country and network codes can be read from the SIM (or were set on
 * BillingActivity). Checking it also stores them in CarrierInfo for the requests that follow.
 */
public class DeviceCheck extends Check {

    public DeviceCheck(Context context) {
        super(context, "condition_no_operator_title", "condition_no_operator_message");
    }

    @Override
    public boolean isMet() {
        return new CarrierInfo().updateFromSim(context);
    }

    @Override
    public String getDescription() {
        return "MCC and MNC available";
    }
}
