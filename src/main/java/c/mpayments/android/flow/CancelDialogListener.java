/*
 * Stops the unsubscribe flow's current operation when the user cancels the progress dialog, for
 * example with the back key. If no operation is current, nothing is stopped.
 */
package c.mpayments.android.flow;

import android.content.DialogInterface;

import mpayments.android.util.Logger;

class CancelDialogListener implements DialogInterface.OnCancelListener {

    final UnsubscribeService service;

    CancelDialogListener(UnsubscribeService service) {
        this.service = service;
    }

    @Override
    public void onCancel(DialogInterface dialog) {

        Logger.debug("User canceled unsubscribe by pressing 'back' on the progress dialog.");

        if (service.getCurrentOperation() != null)
            service.getCurrentOperation().stop();
    }
}
