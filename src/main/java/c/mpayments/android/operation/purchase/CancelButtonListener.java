/*
 * Handles the Cancel button of the payment wait dialog. It closes the dialog, forgets the
 * operation's reference to it and interrupts the worker thread, so the PaymentInitializer run ends
 * with the cancel code 4.
 */
package c.mpayments.android.operation.purchase;

import android.view.View;

import mpayments.android.dialog.MessageDialog;
import mpayments.android.util.Logger;

class CancelButtonListener implements android.view.View.OnClickListener
{
    final PaymentInitializationOperation operation;
    final MessageDialog dialog;

    CancelButtonListener( final PaymentInitializationOperation operation,
            final MessageDialog dialog )
    {
        this.operation = operation;
        this.dialog = dialog;
    }

    @Override
    public void onClick( final View view )
    {
        Logger.debug( "User clicked 'Cancel' button.", "PaymentInitializationOperation" );
        this.dialog.dismiss();

        if( this.operation.waitDialogRef != null && this.operation.waitDialogRef.get() != null )
        {
            this.operation.waitDialogRef.clear();
            this.operation.waitDialogRef = null;
        }

        // PaymentInitializer sees this interrupt in two places: in its Thread.sleep between tries,
        // which then sends code 4, or in its Thread.interrupted check after a parsed reply.
        if( this.operation.thread != null && this.operation.thread.isAlive() == true )
        {
            this.operation.thread.interrupt();
        }

        this.operation.waitDialogShown = false;
    }
}
