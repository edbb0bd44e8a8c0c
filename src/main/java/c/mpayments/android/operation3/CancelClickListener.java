/*
 * Dismisses the intervals dialog, marks the operation as no longer showing it, then reports
 * onCanceled to the operation's listener.
 */
package c.mpayments.android.operation3;

import android.view.View;

import mpayments.android.dialog.MessageDialog;
import mpayments.android.util.Logger;

/**
 * 'Cancel' in the intervals dialog: closes it and reports the cancel.
 */
class CancelClickListener implements View.OnClickListener {

    final ShowIntervalsOperation operation;

    final MessageDialog dialog;

    CancelClickListener(ShowIntervalsOperation operation, MessageDialog dialog) {
        this.operation = operation;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        Logger.log("User clicked 'Cancel' button.", "ShowIntervalsOperation");
        dialog.dismiss();
        // Cleared before the callback runs, so the operation already reads as closed while the
        // listener handles the cancel.
        operation.shown = false;
        operation.getListener().onCanceled();
    }
}
