/*
 * Polls the server on a worker thread for the purchase instruction of one transaction and reports
 * the result to the operation's handler as an empty message. Each attempt sends one request,
 * parses the answer and either stops with completed, failed or canceled, or sleeps and tries
 * again. After the sleep it may ask the handler to show the wait dialog. If every attempt is used
 * up, it reports failure. The operation's startTime, handler, waitDialogRef and transaction are
 * shared between this thread and the operation.
 */
package c.mpayments.android.operation.purchase;

import android.text.TextUtils;

import c.mpayments.android.data.ResponseParser;
import c.mpayments.android.data.model.SmsMessageInfo;
import mpayments.android.util.ApiRequest;
import mpayments.android.util.Constants;
import mpayments.android.util.HttpClient;
import mpayments.android.util.Logger;

import javax.net.ssl.SSLException;

import org.json.JSONException;

class GetPurchaseInstructionRunnable implements Runnable {
    final GetPurchaseInstructionOperation operation;

    GetPurchaseInstructionRunnable(GetPurchaseInstructionOperation operation) {
        this.operation = operation;
    }

    @Override
    public void run() {
        // The start time is stored on the operation, so the elapsed-time check covers all attempts
        // together.
        this.operation.startTime = System.currentTimeMillis();
        String transactionId = this.operation.getTransaction().getTransactionId();
        HttpClient client;
        // isSslDisabled chooses between the plain-HTTP and HTTPS form of the same transaction
        // endpoint, with the transaction id appended to the path.
        if (this.operation.transaction.isSslDisabled()) {
            client = new ApiRequest(this.operation.getTransaction().getContext(), "http://api.acme.example/api/payment/1_2/transaction/" + transactionId);
        } else {
            client = new ApiRequest(this.operation.getTransaction().getContext(), "https://api.acme.example/api/payment/1_2/transaction/" + transactionId);
        }

        // One client object is reused, so every attempt requests the same transaction.
        for(int attempt = 0; attempt < GetPurchaseInstructionOperation.MAX_POLL_COUNT; ++attempt) {
            try {
                // Every exception is caught below, so a network or parse error only uses up one
                // attempt.
                client.execute(1);
                String response = client.getResponse();
                // An empty response neither completes nor fails; it falls through to the sleep and
                // the next attempt.
                if (!TextUtils.isEmpty(response)) {
                    Logger.debug(response);
                    SmsMessageInfo info = ResponseParser.parseSmsStatus(response);
                    // Answers without an action, or whose action is the text "null" in any case,
                    // are treated like no answer and retried.
                    if (info != null && !info.getAction().equalsIgnoreCase("null")) {
                        Logger.debug("Received paymentInitialization with status '" + info.getStatus() + "'", "GetPurchaseInstructionOperation");
                        // Thread.interrupted() clears the flag. The check is reached only after a
                        // usable answer arrives. An interrupt that comes at another point is
                        // caught by the following sleep, which throws at once when the flag is
                        // set.
                        if (Thread.interrupted()) {
                            Logger.debug("Thread interrupted.", "GetPurchaseInstructionOperation");
                            Logger.debug("Sending 'OPERATION_CANCELED' message.", "GetPurchaseInstructionOperation");
                            this.operation.handler.sendEmptyMessage(4);
                            return;
                        }

                        // Success needs three things: status OK, a non-empty action and session
                        // status INITIALIZED. For example, status OK with session INITIALIZED
                        // stores the instruction and sends message 1, which the log calls
                        // completed.
                        if (info.getStatus().equalsIgnoreCase(Constants.STATUS_OK) && !TextUtils.isEmpty(info.getAction()) && info.getSessionStatus().equalsIgnoreCase(Constants.STATUS_INITIALIZED)) {
                            // The instruction is stored on the transaction before the handler
                            // hears of it, so the completed handling can read it.
                            this.operation.getTransaction().setInstruction(info);
                            Logger.debug("Sending 'OPERATION_COMPLETED' message.", "GetPurchaseInstructionOperation");
                            this.operation.handler.sendEmptyMessage(1);
                            return;
                        }

                        // Failure means status FAILED or ERROR, or session REJECTED, unless the
                        // status itself is INITIALIZED. An answer with status INITIALIZED is
                        // neither success nor failure and is retried.
                        if (!info.getStatus().equalsIgnoreCase(Constants.STATUS_INITIALIZED) && (info.getStatus().equalsIgnoreCase(Constants.STATUS_FAILED) || info.getStatus().equalsIgnoreCase(Constants.STATUS_ERROR) || info.getSessionStatus().equalsIgnoreCase(Constants.STATUS_REJECTED))) {
                            Logger.debug("Sending 'OPERATION_FAILED' message.", "GetPurchaseInstructionOperation");
                            this.operation.handler.sendEmptyMessage(2);
                            return;
                        }
                    }
                }
            } catch (SSLException sslException) {
                // SSL, JSON and all other errors are only logged; the attempt counts as failed and
                // polling continues.
                Logger.debug("Error during executing SSL request.", "GetPurchaseInstructionOperation");
                sslException.printStackTrace();
            } catch (JSONException jsonException) {
                Logger.debug("Exception ocurred when parsing response.", "GetPurchaseInstructionOperation");
                jsonException.printStackTrace();
            } catch (Exception exception) {
                Logger.debug("Exception occured when communicating with Acme server.", "GetPurchaseInstructionOperation");
                exception.printStackTrace();
            }

            Logger.debug("Try #" + (attempt + 1) + " failed. Retrying after 2000ms...", "GetPurchaseInstructionOperation");

            try {
                // An interrupt during the sleep ends polling with message 4, which the log calls
                // canceled.
                Thread.sleep(GetPurchaseInstructionOperation.POLL_INTERVAL_MS);
            } catch (InterruptedException interruptedException) {
                Logger.debug("Wait interrupted.", "GetPurchaseInstructionOperation");
                Logger.debug("Sending 'OPERATION_CANCELED' message.", "GetPurchaseInstructionOperation");
                this.operation.handler.sendEmptyMessage(4);
                return;
            }

            // Offer the wait dialog once the overall wait passes a minute
            if (System.currentTimeMillis() - this.operation.startTime >= GetPurchaseInstructionOperation.TIMEOUT_MS && this.operation.waitDialogRef == null) {
                // waitDialogRef must be null for this message to be sent. While it stays null,
                // message 5 is sent again after every later attempt.
                Logger.debug("Wait time (60000ms) exceeded.", "GetPurchaseInstructionOperation");
                Logger.debug("Sending 'OPERATION_SHOW_WAIT_DIALOG' message", "GetPurchaseInstructionOperation");
                this.operation.handler.sendEmptyMessage(5);
            }
        }

        // Reached only when every attempt passed with no completed, failed or canceled result, so
        // the poll ends as failed.
        Logger.debug("Reached MAX_RETRY_COUNT (50)", "GetPurchaseInstructionOperation");
        Logger.debug("Sending 'OPERATION_FAILED' message.", "GetPurchaseInstructionOperation");
        this.operation.handler.sendEmptyMessage(2);
    }
}
