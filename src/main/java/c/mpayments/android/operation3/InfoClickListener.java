/*
 * Builds the info dialog through the operation, keeps only a weak reference to it on the
 * operation, and shows it on top of the intervals dialog. The reference is stored before show, so
 * it is in place before any of the dialog's listeners can clear it.
 */
package c.mpayments.android.operation3;

import android.app.Dialog;
import android.view.View;

import java.lang.ref.WeakReference;

/**
 * 'Info' in the intervals dialog: shows the info text above it. The intervals dialog stays open.
 */
class InfoClickListener implements View.OnClickListener {

    final ShowIntervalsOperation operation;

    InfoClickListener(ShowIntervalsOperation operation) {
        this.operation = operation;
    }

    @Override
    public void onClick(View v) {
        Dialog infoDialog = operation.buildInfoDialog();
        operation.infoDialog = new WeakReference<Dialog>(infoDialog);
        infoDialog.show();
    }
}
