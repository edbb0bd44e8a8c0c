/*
 * Posts the transaction id as a form parameter to the continue endpoint and retries until a
 * response parses into a confirmation, for at most 50 attempts spaced 2000 ms apart. A
 * confirmation posts code 1 when its status equals CONFIRMATION_OK, code 2 otherwise, or code 4 if
 * the thread was interrupted. Running out of attempts posts 2, and an interrupted pause posts 4.
 * Once 20 000 ms have passed with no dialog reference, each later failed attempt also posts 5 to
 * ask for the wait dialog.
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

class ContinueTransactionTask implements Runnable {
	final ContinueTransactionOperation operation;

	ContinueTransactionTask(ContinueTransactionOperation operation) {
		this.operation = operation;
	}

	@Override
	public void run() {
		HttpClient httpConnection = null;
		// Set on the worker itself, so the 20 000 ms clock starts when the requests begin rather
		// than when the operation was built.
		operation.startTime = System.currentTimeMillis();
		String transactionId = operation.getTransaction().getInstructions().getTransactionId().toString();
		// The scheme follows the transaction's isSslDisabled flag; the path is the same either
		// way.
		String continueUrl = operation.transaction.isSslDisabled() ?
				"http://api.examplepay.example/api/payment/1_2/transaction/continue"
				: "https://api.examplepay.example/api/payment/1_2/transaction/continue";
		httpConnection = new ApiRequest(operation.getTransaction().getContext(), continueUrl);

		// The header and parameter are added once, before the loop, so every retry resends the
		// same body on the same request object.
		httpConnection.addHeader("Content-Type", "application/x-www-form-urlencoded");
		httpConnection.addParameter("transactionid", transactionId);
		Logger.d(String.format("Sending parameters '%s=%s'", "transactionid", transactionId), "ContinueTransactionOperation");
		int i = 0;
		while (i < 50) {
			// Incremented first, so the log numbers attempts from 1 to 50.
			i++;
			try {
				httpConnection.execute(HttpClient.METHOD_POST);
				String response = httpConnection.getResponse();
				// An empty response, or one that parses to null, falls through to the retry pause
				// just like an exception.
				if (!TextUtils.isEmpty(response)) {
					Logger.d(response);
					ConfirmationResponse confirmation = ResponseParser.parsePaymentStatus(response);
					if (confirmation != null) {
						Logger.d("Received confirmation with status '" + confirmation.getStatus() + "'", "ContinueTransactionOperation");
						// The interrupt is checked only once a confirmation has arrived, and the
						// check clears the flag.
						if (Thread.interrupted()) {
							Logger.d("Thread interrupted.", "ContinueTransactionOperation");
							Logger.d("Sending 'OPERATION_CANCELED' message.", "ContinueTransactionOperation");
							operation.handler.sendEmptyMessage(4);
						} else if (confirmation.getStatus().equals(Constants.CONFIRMATION_OK)) {
							Logger.d("Sending 'OPERATION_COMPLETED' message.", "ContinueTransactionOperation");
							operation.handler.sendEmptyMessage(1);
						} else {
							Logger.d("Sending 'OPERATION_FAILED' message.", "ContinueTransactionOperation");
							operation.handler.sendEmptyMessage(2);
						} 
						return;
					}
				}
			} catch (SSLException e) {
				Logger.d("Error during executing SSL request.", "ContinueTransactionOperation");
				e.printStackTrace();
			} catch (JSONException e) {
				Logger.d("Exception ocurred when parsing response.", "ContinueTransactionOperation");
				e.printStackTrace();
			} catch (Exception e) {
				Logger.d("Exception occured when communicating with Examplepay server.", "ContinueTransactionOperation");
				e.printStackTrace();
			}
			
			Logger.d("Try #" + i + " failed. Retrying after 2000ms...", "ContinueTransactionOperation");
			try {
				Thread.sleep(2000L);
			} catch (InterruptedException e) {
				Logger.d("Wait interrupted.", "ContinueTransactionOperation");
				Logger.d("Sending 'OPERATION_CANCELED' message.", "ContinueTransactionOperation");
				operation.handler.sendEmptyMessage(4);
				return;
			}

			// Checked after every pause. Because waitDialogRef is set on the handler's thread,
			// code 5 can be posted again before that happens. With 2000 ms pauses plus request
			// time, the threshold is crossed after about ten failed attempts.
			if (System.currentTimeMillis() - operation.startTime >= 20000L && operation.waitDialogRef == null) {
				Logger.d("Wait time (20000ms) exceeded.", "ContinueTransactionOperation");
				Logger.d("Sending 'OPERATION_SHOW_WAIT_DIALOG' message", "ContinueTransactionOperation");
				operation.handler.sendEmptyMessage(5);
			}
		}

		Logger.d("Reached MAX_RETRY_COUNT (50)", "ContinueTransactionOperation");
		Logger.d("Sending 'OPERATION_FAILED' message.", "ContinueTransactionOperation");
		operation.handler.sendEmptyMessage(2);
	}
}
