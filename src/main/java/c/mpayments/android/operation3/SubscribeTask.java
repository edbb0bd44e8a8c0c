/*
 * Polls the server for the subscribe instruction for the transaction's selected item until it is
 * completed or failed, on the thread started by GetSubscriptionInstructionOperation.run(). Each
 * pass posts one request and parses the reply into an SmsMessageInfo stored on the transaction. It
 * then either posts a final message to the operation's handler or sleeps and tries again. Retry
 * count, delay and the wait-dialog threshold come from the operation's constants. The operation's
 * startTime and waitDialogRef are shared with this task.
 */
package c.mpayments.android.operation3;

import android.text.TextUtils;

import c.mpayments.android.data.ResponseParser;
import c.mpayments.android.data.model.SubscriptionInterval;
import c.mpayments.android.data.model.SmsMessageInfo;
import mpayments.android.util.ApiRequest;
import mpayments.android.util.CarrierInfo;
import mpayments.android.util.Constants;
import mpayments.android.util.HttpClient;
import mpayments.android.util.Logger;

import java.util.Locale;

import javax.net.ssl.SSLException;

import org.json.JSONException;

class SubscribeTask
    implements Runnable
{
    final GetSubscriptionInstructionOperation operation;

    SubscribeTask(GetSubscriptionInstructionOperation operation)
    {
        super();
        this.operation = operation;
    }

    @Override
    public void run()
    {
        // Recorded before any network work, so the 10 s wait-dialog threshold counts from the
        // start of polling.
        operation.startTime = System.currentTimeMillis();

        SubscriptionInterval applicationInfo = this.operation.getTransaction().getSelectedItem();
        Locale currentLocal = this.operation.getTransaction().getContext().getResources()
                .getConfiguration().locale;
        if (TextUtils.isEmpty(currentLocal.getLanguage()))
            Logger.debug("Language string is empty. Falling back to default: 'EN'",
                    "GetSubscriptionInstructionOperation");
        String apiKey = this.operation.getTransaction().getRequest().getApiKey();
        String mcc = CarrierInfo.getMcc();
        String mnc = CarrierInfo.getMnc();

        String packageName = applicationInfo.getId().toString();
        // An empty locale language becomes EN. Otherwise it is upper-cased with the English locale
        // so case mapping is the same on every device; for example, en becomes EN.
        String language = TextUtils.isEmpty(currentLocal.getLanguage()) ? 
                "EN" : currentLocal.getLanguage().toUpperCase(Locale.ENGLISH);
        String uuid = this.operation.getTransaction().getSubscription().getUuid();
        String clientId = this.operation.getTransaction().getRequest().getClientId();

        HttpClient apiReq = null;
        // The transaction's flag picks the plain-HTTP endpoint; otherwise the HTTPS one is used.
        if (this.operation.transaction.isSslDisabled())
            apiReq = new ApiRequest(this.operation.getTransaction().getContext(),
                    "http://api.centili.com/1/api/android/subscribe");
        else
        {
            apiReq = new ApiRequest(this.operation.getTransaction().getContext(),
                    "https://api.centili.com/1/api/android/subscribe");
        }
        
        // Parameters are added once, and the same request object is executed again on each retry.
        apiReq.addParameter("apikey", apiKey);
        apiReq.addParameter("mcc", mcc);
        apiReq.addParameter("mnc", mnc);
        apiReq.addParameter("package", packageName);
        apiReq.addParameter("language", language);
        apiReq.addParameter("uuid", uuid);
        apiReq.addParameter("clientid", clientId);

        Logger.debug(String
                .format("Sending parameters '%s=%s', '%s=%s', '%s=%s', '%s=%s', '%s=%s', '%s=%s', '%s=%s'.",
                        new Object[]
                                { "apikey", apiKey, "mcc", mcc, "mnc", mnc,
                                        "package", packageName, "language", language,
                                        "uuid", uuid, "clientid", clientId }),
            "GetSubscriptionInstructionOperation");

        // Counts finished passes, whether they failed or returned a pending status.
        int counter = 0;
        do
        {
            try
            {
                apiReq.execute(HttpClient.METHOD_POST);
                String requestResult = apiReq.getResponse();
                // An empty reply or a null parse result falls through to the retry path, the same
                // as an exception.
                if (!TextUtils.isEmpty(requestResult))
                {
                    Logger.log(requestResult);
                    SmsMessageInfo instruction = ResponseParser
                            .parseSmsStatus(requestResult);
                    if (instruction != null)
                    {
                        Logger.debug(
                                "Received instruction with status '"
                                        + instruction.getStatus() + "'",
                                "GetSubscriptionInstructionOperation");
                        // The instruction is stored before any status check, so the transaction
                        // holds the last reply even on cancel or failure.
                        this.operation.getTransaction()
                                .setInstruction(instruction);
                        // Thread.interrupted() also clears the flag. A stop() that lands while the
                        // request runs is caught here, or by the next sleep, which throws at once
                        // while the flag is still set.
                        if (Thread.interrupted())
                        {
                            Logger.debug("Thread interrupted.",
                                    "GetSubscriptionInstructionOperation");
                            Logger.debug(
                                    "Sending 'OPERATION_CANCELED' message.",
                                    "GetSubscriptionInstructionOperation");
                            this.operation.handler.sendEmptyMessage(4);
                            return;
                        }
                        if (instruction.getStatus().equals(
                                Constants.STATUS_COMPLETED))
                        {
                            Logger.debug(
                                    "Sending 'OPERATION_COMPLETED' message.",
                                    "GetSubscriptionInstructionOperation");
                            this.operation.handler.sendEmptyMessage(1);
                            return;
                        }
                        // any other status is polled again after the delay
                        if (!instruction.getStatus().equals(
                                Constants.STATUS_PENDING))
                        {
                            // FAILED is the only non-completed status that ends polling early.
                            if (instruction.getStatus().equals(
                                    Constants.STATUS_FAILED))
                            {
                                Logger.debug("Sending 'OPERATION_FAILED' message.",
                                        "GetSubscriptionInstructionOperation");
                                this.operation.handler.sendEmptyMessage(2);
                                return;
                            }
                        }
                    }
                }
            }
            catch (SSLException e)
            {
                // Every error is logged and treated as a failed try; none of them ends the loop.
                Logger.debug(
                        "Error during executing SSL request.",
                        "GetSubscriptionInstructionOperation");
                e.printStackTrace();
            }
            catch (JSONException e)
            {
                Logger.debug("Exception ocurred when parsing response.",
                        "GetSubscriptionInstructionOperation");
                e.printStackTrace();
            }
            catch (Exception e)
            {
                Logger.debug(
                        "Exception occured when communicating with Centili server.",
                        "GetSubscriptionInstructionOperation");
                e.printStackTrace();
            }
            // The counter grows after every pass. With 50 tries and a 2000 ms sleep, failure is
            // reported after about 100 s of sleeping plus request time.
            counter++;
            Logger.debug("Try #" + counter + " failed. Retrying after "
                    + 2000 + "ms...",
                    "GetSubscriptionInstructionOperation");
            try
            {
                Thread.sleep(GetSubscriptionInstructionOperation.RETRY_DELAY_MS);
            }
            catch (InterruptedException e)
            {
                Logger.debug("Wait interrupted.",
                        "GetSubscriptionInstructionOperation");
                Logger.debug("Sending 'OPERATION_CANCELED' message.",
                        "GetSubscriptionInstructionOperation");
                // When stop() caused the interrupt, the operation's stopped flag makes the handler
                // drop this message.
                this.operation.handler.sendEmptyMessage(4);
                return;
            }
            // Once 10000 ms have passed since startTime and no dialog is held, a pass asks for the
            // wait dialog; with quick requests that happens after about five 2000 ms sleeps. The
            // handler sets waitDialogRef when it shows the dialog, and after pause() clears it, a
            // later pass asks again.
            if ((System.currentTimeMillis() - this.operation.startTime) >= GetSubscriptionInstructionOperation.MAX_WAIT_TIME_MS
                    && this.operation.waitDialogRef == null)
            {
                Logger.debug("Wait time (10000ms) exceeded.",
                        "GetSubscriptionInstructionOperation");
                Logger.debug("Sending 'OPERATION_SHOW_WAIT_DIALOG' message",
                        "GetSubscriptionInstructionOperation");
                this.operation.handler.sendEmptyMessage(5);
            }
        }
        while (counter < GetSubscriptionInstructionOperation.MAX_RETRY_COUNT);
        Logger.debug("Reached MAX_RETRY_COUNT (" + 50
                + ")", "GetSubscriptionInstructionOperation");
        Logger.debug("Sending 'OPERATION_FAILED' message.",
                "GetSubscriptionInstructionOperation");
        // Reached only after every try ended without a completed or failed status.
        this.operation.handler.sendEmptyMessage(2);
    }
    
}
