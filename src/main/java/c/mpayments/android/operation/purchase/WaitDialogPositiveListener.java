/*
 * 'Wait' dismisses the instruction request's wait dialog, drops the weak reference, sets startTime
 * to now and clears waitDialogShown, leaving the worker untouched.
 */
package c.mpayments.android.operation.purchase;

import android.view.View;

import mpayments.android.dialog.MessageDialog;
import mpayments.android.util.Logger;

/**
 * 'Wait' on the wait dialog of the instruction request: the request keeps running and the wait
 * timer starts again.
 */
class WaitDialogPositiveListener implements android.view.View.OnClickListener
{
    final GetPurchaseInstructionOperation operation;
    final MessageDialog dialog;

    WaitDialogPositiveListener( final GetPurchaseInstructionOperation operation, final MessageDialog dialog )
    {
        this.operation = operation;
        this.dialog = dialog;
    }

    @Override
    public void onClick( final View view )
    {
        Logger.debug( "User clicked 'Wait' button.", "GetPurchaseInstructionOperation" );
        this.dialog.dismiss();

        // The field is set to null as well as cleared, so later checks of waitDialogRef != null
        // find no dialog.
        if( this.operation.waitDialogRef != null && this.operation.waitDialogRef.get() != null )
        {
            this.operation.waitDialogRef.clear();
            this.operation.waitDialogRef = null;
        }

        // These are the same steps as Back in WaitDialogCancelListener: the wait period restarts
        // from now while the request keeps running.
        this.operation.startTime = System.currentTimeMillis();
        this.operation.waitDialogShown = false;
    }
}
