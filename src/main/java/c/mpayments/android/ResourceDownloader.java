/*
 * Fetches all localization resources for one locale and caches them in SharedPreferences. run()
 * sends the request, checks that the reply parses as JSON, then stores the raw body under
 * resourcesKey together with the current time under timestampKey. Failed or empty replies are
 * retried up to five times with a two-second pause between tries. A no-content status or an
 * interrupt ends the run early with nothing stored.
 */
package c.mpayments.android;

import android.content.SharedPreferences;
import android.text.TextUtils;

import mpayments.android.util.ApiRequest;
import mpayments.android.util.HttpClient;
import mpayments.android.util.Logger;

import javax.net.ssl.SSLException;

import org.apache.http.HttpStatus;
import org.json.JSONException;
import org.json.JSONObject;

class ResourceDownloader implements Runnable {

	final BillingActivity activity;
	final String locale;
	final SharedPreferences preferences;
	final String resourcesKey;
	final String timestampKey;

	ResourceDownloader(BillingActivity activity, String locale, 
			SharedPreferences preferences, String resourcesKey, String timestampKey) {
		this.activity = activity;
		this.locale = locale;
		this.preferences = preferences;
		this.resourcesKey = resourcesKey;
		this.timestampKey = timestampKey;
	}

	@Override
	public void run() {
		// The URL ends in the locale and platform, e.g. locale en gives a path ending in
		// getall/en/ANDROID.
		HttpClient httpRequest = new ApiRequest(activity, "https://api.billing.example" +
				activity.LOCALIZATION_PATH + 
				"getall/" + locale + "/" + "ANDROID");

		Logger.debug("Updating resources for locale: " + locale, "BillingActivity");
		
		int tries = 0;
		String responseBody = null;

		int maxRetries = 5;
		while (tries < maxRetries) {
			try {
				httpRequest.execute(1);
				responseBody = httpRequest.getResponse();

				// A 204 means the server has nothing for this locale; returning here leaves any
				// previously cached resources untouched.
				if(httpRequest.getStatusCode() == HttpStatus.SC_NO_CONTENT) {
					Logger.debug("No resources for locale: " + locale, "BillingActivity");
					return;
				}

				if (!TextUtils.isEmpty(responseBody)) {
					Logger.verbose(responseBody);

					// test response JSON validity
					JSONObject jObj = new JSONObject(responseBody);


					// update locale resources
					SharedPreferences.Editor editor = preferences.edit();
					editor.putString(resourcesKey, responseBody);
					editor.putLong(timestampKey, System.currentTimeMillis());
					// Both keys go into one commit, so the stored timestamp always belongs to the
					// stored body.
					editor.commit();

					Logger.debug("Finished updating resources.", "BillingActivity");

					return;

				}
			} catch (SSLException sslEx) {
				Logger.debug("Error during executing SSL request.","GetPurchaseInstructionOperation");
				sslEx.printStackTrace();

			} catch (JSONException jEx) {
				Logger.debug("Error during response parsing.", "BillingActivity");
				jEx.printStackTrace();
			} catch (Exception ex) {
				Logger.debug("Unexpected exception.", "BillingActivity");
				ex.printStackTrace();
			}

			tries++;

			Logger.debug("Try #" + tries + " failed. Retrying after 2000ms...", "BillingActivity");

			try {
				// The pause follows every failed try, including the fifth, so a full failure
				// spends about ten seconds sleeping.
				Thread.sleep(2000);						
			} catch (InterruptedException e) {
				Logger.debug("Wait interrupted.", "BillingActivity");

				// An interrupt during the pause stops retrying without storing anything.
				return;
			}
		}

		Logger.debug("Reached MAX_RETRY_COUNT (5)", "BillingActivity");

	}

}
