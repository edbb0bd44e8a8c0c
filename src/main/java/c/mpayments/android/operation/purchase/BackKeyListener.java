/*
 * Handles the Back key on the payment wait dialog. It dismisses the dialog, drops the operation's
 * weak reference to it and restarts the wait timestamp. PaymentInitializer therefore keeps
 * retrying and offers the dialog again only after another full waiting period.
 */
package c.mpayments.android.operation.purchase;

import android.content.DialogInterface;

import mpayments.android.util.Logger;

class BackKeyListener implements android.content.DialogInterface.OnCancelListener
{
    final PaymentInitializationOperation operation;

    BackKeyListener( final PaymentInitializationOperation operation )
    {
        this.operation = operation;
    }

    @Override
    public void onCancel( final DialogInterface dialog )
    {
        Logger.debug( "User clicked 'Back' button.", "PaymentInitializationOperation" );

        dialog.dismiss();

        if( this.operation.waitDialogRef != null && this.operation.waitDialogRef.get() != null )
        {
            this.operation.waitDialogRef.clear();
            this.operation.waitDialogRef = null;
        }

        this.operation.timestamp = System.currentTimeMillis();
        this.operation.waitDialogShown = false;
    }
}
