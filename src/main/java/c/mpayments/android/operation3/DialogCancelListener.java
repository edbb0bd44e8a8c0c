/*
 * Runs when the intervals dialog is cancelled, for example by Back. It clears shown and reports
 * onCanceled, the same outcome as the Cancel button. It does not dismiss, because cancelling
 * already closes the dialog.
 */
package c.mpayments.android.operation3;

import android.content.DialogInterface;

import mpayments.android.util.Logger;

/**
 * 'Back' on the intervals dialog counts as cancelling the subscription.
 */
class DialogCancelListener implements DialogInterface.OnCancelListener {

    final ShowIntervalsOperation operation;

    DialogCancelListener(ShowIntervalsOperation operation) {
        this.operation = operation;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        Logger.log("User canceled the intervals dialog.", "ShowIntervalsOperation");
        operation.shown = false;
        operation.getListener().onCanceled();
    }
}
