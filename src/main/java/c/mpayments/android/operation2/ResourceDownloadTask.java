/*
 * Fetches the localization JSON for the operation's locale on a worker thread and caches it in
 * shared preferences with a fetch timestamp. ResourceUpdatingOperation reads that timestamp to
 * skip refreshes for a day. Results go to the operation's handler as codes 1 (stored), 2 (no
 * content or retries used up) and 4 (interrupted).
 */
package c.mpayments.android.operation2;

import android.content.SharedPreferences;
import android.text.TextUtils;

import mpayments.android.util.ApiRequest;
import mpayments.android.util.HttpClient;
import mpayments.android.util.Logger;

import org.apache.http.HttpStatus;
import org.json.JSONException;
import org.json.JSONObject;

/**
 *  Task for downloading the resources for current locale.
 *  In case resource has not been refreshed.
 *
 */
class ResourceDownloadTask implements Runnable{
	final ResourceUpdatingOperation operation;
	final SharedPreferences preferences;
	/**
	 * Preference keys chosen by the operation: the JSON goes under resourceKey and the fetch time
	 * in milliseconds goes under timestampKey.
	 */
	final String resourceKey;
	final String timestampKey;
	
	ResourceDownloadTask(ResourceUpdatingOperation operation, SharedPreferences preferences, String resourceKey, String timestampKey){
		this.operation = operation;
		this.preferences = preferences;
		this.resourceKey = resourceKey;
		this.timestampKey = timestampKey;
	}
	
	@Override
	public void run(){
		int retryCount = 0;
		
		HttpClient httpClient = new ApiRequest(operation.getTransaction().getContext(),"https://api.payments.example/1/api/android/localization/"+operation.locale);
		Logger.debug("Updating resources for locale: "+operation.locale, "ResourceUpdatingOperation");
		
		// At most 5 attempts, with a 2000 ms sleep after each one.
		while(retryCount<5){
			try{
				httpClient.execute(1);
				String response = httpClient.getResponse();
				// A 204 response is final: there is nothing to cache for this locale, so the task
				// fails without retrying.
				if( httpClient.getStatusCode()==HttpStatus.SC_NO_CONTENT ){
					Logger.debug("No resources for locale: "+operation.locale, "ResourceUpdatingOperation");
					
					Logger.debug("Sending 'OPERATION_FAILED' message.", "ResourceUpdatingOperation");
					operation.handler.sendEmptyMessage(2);
					return;
				}
				if( !TextUtils.isEmpty(response) ){
					Logger.verbose(response);
					// Parsed only to validate the body; a malformed response throws JSONException
					// and is retried instead of being cached.
					JSONObject json = new JSONObject(response);
					
					// Store resurcers JSON string in the shared preferences.
					SharedPreferences.Editor prefsEditor = preferences.edit();
					prefsEditor.putString(resourceKey, response);
					prefsEditor.putLong(timestampKey, System.currentTimeMillis());
					// commit() writes synchronously, so the cache and timestamp are stored before
					// the handler is told the update completed.
					prefsEditor.commit();
					
					Logger.debug("Sending 'OPERATION_COMPLETED' message.", "ResourceUpdatingOperation");
					operation.handler.sendEmptyMessage(1);
					return;
				}
			} catch(JSONException e) {
				Logger.debug("Error during response parsing.", "ResourceUpdatingOperation");
				e.printStackTrace();
			} catch(Exception e) {
				Logger.debug("Unexpected exception.", "ResourceUpdatingOperation");
				e.printStackTrace();
			}
			// Empty bodies and caught exceptions both count as a failed try.
			++retryCount;
			Logger.debug("Try #"+retryCount+" failed. Retrying after 2000ms...", "ResourceUpdatingOperation");
			try{
				Thread.sleep(2000L);
			}catch(InterruptedException e){
				Logger.debug("Wait interrupted.", "ResourceUpdatingOperation");
				
				Logger.debug("Sending 'OPERATION_CANCELED' message", "ResourceUpdatingOperation");
				operation.handler.sendEmptyMessage(4);
				return;
			}
		}
		Logger.debug("Reached MAX_RETRY_COUNT (5)", "ResourceUpdatingOperation");
		
		Logger.debug("Sending 'OPERATION_FAILED' message.", "ResourceUpdatingOperation");
		operation.handler.sendEmptyMessage(2);
	}
}
