/*
 * 'Wait' on the widget's wait dialog dismisses the dialog, drops waitDialogRef and calls
 * startTimer, while the widget keeps running.
 */
package c.mpayments.android.operation.purchase;

import android.view.View;

import mpayments.android.dialog.MessageDialog;
import mpayments.android.util.Logger;

/**
 * 'Wait' on the widget's wait dialog: the widget stays and the timer starts again.
 */
class WidgetWaitButtonListener implements android.view.View.OnClickListener
{
    final ShowHtmlWidgetOperation operation;
    final MessageDialog dialog;

    WidgetWaitButtonListener( final ShowHtmlWidgetOperation operation, final MessageDialog dialog )
    {
        this.operation = operation;
        this.dialog = dialog;
    }

    @Override
    public void onClick( final View view )
    {
        Logger.debug( "User clicked 'Wait' button.", "ShowHtmlWidgetOperation" );
        this.dialog.dismiss();

        // Setting the field to null lets WidgetTimeoutTask show a dialog again the next time it
        // fires.
        if( this.operation.waitDialogRef != null )
        {
            this.operation.waitDialogRef.clear();
            this.operation.waitDialogRef = null;
        }

        // Unlike 'Cancel', the operation is not stopped. This is the same startTimer call that
        // Back uses.
        this.operation.startTimer();
    }
}
