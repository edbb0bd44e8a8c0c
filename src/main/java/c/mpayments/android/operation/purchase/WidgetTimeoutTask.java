/*
 * A TimerTask that, when it fires, posts work to the main looper. That work shows the widget's
 * wait dialog only when the operation is not stopped and no dialog reference is held.
 */
package c.mpayments.android.operation.purchase;

import android.os.Handler;
import android.os.Looper;

import mpayments.android.dialog.MessageDialog;
import mpayments.android.util.Logger;

import java.lang.ref.WeakReference;
import java.util.TimerTask;

/**
 * Runs when the widget has taken too long: offers the wait dialog on the main thread, unless the
 * operation is stopped or the dialog is already up.
 */
class WidgetTimeoutTask extends TimerTask
{
    final ShowHtmlWidgetOperation operation;

    WidgetTimeoutTask( final ShowHtmlWidgetOperation operation )
    {
        this.operation = operation;
    }

    @Override
    public void run()
    {
        // TimerTask runs on the timer's thread, but the dialog must be created and shown on the
        // main thread, so the work is posted there.
        new Handler( Looper.getMainLooper() ).post( new Runnable()
        {
            @Override
            public void run()
            {
                // A null waitDialogRef serves as the "no dialog up" test. The wait, cancel and
                // back listeners set it back to null.
                if( operation.stopped == false && operation.waitDialogRef == null )
                {
                    Logger.debug( "Wait time (60000ms) exceeded.", "ShowHtmlWidgetOperation" );
                    operation.waitDialogRef = new WeakReference<MessageDialog>( operation.createWaitDialog() );
                    // The new dialog is held only weakly, so show() is called at once through the
                    // same reference.
                    operation.waitDialogRef.get().show();
                }
            }
        } );
    }
}
