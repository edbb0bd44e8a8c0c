/*
 * 'Close' on the HTML widget dismisses its dialog, stops the operation and, when a listener is
 * set, calls onCompleted.
 */
package c.mpayments.android.operation.purchase;

import android.view.View;

import mpayments.android.dialog.MessageDialog;
import mpayments.android.util.Logger;

/**
 * 'Close' on the widget: the user is done with the page, so the widget closes and reports
 * completed.
 */
class WebDialogButtonListener implements android.view.View.OnClickListener
{
    final ShowHtmlWidgetOperation operation;
    final MessageDialog dialog;

    WebDialogButtonListener( final ShowHtmlWidgetOperation operation, final MessageDialog dialog )
    {
        this.operation = operation;
        this.dialog = dialog;
    }

    @Override
    public void onClick( final View view )
    {
        Logger.debug( "User clicked 'Close' button.", "ShowHtmlWidgetOperation" );
        this.dialog.dismiss();
        // stop() runs before the listener call, so the operation is already stopped when the next
        // step begins.
        this.operation.stop();
        // With no listener set, closing the widget still stops it but reports nothing.
        if( this.operation.getListener() != null )
        {
            this.operation.getListener().onCompleted();
        }
    }
}
