/*
 * Turns the unsubscribe runnable's status codes into listener callbacks, or into a wait dialog, on
 * the handler's thread. Code 1 reports success, 2 failure, 4 a cancel unless the operation was
 * stopped, and 5 builds and shows the wait dialog and records it on the operation. The wait
 * dialog's buttons later clear that record and reset the operation's flags. A queued message keeps
 * this handler reachable, and the handler keeps the operation reachable.
 */
package c.mpayments.android.operation3;

import android.os.Handler;
import android.os.Message;

import mpayments.android.dialog.MessageDialog;
import mpayments.android.util.Logger;

import java.lang.ref.WeakReference;

/**
 * Handles the operation messages.
 *
 */
class UnsubscribeHandler extends Handler {
    /**
     * Held strongly, so the operation stays reachable for as long as messages for this handler
     * wait in the queue.
     */
    final  GetUnsubscribeInstructionOperation operation;

    UnsubscribeHandler( GetUnsubscribeInstructionOperation operation) {
        super();

        this.operation = operation;
    }

    /**
     * Codes match those sent by GetUnsubscribeInstructionRunnable. Anything else is ignored. The
     * no-argument constructor binds to the Looper of the constructing thread, so these calls run
     * there.
     */
    @Override
    public void handleMessage(final Message msg) {
        switch (msg.what) {
        // Unlike case 4, cases 1 and 2 call the listener without a null check, so a listener must
        // be set before they arrive.
        case 1:
            Logger.log("Received message 'OPERATION_COMPLETE'.",
                    "GetUnsubscribeInstructionOperation");

            // Deliver success
            operation.getListener().onCompleted();

            // Case 1 ends here and does not go on into the failure case.
            break;
        case 2:
            Logger.log("Received message 'OPERATION_FAILED'.",
                    "GetUnsubscribeInstructionOperation");

            // Deliver failure
            operation.getListener().onFailed();

            break;

        // A cancel that arrives after the operation was stopped is only logged and does not reach
        // onCanceled.
        case 4:
            // log canceled
            if (!operation.isStopped()) {
                Logger.log("Received message 'OPERATION_CANCELED'.",
                        "GetUnsubscribeInstructionOperation");

                // if listener is not null
                if (operation.getListener() != null) {
                    // cancel operation
                    operation.getListener().onCanceled();
                }
            } else {
                Logger.log("Operation is already stopped.",
                        "GetUnsubscribeInstructionOperation");
            }

            // A stopped operation still gets the log line above, but its listener is never called
            // for this code.
            break;
        case 5:
                Logger.log("Received message 'OPERATION_SHOW_WAIT_DIALOG'.",
                        "GetUnsubscribeInstructionOperation");
                // Once waitDialogRef is non-null, the runnable stops sending message 5.
                MessageDialog waitDialog = operation.createWaitDialog();
                // Weak, so the operation does not keep the dialog alive once the dialog is closed.
                // The reference is stored before show, so it is set before any button on the
                // dialog can clear it.
                operation.waitDialogRef= new WeakReference<MessageDialog>(waitDialog);
            waitDialog.show();
            break;
        // Codes such as 0 or 3 land here and are dropped without any log line.
        default:
            break;
        }
    }
}
