/*
 * Calls cancel rather than dismiss, so the info dialog's cancel listener runs and releases the
 * operation's reference to it, the same path that Back takes.
 */
package c.mpayments.android.operation3;

import android.view.View;

import mpayments.android.dialog.MessageDialog;

/**
 * The info dialog's 'Cancel' button cancels it, which InfoDialogCancelListener handles.
 */
class InfoCancelClickListener implements View.OnClickListener {

    final ShowIntervalsOperation operation;

    final MessageDialog infoDialog;

    InfoCancelClickListener(ShowIntervalsOperation operation, MessageDialog infoDialog) {
        this.operation = operation;
        this.infoDialog = infoDialog;
    }

    @Override
    public void onClick(View v) {
        infoDialog.cancel();
    }
}
