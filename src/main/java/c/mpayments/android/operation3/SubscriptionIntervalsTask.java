/*
 * Fetches the subscription intervals for the transaction's API key on the thread started by
 * GetSubscriptionIntervalsOperation.run(). It sends the carrier codes and parses the reply into a
 * SubscriptionInfo stored on the transaction. It then posts one result code to the operation's
 * handler, which closes the progress dialog and calls the listener. Unlike the subscribe polling,
 * the first parsed reply ends the loop whatever its status.
 */
package c.mpayments.android.operation3;

import android.text.TextUtils;

import c.mpayments.android.data.ResponseParser;
import c.mpayments.android.data.model.SubscriptionInfo;
import mpayments.android.util.ApiRequest;
import mpayments.android.util.CarrierInfo;
import mpayments.android.util.Constants;
import mpayments.android.util.HttpClient;
import mpayments.android.util.Logger;

import javax.net.ssl.SSLException;

import org.json.JSONException;

class SubscriptionIntervalsTask
    implements Runnable
{
    final GetSubscriptionIntervalsOperation operation;

    SubscriptionIntervalsTask(GetSubscriptionIntervalsOperation operation)
    {
        super();
        this.operation = operation;
    }

    @Override
    public void run()
    {
        HttpClient apiReq = null;
        // The API key forms the last path segment of the URL, and the transaction flag chooses
        // between the plain-HTTP and HTTPS endpoint.
        if (this.operation.transaction.isSslDisabled())
            apiReq = new ApiRequest(this.operation.getTransaction()
                    .getContext(),
                    "http://api.centili.com/1/api/android/subscription/"
                            + this.operation.getTransaction().getRequest().getApiKey());
        else
        {
            apiReq = new ApiRequest(this.operation.getTransaction()
                    .getContext(),
                    "https://api.centili.com/1/api/android/subscription/"
                            + this.operation.getTransaction().getRequest().getApiKey());
        }
        
        // Read once, so every retry sends the same carrier codes.
        String mcc = CarrierInfo.getMcc();
        String mnc = CarrierInfo.getMnc();
        
        Logger.debug("Sending parameters MCC=" + mcc + ", MNC=" + mnc,
                "GetSubscriptionIntervalsOperation");
        apiReq.addParameter("mcc", mcc);
        apiReq.addParameter("mnc", mnc);

        int counter = 0;
        do
        {
            try
            {
                apiReq.execute(1);
                String requestResult = apiReq.getResponse();
                // An empty reply or a null parse result is treated like an error and retried after
                // the delay.
                if (!TextUtils.isEmpty(requestResult))
                {
                    Logger.log(requestResult);
                    SubscriptionInfo subscriptionInfo = ResponseParser
                            .parseSubscriptionInfo(requestResult);
                    if (subscriptionInfo != null)
                    {
                        // Stored before the status check, so a failed result is still kept on the
                        // transaction.
                        operation.transaction.setSubscriptionInfo(subscriptionInfo);
                        // Only STATUS_OK counts as success, and a null status falls to the failure
                        // branch. Any other status is a final failure, not a retry.
                        if (Constants.STATUS_OK.equals(subscriptionInfo.getStatus()))
                        {
                            Logger.debug("Sending 'OPERATION_COMPLETED' message.",
                                    "GetSubscriptionIntervalsOperation");
                            operation.handler.sendEmptyMessage(1);
                        }
                        else
                        {
                            Logger.debug("Status is '" + subscriptionInfo.getStatus()
                                    + "'.", "GetSubscriptionIntervalsOperation");
                            Logger.debug("Sending 'OPERATION_FAILED' message.",
                                    "GetSubscriptionIntervalsOperation");
                            operation.handler.sendEmptyMessage(2);
                        }
                        // Ends the task after exactly one result message.
                        return;
                    }
                }
            }
            catch (SSLException e)
            {
                // Every error is logged and counts as a failed try.
                Logger.debug(
                        "Error during executing SSL request.",
                        "GetSubscriptionIntervalsOperation");
                e.printStackTrace();
            }
            catch (JSONException e)
            {
                Logger.debug("Error during response parsing.",
                        "GetSubscriptionIntervalsOperation");
                e.printStackTrace();
            }
            catch (Exception e)
            {
                Logger.debug("Unexpected exception.",
                        "GetSubscriptionIntervalsOperation");
                e.printStackTrace();
            }
            // With 5 tries and a 5000 ms sleep after each, failure comes after about 25 s of
            // sleeping plus request time.
            counter++;
            Logger.debug(
                    "Try #" + counter + " failed. Retrying after "
                            + 5000
                            + "ms...",
                    "GetSubscriptionIntervalsOperation");
            try
            {
                Thread.sleep(GetSubscriptionIntervalsOperation.RETRY_DELAY_MS);
            }
            catch (InterruptedException e)
            {
                Logger.debug("Wait interrupted.",
                        "GetSubscriptionIntervalsOperation");
                Logger.debug("Sending 'OPERATION_CANCELED' message",
                        "GetSubscriptionIntervalsOperation");
                // An interrupt from stop() lands here when it hits the sleep, and the handler then
                // calls onCanceled.
                operation.handler.sendEmptyMessage(4);
                return;
            }
        }
        while (counter < GetSubscriptionIntervalsOperation.MAX_RETRY_COUNT);
        Logger.debug("Reached MAX_RETRY_COUNT (" + 5
                + ")", "GetSubscriptionIntervalsOperation");
        Logger.debug("Sending 'OPERATION_FAILED' message.",
                "GetSubscriptionIntervalsOperation");
        // Reached only when no try produced a parsed reply.
        operation.handler.sendEmptyMessage(2);
    }

}
