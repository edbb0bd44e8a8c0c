/*
 * Turns the user's 'back' on the offline-configuration progress dialog into a cancel, by
 * interrupting the worker thread.
 */
package c.mpayments.android.operation.purchase;

import android.content.DialogInterface;

import mpayments.android.util.Logger;

/**
 * Handles 'back' on the progress dialog of the offline configuration: the worker thread is
 * interrupted, so it reports the operation as canceled instead of its result.
 */
class ParseOfflineDialogCancelListener implements DialogInterface.OnCancelListener {
    final ParseOfflinePurchaseConfigurationOperation operation;

    ParseOfflineDialogCancelListener(ParseOfflinePurchaseConfigurationOperation operation) {
        this.operation = operation;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        Logger.debug("User canceled the progress dialog.", "ParseOfflinePurchaseConfigurationOperation");
        // Interrupts only a thread that exists and is still running; otherwise the cancel has no
        // effect on the operation.
        if (this.operation.thread != null && this.operation.thread.isAlive()) {
            this.operation.thread.interrupt();
        }
    }
}
