/*
 * Runs on a worker thread and polls the transaction endpoint with a POST until the payment reaches
 * a final status. It reports the outcome to the operation's handler as message codes. It reads the
 * transaction and the confirmed flag from the operation, writes requestStartTime, and reads
 * waitDialogRef to decide when to ask for the wait dialog. Each return posts one of 1 (success), 2
 * (failure) or 4 (canceled).
 */
package c.mpayments.android.operation2;

import android.text.TextUtils;

import c.mpayments.android.data.ResponseParser;
import c.mpayments.android.data.model.ConfirmationResponse;
import mpayments.android.util.ApiRequest;
import mpayments.android.util.Constants;
import mpayments.android.util.HttpClient;
import mpayments.android.util.Logger;

import javax.net.ssl.SSLException;

import org.json.JSONException;

/**
 *  Task which will be sending the confirmation request to the payment service.
 *
 */
class ConfirmationRequestTask implements Runnable{
	final SendConfirmationOperation operation;
	
	ConfirmationRequestTask(SendConfirmationOperation operation){
		this.operation = operation;
	}
	
	@Override
	public void run(){
		int retryCount = 0;
		
		// Recorded before the first request; the 20000 ms wait-dialog threshold below is measured
		// from this moment.
		operation.requestStartTime = System.currentTimeMillis();
		
		String transactionId = operation.getTransaction().getPurchaseResponse().getTransactionId().toString();
		String url = "https://api.payments.example/1/api/dmb/transaction/";
		url = url+transactionId;
		
		// Calculate parameters...
		String apiKey = operation.getTransaction().getRequest().getApiKey();
		String username = "username";
		String password = "password";
		// The server receives 'yes' or 'no' according to the choice passed to the operation's
		// constructor.
		String confirmed = operation.confirmed ? "yes" : "no";
		String accessChannel = "android";
		Logger.debug(String.format("Sending parameters '%s=%s', '%s=%s', '%s=%s', '%s=%s', '%s=%s'.", "apikey", apiKey, "username", username, "password", password, "confirmed", confirmed, "accesschannel", accessChannel) ,"SendConfirmationOperation");
		
		// Create HttpRequest object...
		HttpClient httpClient = new ApiRequest(operation.getTransaction().getContext(),url);
		httpClient.addParameter("apikey", apiKey);
		httpClient.addParameter("username", username);
		httpClient.addParameter("password", password);
		httpClient.addParameter("confirmed", confirmed);
		httpClient.addParameter("accesschannel", accessChannel);
		
		// Up to 50 attempts with a 2000 ms sleep after each one, so a pending payment is polled
		// for roughly 100 seconds plus request time before the task gives up.
		while(retryCount<50){
			try{
				httpClient.execute(HttpClient.METHOD_POST);
				String response = httpClient.getResponse();
				// An empty body, a null parse result or any caught exception falls through to the
				// retry step instead of failing at once.
				if( !TextUtils.isEmpty(response) ){
					Logger.log(response);

					ConfirmationResponse confirmationResponse = ResponseParser.parsePaymentStatus(response);
					if( confirmationResponse!=null ){
						Logger.debug("Received confirmation with status '"+confirmationResponse.getStatus()+"'", "SendConfirmationOperation");
						// Thread.interrupted() also clears the flag. An interrupt from stop() that
						// lands during the request is seen here and reported as canceled instead
						// of acting on the status.
						if( Thread.interrupted() ){
							Logger.debug("Thread interrupted.", "SendConfirmationOperation");
							Logger.debug("Sending 'OPERATION_CANCELED' message.", "SendConfirmationOperation");
							operation.handler.sendEmptyMessage(4);
							return;
						}else{
							// Only success and pending are told apart; any other status ends the
							// loop as a failure without retrying.
							if( confirmationResponse.getStatus().equals( Constants.STATUS_SUCCESS ) ){
								Logger.debug("Sending 'OPERATION_COMPLETED' message.", "SendConfirmationOperation");
								operation.handler.sendEmptyMessage(1);
								return;
							}else if(confirmationResponse.getStatus().equals(Constants.STATUS_PENDING)){
								// Do nothing...will retry after a while.
							}else{
								Logger.debug("Sending 'OPERATION_FAILED' message.", "SendConfirmationOperation");
								operation.handler.sendEmptyMessage(2);
								return;
							}
							
						}
					}
				}
			} catch(SSLException e) {
				Logger.debug("Error during executing SSL request.", "SendConfirmationOperation");
				e.printStackTrace();
			} catch(JSONException e) {
				Logger.debug("Exception ocurred when parsing response.", "SendConfirmationOperation");
				e.printStackTrace();
			} catch(Exception e) {
				Logger.debug("Exception occured when communicating with Examplepay server.", "SendConfirmationOperation");
				e.printStackTrace();
			}
			++retryCount;
			Logger.debug("Try #"+retryCount+" failed. Retrying after 2000ms...", "SendConfirmationOperation");
			try{
				// The sleep is the other interrupt point: an interrupt while waiting ends the task
				// with code 4.
				Thread.sleep(2000L);
			}catch(InterruptedException e){
				Logger.debug("Wait interrupted.", "SendConfirmationOperation");
				Logger.debug("Sending 'OPERATION_CANCELED' message.", "SendConfirmationOperation");
				operation.handler.sendEmptyMessage(4);
				return;
			}
			
			// Check if we should show 'please wait' dialog.
			if( System.currentTimeMillis()-operation.requestStartTime>=20000L && operation.waitDialogRef==null ){
				Logger.debug("Wait time (20000ms) exceeded.", "SendConfirmationOperation");

				Logger.debug("Sending 'OPERATION_SHOW_WAIT_DIALOG' message", "SendConfirmationOperation");
				operation.handler.sendEmptyMessage(5);
			}
		}
		Logger.debug("Reached MAX_RETRY_COUNT (50)", "SendConfirmationOperation");
		
		Logger.debug("Sending 'OPERATION_FAILED' message.", "SendConfirmationOperation");
		// Reached only when all 50 attempts ended pending or in error.
		operation.handler.sendEmptyMessage(2);
	}
}
