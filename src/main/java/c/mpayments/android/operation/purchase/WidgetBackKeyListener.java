/*
 * Back on the widget's wait dialog dismisses the dialog, drops the operation's waitDialogRef and
 * calls startTimer again, without stopping the widget.
 */
package c.mpayments.android.operation.purchase;

import android.content.DialogInterface;

import mpayments.android.util.Logger;

/**
 * 'Back' on the widget's wait dialog acts like 'Wait'.
 */
class WidgetBackKeyListener implements android.content.DialogInterface.OnCancelListener
{
    final ShowHtmlWidgetOperation operation;

    WidgetBackKeyListener( final ShowHtmlWidgetOperation operation )
    {
        this.operation = operation;
    }

    @Override
    public void onCancel( final DialogInterface dialog )
    {
        Logger.debug( "User clicked 'Back' button.", "ShowHtmlWidgetOperation" );
        dialog.dismiss();

        // The reference is dropped whenever it is non-null. Setting it to null is what lets
        // WidgetTimeoutTask show a new dialog later.
        if( this.operation.waitDialogRef != null )
        {
            this.operation.waitDialogRef.clear();
            this.operation.waitDialogRef = null;
        }

        this.operation.startTimer();
    }
}
