/*
 * Runs on the looper of the thread that built GetPurchaseProductsOperation. It turns the
 * runnable's status codes into listener callbacks: 1 to onCompleted, 2 to onFailed, 4 to
 * onCanceled. Codes 3 and unknown values do nothing.
 */
package c.mpayments.android.operation.purchase;

import android.os.Handler;
import android.os.Message;

import mpayments.android.util.Logger;

class ProductsMessageHandler extends Handler {
    final GetPurchaseProductsOperation operation;

    ProductsMessageHandler(GetPurchaseProductsOperation operation) {
        this.operation = operation;
    }

    @Override
    public void handleMessage(Message message) {
        // The progress dialog is dismissed first for every code, so the listener never runs while
        // it is still visible.
        if (this.operation.dialogRef != null && this.operation.dialogRef.get() != null && this.operation.dialogRef.get().isShowing()) {
            this.operation.dialogRef.get().dismiss();
        }

        switch(message.what) {
            case 1:
                Logger.debug("Received message 'OPERATION_COMPLETED'.", "GetPurchaseProductsOperation");
                this.operation.getListener().onCompleted();
                break;
            case 2:
                Logger.debug("Received message 'OPERATION_FAILED'.", "GetPurchaseProductsOperation");
                this.operation.getListener().onFailed();
                break;
            // Code 3 and unknown codes share the default branch, which ends the switch without
            // calling the listener.
            case 3:
            default:
                break;
            case 4:
                Logger.debug("Received messge 'OPERATION_CANCELED'.", "GetPurchaseProductsOperation");
                this.operation.getListener().onCanceled();
        }

    }
}
