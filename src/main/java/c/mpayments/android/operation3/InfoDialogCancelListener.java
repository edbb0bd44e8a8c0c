/*
 * Cancel listener of the info dialog. It clears and nulls the operation's weak reference, so the
 * operation no longer points at a closed dialog. The null check makes a repeated cancel harmless.
 */
package c.mpayments.android.operation3;

import android.content.DialogInterface;

/**
 * Drops the closed info dialog. The intervals dialog below it is still showing.
 */
class InfoDialogCancelListener implements DialogInterface.OnCancelListener {

    final ShowIntervalsOperation operation;

    InfoDialogCancelListener(ShowIntervalsOperation operation) {
        this.operation = operation;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        if (operation.infoDialog != null) {
            operation.infoDialog.clear();
            operation.infoDialog = null;
        }
    }
}
