/*
 * Handles Cancel on the subscription wait dialog. It dismisses the dialog, drops the operation's
 * weak reference when it still points at a live dialog, interrupts the request thread if that
 * thread is alive, and clears waitDialogShown. It reads and writes the operation's fields
 * directly.
 */
package c.mpayments.android.operation3;

import android.view.View;

import mpayments.android.dialog.MessageDialog;
import mpayments.android.util.Logger;

/**
 * The wait dialog's 'Cancel' button: interrupts the worker, which then sends cancel (4). The
 * operation is not marked stopped, so the handler passes the cancel on to the listener.
 */
class SubscribeCancelListener implements View.OnClickListener {

    final GetSubscriptionInstructionOperation operation;

    final MessageDialog dialog;

    SubscribeCancelListener(GetSubscriptionInstructionOperation operation, MessageDialog dialog) {
        this.operation = operation;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View view) {
        Logger.debug("User clicked 'Cancel' button.", "GetSubscriptionInstructionOperation");

        dialog.dismiss();

        // Because of the get() test, a reference whose dialog has already been collected is left
        // as it is rather than set to null.
        if (operation.waitDialogRef != null && operation.waitDialogRef.get() != null) {
            operation.waitDialogRef.clear();
            operation.waitDialogRef = null;
        }

        // A thread that has already ended is not interrupted, so a click after the request
        // finished only closes the dialog and resets the flag.
        if (operation.thread != null && operation.thread.isAlive()) {
            operation.thread.interrupt();
        }

        operation.waitDialogShown = false;
    }
}
