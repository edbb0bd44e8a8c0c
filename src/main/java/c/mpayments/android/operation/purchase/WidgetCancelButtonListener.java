/*
 * 'Cancel' on the widget's wait dialog dismisses the dialog, drops waitDialogRef, stops the
 * operation and, when a listener is set, calls onCanceled.
 */
package c.mpayments.android.operation.purchase;

import android.view.View;

import mpayments.android.dialog.MessageDialog;
import mpayments.android.util.Logger;

/**
 * 'Cancel' on the widget's wait dialog: the widget is closed and the cancel reported.
 */
class WidgetCancelButtonListener implements android.view.View.OnClickListener
{
    final ShowHtmlWidgetOperation operation;
    final MessageDialog dialog;

    WidgetCancelButtonListener( final ShowHtmlWidgetOperation operation, final MessageDialog dialog )
    {
        this.operation = operation;
        this.dialog = dialog;
    }

    @Override
    public void onClick( final View view )
    {
        Logger.debug( "User clicked 'Cancel' button.", "ShowHtmlWidgetOperation" );
        this.dialog.dismiss();

        // Only a non-null reference is cleared; the field then becomes null.
        if( this.operation.waitDialogRef != null )
        {
            this.operation.waitDialogRef.clear();
            this.operation.waitDialogRef = null;
        }

        // The listener hears of the cancel only after stop() has run, and only if a listener is
        // set.
        this.operation.stop();
        if( this.operation.getListener() != null )
        {
            this.operation.getListener().onCanceled();
        }
    }
}
