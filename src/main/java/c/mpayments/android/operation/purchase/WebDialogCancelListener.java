/*
 * Back on the HTML widget stops the operation and, when a listener is set, calls onCanceled.
 */
package c.mpayments.android.operation.purchase;

import android.content.DialogInterface;

import mpayments.android.util.Logger;

/**
 * 'Back' on the widget: the widget closes and the cancel is reported.
 */
class WebDialogCancelListener implements android.content.DialogInterface.OnCancelListener
{
    final ShowHtmlWidgetOperation operation;

    WebDialogCancelListener( final ShowHtmlWidgetOperation operation )
    {
        this.operation = operation;
    }

    @Override
    public void onCancel( final DialogInterface dialog )
    {
        Logger.debug( "User canceled the widget by clicking 'Back' button.", "ShowHtmlWidgetOperation" );
        // Nothing is dismissed here, because Android's Dialog.cancel already dismisses the dialog
        // before this callback runs.
        this.operation.stop();
        if( this.operation.getListener() != null )
        {
            this.operation.getListener().onCanceled();
        }
    }
}
