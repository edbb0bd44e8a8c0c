/*
 * Runs on the Looper thread of the operation that built it and turns SubscribeTask's message codes
 * into listener calls or a wait dialog. Code 1 means completed, 2 failed, 4 canceled and 5 show
 * the wait dialog; unknown codes are ignored.
 */
package c.mpayments.android.operation3;

import android.os.Handler;
import android.os.Message;

import mpayments.android.dialog.MessageDialog;
import mpayments.android.util.Logger;

import java.lang.ref.WeakReference;

class SubscribeHandler
    extends Handler
{
    final GetSubscriptionInstructionOperation operation;

    SubscribeHandler(GetSubscriptionInstructionOperation operation)
    {
        super();
        this.operation = operation;
    }

    public void handleMessage(Message msg)
    {
        switch (msg.what)
        {
            case 1:
                Logger.debug("Received message 'OPERATION_COMPLETE'.",
                        "GetSubscriptionInstructionOperation");
                operation.getListener().onCompleted();
                return;

            case 2:
                Logger.debug("Received message 'OPERATION_FAILED'.",
                        "GetSubscriptionInstructionOperation");
                operation.getListener().onFailed();
                return;

            case 4:
                // A cancel that arrives after stop() is dropped, because stop() has already called
                // onCanceled.
                if (!operation.isStopped())
                {
                    Logger.debug("Received message 'OPERATION_CANCELED'.",
                            "GetSubscriptionInstructionOperation");
                    if (operation.getListener() != null)
                        operation.getListener().onCanceled();
                    return;
                }
                Logger.debug("Operation is already stopped.",
                        "GetSubscriptionInstructionOperation");
                break;

            case 5:
                Logger.debug("Received message 'OPERATION_SHOW_WAIT_DIALOG'.",
                        "GetSubscriptionInstructionOperation");
                // Runs on the handler's thread, so the dialog is built there. Storing the
                // reference tells the task not to request another dialog.
                MessageDialog waitDialog = operation.createWaitDialog();
                operation.waitDialogRef = new WeakReference<MessageDialog>(waitDialog);
                waitDialog.show();
                return;

            default:
                break;
        }
        return;
    }
    
}
