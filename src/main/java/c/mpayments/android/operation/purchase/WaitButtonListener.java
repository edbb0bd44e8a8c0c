/*
 * Handles the Wait button of the payment wait dialog. It closes the dialog, drops the operation's
 * reference to it and restarts the wait timestamp, so PaymentInitializer keeps retrying and asks
 * again only after another full waiting period.
 */
package c.mpayments.android.operation.purchase;

import android.view.View;

import mpayments.android.dialog.MessageDialog;
import mpayments.android.util.Logger;

class WaitButtonListener implements android.view.View.OnClickListener
{
    final PaymentInitializationOperation operation;
    final MessageDialog dialog;

    WaitButtonListener( final PaymentInitializationOperation operation, final MessageDialog dialog )
    {
        this.operation = operation;
        this.dialog = dialog;
    }

    @Override
    public void onClick( final View view )
    {
        Logger.debug( "User clicked 'Wait' button.", "PaymentInitializationOperation" );
        this.dialog.dismiss();

        if( this.operation.waitDialogRef != null && this.operation.waitDialogRef.get() != null )
        {
            this.operation.waitDialogRef.clear();
            this.operation.waitDialogRef = null;
        }

        this.operation.timestamp = System.currentTimeMillis();
        this.operation.waitDialogShown = false;
    }
}
