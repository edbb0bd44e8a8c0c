/*
 * Handles Wait on the subscription wait dialog. It dismisses the dialog, drops the live weak
 * reference, sets startTime to the current clock and clears waitDialogShown. The request thread is
 * not touched, so the request carries on.
 */
package c.mpayments.android.operation3;

import android.view.View;

import mpayments.android.dialog.MessageDialog;
import mpayments.android.util.Logger;

/**
 * The wait dialog's 'Wait' button: the request keeps running and the dialog timer restarts.
 */
class SubscribeWaitListener implements View.OnClickListener {

    final GetSubscriptionInstructionOperation operation;

    final MessageDialog dialog;

    SubscribeWaitListener(GetSubscriptionInstructionOperation operation, MessageDialog dialog) {
        this.operation = operation;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View view) {
        Logger.debug("User clicked 'Wait' button.", "GetSubscriptionInstructionOperation");

        dialog.dismiss();

        // Only a reference that still yields a dialog is cleared; one whose dialog was already
        // collected stays in place.
        if (operation.waitDialogRef != null && operation.waitDialogRef.get() != null) {
            operation.waitDialogRef.clear();
            // Clearing the reference lets the worker ask for the dialog again later.
            operation.waitDialogRef = null;
        }

        // Anything measured from startTime now counts from this click. For example, a click 40 s
        // into the wait starts that count again at 0.
        operation.startTime = System.currentTimeMillis();
        operation.waitDialogShown = false;
    }
}
