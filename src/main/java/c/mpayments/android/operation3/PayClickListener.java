/*
 * Handles Pay in the intervals dialog by dismissing it, clearing shown and reporting onCompleted.
 * It reads nothing from the dialog, so the flow goes on with whatever interval the transaction
 * holds at the moment of the click.
 */
package c.mpayments.android.operation3;

import android.view.View;

import mpayments.android.dialog.MessageDialog;
import mpayments.android.util.Logger;

/**
 * 'Pay' in the intervals dialog: the selected interval is already stored on the transaction, so
 * this only closes the dialog and reports the choice.
 */
class PayClickListener implements View.OnClickListener {

    final ShowIntervalsOperation operation;

    final MessageDialog dialog;

    PayClickListener(ShowIntervalsOperation operation, MessageDialog dialog) {
        this.operation = operation;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        Logger.log("User clicked 'Pay' button.", "ShowIntervalsOperation");
        dialog.dismiss();
        // Cleared before the callback, as on the cancel paths, so shown is false whichever way the
        // dialog closed.
        operation.shown = false;
        operation.getListener().onCompleted();
    }
}
