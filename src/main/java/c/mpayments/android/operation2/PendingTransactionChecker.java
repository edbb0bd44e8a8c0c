/*
 * Polls the server for the status of each pending purchase from TransactionStore and posts result
 * codes to CheckPendingTransactionsOperation's handler. The codes are 1 completed, 2 failed, 3
 * still pending, 4 interrupted and 5 show wait dialog. It runs as a Runnable that writes the
 * operation's shared url and httpRequest, plus the transaction's purchase response and SMS status,
 * as it goes. Each round walks the list once and then sleeps two seconds. A final status or an
 * interrupt ends run, while a pending status, an empty response or an exception keeps it polling.
 */
package c.mpayments.android.operation2;

import android.text.TextUtils;

import c.mpayments.android.PurchaseResponse;
import c.mpayments.android.data.ResponseParser;
import c.mpayments.android.data.model.SmsMessageInfo;
import mpayments.android.util.Constants;
import mpayments.android.util.Logger;
import mpayments.android.util.TransactionStore;

import java.util.ArrayList;

import javax.net.ssl.SSLException;

import org.json.JSONException;

class PendingTransactionChecker implements Runnable
{
	final CheckPendingTransactionsOperation operation;

	PendingTransactionChecker(CheckPendingTransactionsOperation operation)
	{
		this.operation = operation;
	}

