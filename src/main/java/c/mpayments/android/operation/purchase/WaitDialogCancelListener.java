/*
 * Back on the instruction request's wait dialog dismisses the dialog, drops the operation's weak
 * reference to it, restarts startTime and clears waitDialogShown, while the worker keeps running.
 */
package c.mpayments.android.operation.purchase;

import android.content.DialogInterface;

import mpayments.android.util.Logger;

/**
 * 'Back' on the wait dialog of the instruction request acts like 'Wait'.
 */
class WaitDialogCancelListener implements android.content.DialogInterface.OnCancelListener
{
    final GetPurchaseInstructionOperation operation;

    WaitDialogCancelListener( final GetPurchaseInstructionOperation operation )
    {
        this.operation = operation;
    }

    @Override
    public void onCancel( final DialogInterface dialog )
    {
        Logger.debug( "User clicked 'Back' button.", "GetPurchaseInstructionOperation" );

        dialog.dismiss();

        // The reference is cleared and set to null only while it still holds a dialog.
        if( this.operation.waitDialogRef != null && this.operation.waitDialogRef.get() != null )
        {
            this.operation.waitDialogRef.clear();
            this.operation.waitDialogRef = null;
        }

        // Setting startTime to now restarts the wait period from this moment, the same as the
        // 'Wait' button does.
        this.operation.startTime = System.currentTimeMillis();
        this.operation.waitDialogShown = false;
    }
}
