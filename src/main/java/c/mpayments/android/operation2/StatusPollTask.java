/*
 * Polls the transaction status URL every 2000 ms, with no attempt limit, until the server reports
 * a final state or the thread is interrupted, and posts codes to the operation's handler. Each
 * parsed result is stored on the transaction with setPendingSmsStatus before its status decides
 * the code: completed posts 1, failed or error posts 2, pending posts 3 and keeps polling,
 * canceled posts 4, and any other status posts 2. Empty responses, null parse results and
 * exceptions only wait and try again. An interruption, seen either at the loop test or during the
 * pause, ends with code 4.
 */
package c.mpayments.android.operation2;

import android.text.TextUtils;

import c.mpayments.android.data.ResponseParser;
import c.mpayments.android.data.model.SmsMessageInfo;
import mpayments.android.util.Constants;
import mpayments.android.util.Logger;

import java.util.Locale;

import javax.net.ssl.SSLException;

import org.json.JSONException;

class StatusPollTask implements Runnable {
	final CheckTransactionStatusOperation operation;

	StatusPollTask(CheckTransactionStatusOperation operation) {
		this.operation = operation;
	}

	@Override
	public void run() {
		// Marks the start of polling; the 45 000 ms dialog threshold is measured from here.
		operation.startTime = System.currentTimeMillis();
		String transactionId = operation.getTransaction().getInstructions().getTransactionId();
		Logger.d("Transaction id: " + transactionId, "CheckTransactionStatusOperation");
		// The base path plus the transaction id is stored on the operation and set on its shared
		// request object, replacing any URL the constructor gave it.
		operation.transactionUrl = (operation.transaction.isSslDisabled() ?
				"http://api.examplepay.example/api/payment/1_2/transaction/" : "https://api.examplepay.example/api/payment/1_2/transaction/")
				+ transactionId;
		operation.httpConnection.setUrl(operation.transactionUrl);
		int tryCount = 0;

		// Thread.interrupted clears the flag as it tests it; an interrupt that arrives during a
		// request is still caught by the next sleep, which then throws at once.
		while(!Thread.interrupted()) {
			try {
				operation.httpConnection.execute(1);
				String response = operation.httpConnection.getResponse();
				if (!TextUtils.isEmpty(response)) {
					Logger.log(response);
					SmsMessageInfo transaction = ResponseParser.parseSmsStatus(response);
					if (transaction != null) {
						// Stored before branching, so the transaction holds the latest status even
						// while it is still pending.
						operation.getTransaction().setPendingSmsStatus(transaction);
						Logger.d("Transaction status is '" + transaction.getStatus() + "'.", "CheckTransactionStatusOperation");
						if (transaction.getStatus().equalsIgnoreCase(Constants.STATUS_COMPLETED)) {
							Logger.d("Sending 'OPERATION_COMPLETE' message.", "CheckTransactionStatusOperation");
							operation.handler.sendEmptyMessage(1);
							return;
						} else if (transaction.getStatus().equalsIgnoreCase(Constants.STATUS_FAILED) || transaction.getStatus().equalsIgnoreCase(Constants.STATUS_ERROR)) {
							Logger.d("Sending 'OPERATION_FAILED' message.", "CheckTransactionStatusOperation");
							operation.handler.sendEmptyMessage(2);
							return;
						} else if (transaction.getStatus().equalsIgnoreCase(Constants.STATUS_PENDING)) {
							// Still pending: keep polling
							Logger.d("Sending 'OPERATION_PENDING' message.", "CheckTransactionStatusOperation");
							operation.handler.sendEmptyMessage(3);
						} else if (transaction.getStatus().equalsIgnoreCase(Constants.STATUS_CANCELED)) {
							Logger.d("Sending 'OPERATION_PENDING' message.", "CheckTransactionStatusOperation");
							// A canceled status ends polling with code 4, which StatusHandler
							// reports as onCanceled unless the operation was stopped.
							operation.handler.sendEmptyMessage(4);
							return;
						} else {
							Logger.d("Sending 'OPERATION_FAILED' message.", "CheckTransactionStatusOperation");
							operation.handler.sendEmptyMessage(2);
							return;
						}
					}
				}
			} catch (SSLException e) {
				Logger.d("Error during executing SSL request.", "CheckTransactionStatusOperation");
				e.printStackTrace();
			} catch (JSONException e) {
				Logger.d("Error parsing server response.", "CheckTransactionStatusOperation");
				Logger.log(e);
			} catch (Exception e) {
				Logger.d("Unexpected exception.", "CheckTransactionStatusOperation");
				Logger.log(e);
			}
			
			// tryCount counts every finished attempt, including ones that failed or threw.
			Logger.d(String.format(Locale.ENGLISH, "Try #%d completed. Waiting %d seconds for next try...", ++tryCount, 2), "CheckTransactionStatusOperation");

			try {
				Thread.sleep(2000L);
			} catch (InterruptedException e) {
				break;
			}

			// The dialog is requested only after 45 000 ms since startTime, while no dialog
			// reference exists and allowWaitDialog is true; calling setAllowWaitDialog resets
			// startTime, so the 45 000 ms count starts again from that call.
			if (System.currentTimeMillis() - operation.startTime >= 45000L && operation.waitDialogRef == null && operation.allowWaitDialog) {
				Logger.d("Wait time (45000ms) exceeded.", "CheckTransactionStatusOperation");
				Logger.d("Sending 'OPERATION_SHOW_WAIT_DIALOG' message", "CheckTransactionStatusOperation");
				operation.handler.sendEmptyMessage(5);
			}
		}
		
		// Reached only through interruption; StatusHandler drops this code if stop has already
		// marked the operation stopped.
		Logger.d("Thread interrupted. Sending 'OPERATION_CANCELED' message.", "CheckTransactionStatusOperation");
		operation.handler.sendEmptyMessage(4);
	}
}
