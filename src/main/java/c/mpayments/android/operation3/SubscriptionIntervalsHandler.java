/*
 * Delivers SubscriptionIntervalsTask's result on the operation's Looper thread. It first dismisses
 * the progress dialog, if one is held and showing. It then maps code 1 to onCompleted, 2 to
 * onFailed and 4 to onCanceled.
 */
package c.mpayments.android.operation3;

import android.os.Handler;
import android.os.Message;

import mpayments.android.util.Logger;

class SubscriptionIntervalsHandler extends Handler
{
    final GetSubscriptionIntervalsOperation operation;
    
    SubscriptionIntervalsHandler(GetSubscriptionIntervalsOperation operation)
    {
        super();
        this.operation = operation;
    }

    public void handleMessage(Message msg)
    {
        // Dismissal comes before the switch, so even an unknown code closes the dialog. The null
        // checks cover operations built with showDialog false.
        if (operation.dialogRef != null && operation.dialogRef.get() != null
                && operation.dialogRef.get().isShowing())
            operation.dialogRef.get().dismiss();
        switch (msg.what)
        {

            case 1:
                Logger.debug("Received message 'OPERATION_COMPLETED'.",
                        "GetSubscriptionIntervalsOperation");
                operation.getListener().onCompleted();
                return;

            case 2:
                Logger.debug("Received message 'OPERATION_FAILED'.",
                        "GetSubscriptionIntervalsOperation");
                operation.getListener().onFailed();
                return;

            case 4:
                Logger.debug("Received messge 'OPERATION_CANCELED'.",
                        "GetSubscriptionIntervalsOperation");
                operation.getListener().onCanceled();
                return;

            default:
                return;
            
        }
    }
}
