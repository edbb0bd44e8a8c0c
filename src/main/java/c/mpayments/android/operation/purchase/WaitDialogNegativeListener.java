/*
 * 'Cancel' on the instruction request's wait dialog dismisses the dialog, drops the weak reference
 * and interrupts the worker thread if it is still alive. It then clears waitDialogShown.
 */
package c.mpayments.android.operation.purchase;

import android.view.View;

import mpayments.android.dialog.MessageDialog;
import mpayments.android.util.Logger;

/**
 * 'Cancel' on the wait dialog of the instruction request: the worker is interrupted and reports
 * the cancel.
 */
class WaitDialogNegativeListener implements android.view.View.OnClickListener
{
    final GetPurchaseInstructionOperation operation;
    final MessageDialog dialog;

    WaitDialogNegativeListener( final GetPurchaseInstructionOperation operation,
            final MessageDialog dialog )
    {
        this.operation = operation;
        this.dialog = dialog;
    }

    @Override
    public void onClick( final View view )
    {
        Logger.debug( "User clicked 'Cancel' button.", "GetPurchaseInstructionOperation" );
        this.dialog.dismiss();

        if( this.operation.waitDialogRef != null && this.operation.waitDialogRef.get() != null )
        {
            this.operation.waitDialogRef.clear();
            this.operation.waitDialogRef = null;
        }

        // A thread that is null or has already finished is left alone. Only a live thread gets the
        // interrupt that ends the request.
        if( this.operation.thread != null && this.operation.thread.isAlive() == true )
        {
            this.operation.thread.interrupt();
        }

        // Unlike 'Wait' and 'Back', this listener leaves startTime unchanged.
        this.operation.waitDialogShown = false;
    }
}
