/*
 * Decides whether a paid service can be bought on this device and returns one PurchaseManager
 * status code. check() runs four local device checks in a fixed order and returns the code of the
 * first one that fails. Only when all four pass does it query the packages endpoint with the API
 * key and carrier codes. The reply's status string is mapped to a code. A failed, empty or
 * unparsable reply is retried up to MAX_RETRIES times, after which SERVICE_UNAVAILABLE is
 * returned.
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
import c.mpayments.android.data.model.PriceModel;
import mpayments.android.util.ApiRequest;
import mpayments.android.util.CarrierInfo;
import mpayments.android.util.Constants;
import mpayments.android.util.HttpClient;
import mpayments.android.util.Logger;

import java.lang.ref.WeakReference;

import org.json.JSONException;

class PurchaseStatusChecker {

    private static final String MCCMNC_PARAM          = "mccmnc";

    private static final String ACCESS_CHANNEL_PARAM  = "accesschannel";

    private static final String API_KEY_PARAM         = "apikey";

    private static final String COUNTRY_PARAM         = "country";

    /**
     * Upper bound on request attempts in check(), with no delay between them; after the third
     * failure the loop ends and SERVICE_UNAVAILABLE is returned.
     */
    private static final int MAX_RETRIES = 3;

    private static final String PACKAGES_URL = "https://api.billing.example/api/payment/1_2/packages/";

    private String apiKey = null;

    /**
     * Held weakly so the checker does not keep the Context alive; once the Context is collected,
     * contextRef.get() in check() yields null and that null is passed straight to ApiRequest.
     */
    private WeakReference<Context> contextRef = null;

    private Check airplaneModeCheck = null;
    private Check simCheck          = null;
    private Check internetCheck     = null;
    private Check deviceCheck       = null;

    /**
     * Each check is given the Context directly; only the request built in check() reads it through
     * contextRef.
     */
    public PurchaseStatusChecker(String apiKey, Context context) {
        this.apiKey = apiKey;

        contextRef       = new WeakReference<Context>(context);
        airplaneModeCheck = new AirplaneModeCheck(context);
        simCheck         = new SimCheck(context);
        internetCheck    = new InternetCheck(context);
        deviceCheck      = new DeviceCheck(context);

    }

    /**
     * Returns a PurchaseManager code. The order of the local checks decides which code wins when
     * several fail: a device in airplane mode with no SIM reports IS_IN_AIRPLANE_MODE. The request
     * runs on the calling thread.
     */
    public int check() {

        if (!airplaneModeCheck.isMet()) {

            return PurchaseManager.IS_IN_AIRPLANE_MODE;

        } else if (!simCheck.isMet()) {

            return PurchaseManager.SIM_CARD_NOT_PRESENT;

        } else if (!internetCheck.isMet()) {

            return PurchaseManager.INTERNET_NOT_AVAILABLE;

        } else if (!deviceCheck.isMet()) {

            return PurchaseManager.MCC_AND_MNC_NOT_AVAILABLE;

        }

        // Built once before the loop, so every retry re-executes the same request with the same
        // parameters.
        HttpClient httpRequest = new ApiRequest(contextRef.get(), PACKAGES_URL);

        String mcc = CarrierInfo.getMcc();
        String mnc = CarrierInfo.getMnc();

        Logger.debug("Sending parameters MCC=" + mcc + ", MNC=" + mnc, "PurchaseManager");

        // The API key travels as a request parameter here, whereas SubscriptionStatusChecker puts
        // it in the URL path.
        httpRequest.addParameter(API_KEY_PARAM, apiKey); 

        // MCC 440 (Japan): send the country instead of MCC/MNC
        if (mcc.equalsIgnoreCase("440")) {
            Logger.debug("Sending parameters COUNTRY=\"jp\"", "PurchaseManager");
            httpRequest.addParameter(COUNTRY_PARAM, "jp");
        } else {
            Logger.debug("Sending parameters MCC=" + mcc + ", MNC=" + mnc, "PurchaseManager");
            // MCC and MNC are joined into one value, e.g. MCC 219 with MNC 01 gives mccmnc=21901.
            httpRequest.addParameter(MCCMNC_PARAM, mcc + mnc);
        }
        httpRequest.addParameter(ACCESS_CHANNEL_PARAM, "android");

        String responseBody = null;

        PriceModel priceModel = null;

        int retries = 0;

        while (retries < MAX_RETRIES) {

            try {

                httpRequest.execute(1);

                responseBody = httpRequest.getResponse();

                // An empty body does not throw; it falls through to retries++ and counts as a
                // failed attempt, as does a reply that parses to null.
                if (!TextUtils.isEmpty(responseBody)) {

                    Logger.verbose(responseBody);

                    priceModel = ResponseParser.parsePackagesStatus(responseBody);

                    if (priceModel != null) {

                        String status = priceModel.getStatus();

                        Logger.debug("Received info with status: " + status, "PurchaseManager");

                        // Statuses are compared case-sensitively; any status not listed below,
                        // including a new one, maps to SERVICE_UNAVAILABLE without retrying.
                        if (status.equals(Constants.STATUS_PACKAGES_OK)) {

                            return PurchaseManager.SERVICE_AVAILABLE;

                        } else if (status.equals(Constants.STATUS_UNEXISTING_SERVICE)) {

                            return PurchaseManager.SERVICE_DOES_NOT_EXIST;

                        } else if (status.equals(Constants.STATUS_DISABLED_SERVICE)) {

                            return PurchaseManager.SERVICE_DISABLED;

                        } else if (status.equals(Constants.STATUS_UNSUPPORTED_MNO)) {

                            return PurchaseManager.UNSUPPORTED_MNO;

                        } else if (status.equals(Constants.STATUS_UNSUPPORTED_COUNTRY)) {

                            return PurchaseManager.COUNTRY_NOT_SUPPORTED;

                        } else {

                            return PurchaseManager.SERVICE_UNAVAILABLE;

                        }								
                    }
                } 
            } catch (JSONException jEx) {

                Logger.debug("Error during response parsing.", "PurchaseManager");

                Logger.error(jEx);
            } catch (Exception ex) {

                // Matched by simple class name rather than by type; this case returns at once
                // instead of being retried like other exceptions.
                if (ex.getClass().getSimpleName().equals("NetworkOnMainThreadException")) {

                    return PurchaseManager.NETWORK_ON_MAIN_THREAD;

                } else {

                    Logger.debug("Unexpected exception.", "PurchaseManager");

                    Logger.error(ex);
                }
            }

            retries++;

            Logger.debug("Try #" + retries + " (of " + MAX_RETRIES + ") failed.", "PurchaseManager");

        }

        // Reached only after MAX_RETRIES attempts that each threw, returned an empty body, or
        // parsed to null.
        return PurchaseManager.SERVICE_UNAVAILABLE;
    }
}
