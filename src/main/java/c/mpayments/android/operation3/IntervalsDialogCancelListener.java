/*
 * Cancel listener of the intervals progress dialog. It only calls stop on the operation and
 * reports nothing to any listener itself; whatever outcome the listener sees comes from the
 * operation's own handling after that stop.
 */
package c.mpayments.android.operation3;

import android.content.DialogInterface;

import mpayments.android.util.Logger;

/**
 * 'Back' on the intervals progress dialog stops the operation; the interrupted worker then reports
 * the cancel.
 */
class IntervalsDialogCancelListener implements DialogInterface.OnCancelListener {

    final GetSubscriptionIntervalsOperation operation;

    IntervalsDialogCancelListener(GetSubscriptionIntervalsOperation operation) {
        this.operation = operation;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        Logger.debug("User canceled the progress dialog.", "GetSubscriptionIntervalsOperation");
        operation.stop();
    }
}