	/**
	 * Repeatedly requests the current status of the pending transactions
	 * from the server and notifies the operation's handler about the
	 * outcome (complete, failed, canceled or show wait dialog).
	 */
	@Override
	public void run()
	{
		/* start time for the wait check */
		this.operation.lastActivityTime = System.currentTimeMillis();

		/* transactions for which to check status */
		ArrayList<PurchaseResponse> pendingTransactions = TransactionStore
				.getPendingResponses(this.operation.getTransaction());

		// The loop has no exit condition of its own; run ends only through one of the returns
		// below.
		do
		{
			// Each entry becomes the transaction's current purchase response before its request is
			// made. The stored SMS status and any posted code therefore refer to that entry.
			for (int j = 0; j < pendingTransactions.size(); j++)
			{
				String transactionId = pendingTransactions.get(j)
						.getTransactionId();
				this.operation.getTransaction().setPurchaseResponse(
						pendingTransactions.get(j));

				Logger.debug("Check transaction status for id: " + transactionId);

				// The transaction's flag chooses the URL scheme, and the transaction id is
				// appended as the last path segment.
				if (this.operation.transaction.isSslDisabled())
				{
					this.operation.url = "http://api.payments.example/api/payment/1_2/transaction/"
							+ transactionId;
				}
				else
				{
					this.operation.url = "https://api.payments.example/api/payment/1_2/transaction/"
							+ transactionId;
				}
				
				// One request object is shared and re-pointed at each transaction's URL before it
				// runs.
				this.operation.httpRequest
						.setUrl(this.operation.url);

				// Thread.interrupted also clears the flag. Because this check runs before each
				// request, an interrupt raised during the sleep is reported here at the start of
				// the next round.
				if (Thread.interrupted())
				{
					Logger.debug("Thread interrupted. Sending 'OPERATION_CANCELED' message.",
							"CheckPendingTransactionsOperation");
					/* send cancel message */
					this.operation.handler
							.sendEmptyMessage(4);

					return;
				}

				try
				{	
					/* execute request */
					this.operation.httpRequest
							.execute(1);
					// The response text is read back from the same request object after execute
					// returns.
					String response = this.operation.httpRequest
							.getResponse();

					// A null or empty response, like an unparseable status, posts nothing. Control
					// falls through to the wait check and then the next entry.
					if (!TextUtils.isEmpty(response))
					{
						/* print info */
						Logger.log(response);

						SmsMessageInfo info = ResponseParser
								.parseSmsStatus(response);

						if (info != null)
						{
							/* store status info in the transaction of this operation */
							this.operation.getTransaction()
									.setPendingSmsStatus(info);

							Logger.debug(
									"Transaction status is '" + info.getStatus()
											+ "'.",
									"CheckPendingTransactionsOperation");

							// Status comparisons ignore case. A completed status ends polling with
							// code 1.
							if (info.getStatus().equalsIgnoreCase(Constants.STATUS_COMPLETED))
							{
								Logger.debug("Sending 'OPERATION_COMPLETE' message.",
										"CheckPendingTransactionsOperation");

								this.operation.handler
										.sendEmptyMessage(1);

								return;
							}
							else if (info.getStatus()
									.equalsIgnoreCase(Constants.STATUS_FAILED)
									|| info.getStatus()
											.equalsIgnoreCase(
													Constants.STATUS_CANCELED))
							{
								Logger.debug("Sending 'OPERATION_FAILED' message.",
										"CheckPendingTransactionsOperation");
								this.operation.handler
										.sendEmptyMessage(2);

								return;
							}
							else if (info.getStatus().equalsIgnoreCase(
									Constants.STATUS_PENDING))
							{
								// A pending status does not return, so code 3 is posted once per
								// pending entry in each round, which is about every two seconds
								// plus request time.
								Logger.debug("Sending 'OPERATION_PENDING' message.",
										"CheckPendingTransactionsOperation");
								this.operation.handler
										.sendEmptyMessage(3);
							}
							else if (info.getStatus()
									.equalsIgnoreCase(Constants.STATUS_ERROR))
							{
								/* send failed message */
								Logger.debug("Sending 'OPERATION_FAILED' message.",
										"CheckPendingTransactionsOperation");
								/* send event to client */
								this.operation.handler
										.sendEmptyMessage(2);

								return;
							}
							else
							{
								/* for all other cases send failed message */
								Logger.debug("Sending 'OPERATION_FAILED' message.",
										"CheckPendingTransactionsOperation");

								// Any status not matched above counts as a failure and ends
								// polling with code 2.
								this.operation.handler
										.sendEmptyMessage(2);
								return;

							}

						}
					}
				}

				catch (SSLException e)
				{
					// SSL, JSON and any other exceptions are logged and swallowed, so polling
					// moves on to the next entry.
					Logger.debug("Error during executing SSL request.",
							"CheckPendingTransactionsOperation");
					e.printStackTrace();

				}
				catch (JSONException e)
				{
					Logger.debug("Error parsing server response.",
							"CheckPendingTransactionsOperation");
					Logger.logException(e);
				}
				catch (Exception e)
				{
					Logger.debug(
							"Unexpected exception.",
							"CheckPendingTransactionsOperation");
					Logger.logException(e);
				}

				/* check wait here and prepare to notify client if necessary */
				if (System.currentTimeMillis()
						- this.operation.lastActivityTime >= 45000L
						&& this.operation.waitDialogRef == null
						&& this.operation.allowWaitDialog)
				{
					// lastActivityTime is set only once, at the start of run, and this code never
					// resets it. Starting at 0 ms, every entry checked at 45000 ms or later posts
					// code 5 for as long as waitDialogRef stays null and allowWaitDialog stays
					// true.
					Logger.debug("Wait time (45000ms) exceeded.",
							"CheckPendingTransactionsOperation");
					Logger.debug("Sending 'OPERATION_SHOW_WAIT_DIALOG' message",
							"CheckPendingTransactionsOperation");
					/* alert client to show wait screen */
					this.operation.handler
							.sendEmptyMessage(5);
				}
			}

			/* pause between rounds; an interrupt is reported by the check above */
			try
			{
				// The pause is 2000 ms after each full round, not after each entry.
				Thread.sleep(2000L);
			}
			catch (InterruptedException e)
			{
				// Restoring the interrupt flag lets the check at the top of the next entry post
				// code 4 and return. This only happens if at least one pending entry exists.
				Thread.currentThread().interrupt();
			}
		} while (true);
	}
}
