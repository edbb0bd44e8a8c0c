package c.mpayments.android.operation3;

import android.text.TextUtils;

import c.mpayments.android.data.ResponseParser;
import c.mpayments.android.data.model.SmsMessageInfo;
import mpayments.android.util.ApiRequest;
import mpayments.android.util.CarrierInfo;
import mpayments.android.util.Constants;
import mpayments.android.util.HttpClient;
import mpayments.android.util.Logger;

import java.util.Locale;

import javax.net.ssl.SSLException;

import org.json.JSONException;

/**
 * Responsible for communicating with the server and sending device
 * credentials.
 *
 */
class GetUnsubscribeInstructionRunnable implements Runnable {

    /**
     * Shared with the handler thread: this runnable writes startTime and reads handler and
     * waitDialogRef.
     */
    final GetUnsubscribeInstructionOperation operation;

    /**
     * Creates the new instance with the set {@link GetUnsubscribeInstructionOperation}.
     *
     * @param operation The {@link GetUnsubscribeInstructionOperation}.
     */
    GetUnsubscribeInstructionRunnable(final GetUnsubscribeInstructionOperation operation) {
        this.operation = operation;
    }

    /**
     * Polls the server up to 50 times, 2000ms apart. Each way out sends exactly one final message
     * to the handler: 1 completed, 2 failed or 4 canceled. Message 5 can also go out before the
     * end.
     */
    @Override
    public void run() {
        // save start time, for timeout use.
        this.operation.startTime = System.currentTimeMillis();
        //get locale
        Locale locale = operation.getTransaction().getContext().getResources().getConfiguration().locale;
        // This only logs. The 'EN' fallback is applied where language is built below.
        if (TextUtils.isEmpty(locale.getLanguage())) {
            Logger.log("Language string is empty. Falling back to default: 'EN'", "GetUnsubscribeInstructionOperation");
        }
        // *** Assign necessary parameters.
        // Device API Key.
        String apiKey = operation.getTransaction().getRequest().getApiKey();

        // Device Mobile Country Code.
        String mcc = CarrierInfo.getMcc();

        // Device Mobile Network Code.
        String mnc = CarrierInfo.getMnc();

        // Device UUID.
        String uuid = operation.getTransaction().getSubscription().getUuid();

        // Language.
        String language =
                (!TextUtils.isEmpty(locale.getLanguage())) ? locale.getLanguage().toUpperCase(
                        Locale.ENGLISH) : "EN";

        // Client id.
        String clientId = operation.getTransaction().getRequest().getClientId();

        // Package name.
        String packageName = operation.getTransaction()
                .getSubscription().getItems().get(0).getId().toString();


        // Everything from here up runs outside the retry loop's try. A failure here ends the
        // thread with no message to the handler, for example an empty item list when reading the
        // package name. When SSL is disabled, only the scheme changes; the path stays the same.
        HttpClient apiRequest;
        if (operation.transaction.isSslDisabled()) {
            apiRequest =
                    new ApiRequest(
                            operation.getTransaction().getContext(), "http://api.acme.example/1/api/android/unsubscribe");
        } else {
            apiRequest =
                    new ApiRequest(
                            operation.getTransaction().getContext(), "https://api.acme.example/1/api/android/unsubscribe");
        }

        // Set the necessary parameters to request object.
        apiRequest.addParameter("apikey", apiKey);
        apiRequest.addParameter("mcc", mcc);
        apiRequest.addParameter("mnc", mnc);
        apiRequest.addParameter("uuid", uuid);
        apiRequest.addParameter("language", language);
        apiRequest.addParameter("clientid", clientId);
        apiRequest.addParameter("package", packageName);

        // The API key is masked in the log.
        Logger.log(String.format("Sending parameters '%s=%s', '%s=%s', '%s=%s', '%s=%s', " + "'%s=%s', '%s=%s',"
                + "%s=%s.", "apikey", "****", "mcc", mcc, "mnc", mnc, "package", packageName,
                "language", language,
                "clientid", clientId, "uuid", uuid), "GetUnsubscribeInstructionOperation");

        // With requests that fail at once, 50 tries sleep 50 × 2000ms = 100000ms in total.
        for (int currentRetry = 0; currentRetry < GetUnsubscribeInstructionOperation.MAX_RETRY_COUNT; currentRetry++) {
            // An empty response or a null parse result also counts as a failed try and falls
            // through to the sleep.
            try {
                // Send the request.
                apiRequest.execute(HttpClient.METHOD_POST);

                // Get the response object from server.
                String response = apiRequest.getResponse();

                // Check if response is not null or empty.
                if (!TextUtils.isEmpty(response)) {
                    // Parse the response to the object.
                    Logger.verbose(response);
                    SmsMessageInfo sms = ResponseParser.parseSmsStatus(response);

                    // Check if sms is not null or empty.
                    if (sms != null) {
                        Logger.log("Received instruction with status '" + sms.getStatus() + "'",
                                "GetUnsubscribeInstructionOperation");
                        // The instruction is stored before the interrupt and status checks, so
                        // even a retry or canceled outcome leaves the latest one on the
                        // transaction. Thread.interrupted() clears the flag, so the cancel below
                        // is reported once.
                        operation.getTransaction().setInstruction(sms);
                        // Check if thread has been interrupted.
                        if (Thread.interrupted()) {
                            Logger.log("Thread interrupted.",
                                    "GetUnsubscribeInstructionOperation");
                            Logger.log("Sending 'OPERATION_CANCELED' message.",
                                    "GetUnsubscribeInstructionOperation");
                            operation.handler.sendEmptyMessage(4);
                            return;
                        }


                        // instructions has been sent to user, operation is completed.
                        if (sms.getStatus().equals(Constants.STATUS_COMPLETED)) {
                            // Only COMPLETED and FAILED end the loop. RETRY, IGNORED and any other
                            // status fall through to the next try. A null status throws here and
                            // is caught as a generic exception.
                            Logger.log("Sending 'OPERATION_COMPLETED' message.",
                                    "GetUnsubscribeInstructionOperation");
                            operation.handler.sendEmptyMessage(1);
                            return;
                        } else if (sms.getStatus().equals(Constants.STATUS_RETRY)) {
                            // retry...
                        } else if (sms.getStatus().equals(Constants.STATUS_FAILED)) {
                            // operation failed
                            Logger.log("Sending 'OPERATION_FAILED' message.",
                                    "GetUnsubscribeInstructionOperation");
                            // A FAILED status from the server stops at once without using the
                            // remaining tries.
                            operation.handler.sendEmptyMessage(2);
                            return;
                        } else if (sms.getStatus().equals(Constants.STATUS_IGNORED)) {

                        }
                    }

                } // if response is null or empty, next try
            } catch (SSLException e) {
                // The specific catches must stay ahead of Exception, or they would be unreachable
                // and fail to compile. All three only log, and the loop goes on.
                Logger.log("Error during executing SSL request.",
                        "GetUnsubscribeInstructionOperation");
                e.printStackTrace();
            } catch (JSONException e) {
                Logger.log("Exception ocurred when parsing response.",
                        "GetUnsubscribeInstructionOperation");
                e.printStackTrace();
            } catch (Exception ex) {
                Logger.log("Exception occured when communicating with Acme server.",
                        "GetUnsubscribeInstructionOperation");
                ex.printStackTrace();
            }

            // log the failed try...
            Logger.log("Try #" + (currentRetry + 1) + " failed. Retrying after "
                    + "2000ms...", "GetUnsubscribeInstructionOperation");

            // Try to sleep thread, it is necessary for this to work with timeout
            try {
                // Thread.sleep throws at once if the interrupt flag is already set. So an
                // interrupt raised during a failed try is also turned into a cancel here.
                Thread.sleep(GetUnsubscribeInstructionOperation.RETRY_DELAY_MS);
            } catch (InterruptedException e) {
                Logger.log("Wait interrupted.", "GetUnsubscribeInstructionOperation");
                Logger.log("Sending 'OPERATION_CANCELED' message.",
                        "GetUnsubscribeInstructionOperation");

                operation.handler.sendEmptyMessage(4);

                return;
            }

            // check if the wait interval has been exceeded
            if (System.currentTimeMillis() - operation.startTime >= GetUnsubscribeInstructionOperation.MAX_WAIT_TIME_MS &&
                    operation.waitDialogRef == null) {
                // Checked only after a sleep. With requests that fail at once, 10000ms is reached
                // after the fifth sleep (5 × 2000ms).
                Logger.log("Wait time (10000ms) exceeded.",
                        "GetUnsubscribeInstructionOperation");
                Logger.log("Sending 'OPERATION_SHOW_WAIT_DIALOG' message",
                        "GetUnsubscribeInstructionOperation");

                // The handler sets waitDialogRef when it processes this. Until then, the next try
                // can send 5 again.
                operation.handler.sendEmptyMessage(5);

            }
        }

        /*
         * If reached this point, then the operation has failed. Log it and
         * send failed command.
         */
        Logger.log("Reached MAX_RETRY_COUNT (50)",
                "GetUnsubscribeInstructionOperation");

        // All 50 tries used up: report failure (2).
        Logger.log("Sending 'OPERATION_FAILED' message.", "GetUnsubscribeInstructionOperation");

        // send operation failed
        operation.handler.sendEmptyMessage(2);

    }

}
