/*
 * Supplies the mobile country code (MCC) and network code (MNC), preferring the static values on
 * BillingActivity and otherwise falling back to defaults, and reads the subscriber ID and line
 * number from the telephony service. getMcc and getMnc only report SIM values after updateFromSim
 * has run and while BillingActivity's fields are empty.
 */
package mpayments.android.util;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import c.mpayments.android.BillingActivity;

public class CarrierInfo {

  /**
   * Fallback MCC shared by all callers; starts as "0" and is overwritten by updateFromSim.
   */
  private static String defaultMcc = "0";
  private static String defaultMnc = "0";

  public static String getMcc() {
    // A null or empty BillingActivity.mcc falls through to the default.
    if(!TextUtils.isEmpty(BillingActivity.mcc)) {
      return BillingActivity.mcc;
    } else {
      return defaultMcc;
    }
  }

  public static String getMnc() {
    if(!TextUtils.isEmpty(BillingActivity.mnc)) {
      return BillingActivity.mnc;
    } else {
      return defaultMnc;
    }
  }

  public static String getSubscriberId(Context context) {
    TelephonyManager telephonyManager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
    if(telephonyManager == null) {
      return null;
    } else {
      return telephonyManager.getSubscriberId();
    }
  }

  public static String getPhoneNumber(Context context) {
    TelephonyManager telephonyManager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
    if(telephonyManager == null) {
      return null;
    } else {
      return telephonyManager.getLine1Number();
    }
  }

  /**
   * Although an instance method, it writes the static defaults used by every caller.
   */
  public boolean updateFromSim(Context context) {
    TelephonyManager telephonyManager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);

    String simOperator = null;
    if ( telephonyManager != null) {
      simOperator = telephonyManager.getSimOperator();
    }

    // Only 5- or 6-character operator strings are split: the first three characters are the MCC
    // and the rest the MNC, so "310260" gives "310" and "260", and "23415" gives "234" and "15".
    if (!TextUtils.isEmpty(simOperator) && simOperator.length()> 4 && simOperator.length()< 7) {
      defaultMcc = simOperator.substring(0, 3);
      defaultMnc = simOperator.substring(3, simOperator.length());
      return true;
    }

    // Return true if already set
    return BillingActivity.mcc != null && BillingActivity.mnc != null;
  }
}
