/*
 * Decides whether the subscription service behind an API key can be used on this device and
 * returns one SubscriptionManager status code. check() runs the four local checks in order and
 * returns on the first failure. It then queries the subscription endpoint with MCC and MNC as
 * separate parameters and maps the reply status to a code. Failed, empty or unparsable replies are
 * retried back to back up to MAX_RETRIES times, after which SERVICE_UNAVAILABLE is returned.
 */
package c.mpayments.android;

import android.content.Context;
import android.text.TextUtils;

import c.mpayments.android.check.Check;
import c.mpayments.android.check.AirplaneModeCheck;
import c.mpayments.android.check.InternetCheck;
import c.mpayments.android.check.DeviceCheck;
import c.mpayments.android.check.SimCheck;
import c.mpayments.android.data.ResponseParser;
import c.mpayments.android.data.model.SubscriptionInfo;
import mpayments.android.util.ApiRequest;
import mpayments.android.util.CarrierInfo;
import mpayments.android.util.Constants;
import mpayments.android.util.HttpClient;
import mpayments.android.util.Logger;

import java.lang.ref.WeakReference;

import org.json.JSONException;

/**
 * Same local checks and codes as PurchaseStatusChecker for one API key, except that
 * an unsupported MNO gives SERVICE_UNAVAILABLE here and there is no code 10.
 */
class SubscriptionStatusChecker {

    private static final String SUBSCRIPTION_URL = "https://api.billing.example/1/api/android/subscription/";

    private static final String MCC_PARAM = "mcc";
    private static final String MNC_PARAM = "mnc";

    private String apiKey = null;

    private static final int MAX_RETRIES = 3;

    /**
     * Weak so the checker does not keep the Context alive; a collected Context reaches ApiRequest
     * as null.
     */
    private WeakReference<Context> contextRef = null;

    private Check airplaneModeCheck = null;
    private Check simCheck          = null;
    private Check internetCheck     = null;
    private Check deviceCheck       = null;

    public SubscriptionStatusChecker(String apiKey, Context context) {
        this.apiKey = apiKey;

        contextRef       = new WeakReference<Context>(context);
        airplaneModeCheck = new AirplaneModeCheck(context);
        simCheck         = new SimCheck(context);
        internetCheck    = new InternetCheck(context);
        deviceCheck      = new DeviceCheck(context);

    }

    /**
     * When several local checks fail, the first in order wins: airplane mode, then SIM, internet
     * and device. The request runs on the calling thread.
     */
    public int check() {

        if (!airplaneModeCheck.isMet()) {

            return SubscriptionManager.IS_IN_AIRPLANE_MODE;

        } else if (!simCheck.isMet()) {

            return SubscriptionManager.SIM_CARD_NOT_PRESENT;

        } else if (!internetCheck.isMet()) {

            return SubscriptionManager.INTERNET_NOT_AVAILABLE;

        } else if (!deviceCheck.isMet()) {

            return SubscriptionManager.MCC_AND_MNC_NOT_AVAILABLE;

        }

        // The API key is appended to the path exactly as given.
        HttpClient httpRequest = new ApiRequest(contextRef.get(), SUBSCRIPTION_URL + apiKey);

        String mcc = CarrierInfo.getMcc();
        String mnc = CarrierInfo.getMnc();

        Logger.debug("Sending parameters MCC=" + mcc + ", MNC=" + mnc, "SubscriptionManager");

        // MCC and MNC go as two separate parameters, and no country code gets special handling,
        // unlike the packages query.
        httpRequest.addParameter(MCC_PARAM, mcc);
        httpRequest.addParameter(MNC_PARAM, mnc);

        String responseBody = null;

        SubscriptionInfo subscriptionInfo = null;

        int retries = 0;

        while (retries < MAX_RETRIES) {

            try {

                httpRequest.execute(1);

                responseBody = httpRequest.getResponse();

                // An empty body, or a reply that parses to null, falls through to retries++ and
                // counts as a failed attempt.
                if (!TextUtils.isEmpty(responseBody)) {

                    Logger.verbose(responseBody);

                    subscriptionInfo = ResponseParser.parseSubscriptionInfo(responseBody);

                    if (subscriptionInfo != null) {
                        String status = subscriptionInfo.getStatus();

                        Logger.debug("Received info with status: " + status, "SubscriptionManager");

                        // Statuses are compared case-sensitively; anything not listed, including a
                        // new status, maps to SERVICE_UNAVAILABLE without retrying.
                        if (status.equals(Constants.STATUS_SUBSCRIPTION_OK)) {

                            return SubscriptionManager.SERVICE_AVAILABLE;

                        } else if (status.equals(Constants.STATUS_UNEXISTING_SERVICE)) {

                            return SubscriptionManager.SERVICE_DOES_NOT_EXIST;

                        } else if (status.equals(Constants.STATUS_DISABLED_SERVICE)) {

                            return SubscriptionManager.SERVICE_DISABLED;

                        } else if (status.equals(Constants.STATUS_UNSUPPORTED_MNO)) {

                            return SubscriptionManager.SERVICE_UNAVAILABLE;

                        } else if (status.equals(Constants.STATUS_UNSUPPORTED_COUNTRY)) {

                            return SubscriptionManager.COUNTRY_NOT_SUPPORTED;

                        } else {

                            return SubscriptionManager.SERVICE_UNAVAILABLE;

                        }								
                    }
                } 
            } catch (JSONException jEx) {

                Logger.debug("Error during response parsing.", "SubscriptionManager");

                Logger.error(jEx);
            } catch (Exception ex) {

                // Every other exception, NetworkOnMainThreadException included, is only logged and
                // retried, so such a failure ends in SERVICE_UNAVAILABLE after three attempts.
                Logger.debug("Unexpected exception.", "SubscriptionManager");

                Logger.error(ex);
            }

            retries++;

            Logger.debug("Try #" + retries + " (of " + MAX_RETRIES + ") failed.", "SubscriptionManager");

        }

        // Reached only when every attempt threw, was empty, or parsed to null.
        return SubscriptionManager.SERVICE_UNAVAILABLE;
    }
}
