/*
 * Worker body for PinUpdateTransactionOperation. It posts the transaction's PIN to the transaction
 * endpoint and reports the outcome to the operation's handler as a message code. Failed or empty
 * replies are retried up to 50 times with a two-second sleep between tries. After 20 seconds
 * without a dialog it asks the handler to show the wait dialog, and an interrupt ends it with code
 * 4. startTime is shared: this task sets it at start and the Wait and Back listeners reset it.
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

class PinUpdateRequestTask implements Runnable {

	final PinUpdateTransactionOperation operation;
	
	PinUpdateRequestTask(PinUpdateTransactionOperation operation) {
		
		this.operation = operation;
	}
	
	@Override
	public void run() {
		
		// Starting the clock here measures the 20000 ms wait from the moment the worker begins.
		operation.startTime = System.currentTimeMillis();
		
		String transactionId = operation.getTransaction().getInstructions().getTransactionId().toString();
		
		String pin = operation.getTransaction().getPin();
		
		// A missing PIN fails at once with code 2 and no request is sent.
		if (pin == null) {
			
			Logger.debug("PIN is null. Sending 'OPERATION_FAILED' message.", "PinUpdateTransactionOperation");
			
			operation.handler.sendEmptyMessage(2);
			
			return;
			
		}
		
		String url = "https://api.billing.example/api/payment/1_2/transaction/" + 
			transactionId;
		
		HttpClient httpRequest = new ApiRequest(operation.getTransaction().getContext(), url);
		
		httpRequest.addHeader("Content-Type", 
				"application/x-www-form-urlencoded");

		httpRequest.addParameter("pin", pin);
		
		// the PIN itself is kept out of the log
		Logger.debug(String.format("Sending parameters '%s=%s', '%s=%s'", 
				"transactionid", 
				transactionId, 
				"pin", "****"), "PinUpdateTransactionOperation");

		int retries = 0;

		String responseBody = null;

		ConfirmationResponse confirmation = null;

		// 50 tries with 2000 ms sleeps give roughly 100 seconds of waiting, plus request time,
		// before giving up.
		while (retries < 50) {
			
			try {

				httpRequest.execute(HttpClient.METHOD_POST); 

				responseBody = httpRequest.getResponse();

				if (!TextUtils.isEmpty(responseBody)) {

					Logger.debug(responseBody);

					confirmation = ResponseParser.parsePaymentStatus(responseBody);

					if (confirmation != null) {

						Logger.debug("Received confirmation with status '" + confirmation.getStatus() + "'", "PinUpdateTransactionOperation");

						// The flag is checked only after a parsed reply arrives, and
						// Thread.interrupted() clears it. An interrupt during a failed attempt is
						// caught instead by the following sleep, which throws at once while the
						// flag is set.
						if (Thread.interrupted()) {

							Logger.debug("Thread interrupted.", "PinUpdateTransactionOperation");

							Logger.debug("Sending 'OPERATION_CANCELED' message.", "PinUpdateTransactionOperation");

							operation.handler.sendEmptyMessage(4);

							return;
						}

						// Only the success status counts as completed; any other status, including
						// an unknown one, is reported as failed without retrying.
						if (confirmation.getStatus().equals(Constants.STATUS_TRANSACTION_SUCCESS)) {

							Logger.debug("Sending 'OPERATION_COMPLETED' message.", "PinUpdateTransactionOperation");

							operation.handler.sendEmptyMessage(1);

						} else {

							Logger.debug("Sending 'OPERATION_FAILED' message.", "PinUpdateTransactionOperation");

							operation.handler.sendEmptyMessage(2);

						}

						return;
					}
				} 
			} catch (SSLException sslEx) {

				Logger.debug("Error during executing SSL request.", "PinUpdateTransactionOperation");
				sslEx.printStackTrace();

			} catch (JSONException jEx) {

				Logger.debug("Exception ocurred when parsing response.", "PinUpdateTransactionOperation");

				jEx.printStackTrace();

			} catch (Exception ex) {

				Logger.debug("Exception occured when communicating with Examplepay server.", "PinUpdateTransactionOperation");

				ex.printStackTrace();
			}

			retries++;

			Logger.debug("Try #" + retries + " failed. Retrying after 2000ms...", "PinUpdateTransactionOperation");

			try {
				Thread.sleep(2000L);
			} catch (InterruptedException e) {

				Logger.debug("Wait interrupted.", "PinUpdateTransactionOperation");

				Logger.debug("Sending 'OPERATION_CANCELED' message.", "PinUpdateTransactionOperation");

				operation.handler.sendEmptyMessage(4);

				return;
			}

			// Asks for the dialog only while none is referenced. After it shows, the request is
			// not repeated until Wait or Back clears waitDialogRef and restarts startTime.
			if (System.currentTimeMillis() - operation.startTime >= 20000L && operation.waitDialogRef == null) {

				Logger.debug("Wait time (20000ms) exceeded.", "PinUpdateTransactionOperation");

				Logger.debug("Sending 'OPERATION_SHOW_WAIT_DIALOG' message", "PinUpdateTransactionOperation");

				operation.handler.sendEmptyMessage(5);
			}
		}

		Logger.debug("Reached MAX_RETRY_COUNT (50)", "PinUpdateTransactionOperation");

		Logger.debug("Sending 'OPERATION_FAILED' message.", "PinUpdateTransactionOperation");

		// Exhausting all 50 tries reports failure rather than cancellation.
		operation.handler.sendEmptyMessage(2);
		
	}

}
