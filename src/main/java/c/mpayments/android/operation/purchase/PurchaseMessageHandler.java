/*
 * Turns status codes from the purchase instruction worker into actions on the handler's looper
 * thread: 1 completes, 2 fails, 4 cancels, 5 builds and shows a wait dialog, and 3 or unknown
 * codes are ignored. Because the dialog is created here, the worker never touches views itself.
 */
package c.mpayments.android.operation.purchase;

import android.os.Handler;
import android.os.Message;

import mpayments.android.dialog.MessageDialog;
import mpayments.android.util.Logger;

import java.lang.ref.WeakReference;

class PurchaseMessageHandler extends Handler {
    final GetPurchaseInstructionOperation operation;

    PurchaseMessageHandler(GetPurchaseInstructionOperation operation) {
        this.operation = operation;
    }

    @Override
    public void handleMessage(Message message) {
        switch(message.what) {
            case 1:
                Logger.debug("Received message 'OPERATION_COMPLETE'.", "GetPurchaseInstructionOperation");
                // destroy() runs before onCompleted, so the operation has released its resources
                // by the time the listener reacts.
                this.operation.destroy();
                this.operation.getListener().onCompleted();
                break;
            case 2:
                Logger.debug("Received message 'OPERATION_FAILED'.", "GetPurchaseInstructionOperation");
                this.operation.getListener().onFailed();
                break;
            case 3:
            default:
                break;
            case 4:
                // A cancel that arrives after the operation is stopped is only logged, and the
                // listener call is also skipped when the listener is null.
                if (!this.operation.isStopped()) {
                    Logger.debug("Received message 'OPERATION_CANCELED'.", "GetPurchaseInstructionOperation");
                    if (this.operation.getListener() != null) {
                        this.operation.getListener().onCanceled();
                    }
                } else {
                    Logger.debug("Operation is already stopped.", "GetPurchaseInstructionOperation");
                }
                break;
            case 5:
                Logger.debug("Received message 'OPERATION_SHOW_WAIT_DIALOG'.", "GetPurchaseInstructionOperation");
                // Each code 5 replaces the previous reference with a new dialog without dismissing
                // the one it held.
                this.operation.waitDialogRef = new WeakReference<MessageDialog>(this.operation.createWaitDialog());
                this.operation.waitDialogRef.get().show();
        }

    }
}
