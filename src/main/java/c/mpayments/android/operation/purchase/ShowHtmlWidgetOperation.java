/*
 * Shows a payment page from the server in a WebView placed inside a MessageDialog, and keeps that
 * WebView across stop and recreate so the page survives. run builds the dialog without showing it;
 * OperationWebViewClient shows it when a page finishes, unless the hidden flag is set. stop and
 * destroy dismiss the dialog, save the WebView state into a Bundle and detach the view. recreate
 * builds a new dialog around the same WebView, shows it and restores the saved state.
 */
package c.mpayments.android.operation.purchase;

import android.os.Bundle;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;

import c.mpayments.android.data.Transaction;
import c.mpayments.android.operation.BaseOperation;
import c.mpayments.android.operation.OperationContext;
import mpayments.android.dialog.MessageDialog;
import mpayments.android.util.Logger;
import mpayments.android.util.ResourceLoader;

import java.lang.ref.WeakReference;
import java.util.Timer;

public class ShowHtmlWidgetOperation extends BaseOperation
{
    private static final String TAG = "ShowHtmlWidgetOperation";

    /**
     * Delay before WidgetTimeoutTask runs, in milliseconds: 60000 ms is one minute.
     */
    private static final long TIMEOUT_MS = 60000L;

    private FrameLayout container;

    WebView webView = null;
    private Bundle savedState = null;

    /**
     * Set by stop or destroy and cleared by recreate. While true, the WebViewClient ignores
     * finished pages, errors and navigation actions.
     */
    boolean stopped = false;

    private Timer timer = null;

    boolean pending = false;
    WeakReference<MessageDialog> waitDialogRef = null;

    /**
     * Whether the dialog stays invisible after a page load. It is set from the hide action in the
     * start URL or by a later navigation.
     */
    boolean hidden = false;

    private static final String ACTION_SHOW_PARAM = "_centili_action=show";
    private static final String ACTION_HIDE_PARAM = "_centili_action=hide";
    private static final String ACTION_BROWSER_PARAM = "_centili_action=browser";

    /**
     * Weak reference to the current widget dialog. It is replaced on each run or recreate, and
     * cleared when stop or destroy dismisses a showing dialog.
     */
    WeakReference<MessageDialog> dialogRef;

    public ShowHtmlWidgetOperation( final OperationContext listener,
            final Transaction transaction )
    {
        super( listener, transaction );
    }

    final void startTimer()
    {
        // The Timer runs its task on a daemon thread. Each call creates a new Timer, and the field
        // keeps only the latest one.
        this.timer = new Timer( true );

        final WidgetTimeoutTask task = new WidgetTimeoutTask( this );
        this.timer.schedule( task, TIMEOUT_MS );
    }

    private MessageDialog createWebDialog()
    {
        // A fresh container is made on every call because stop and destroy detach the WebView from
        // the old one. Android throws when adding a view that still has a parent, so recreate must
        // follow a stop or destroy.
        this.container = new FrameLayout( getTransaction().getContext() );

        // The WebView is created and loaded only on the first call. Later calls reuse it, and the
        // state restored in recreate brings its page back.
        if( this.webView == null )
        {
            this.webView = new WebView( getTransaction().getContext() );
            this.webView.setLayoutParams( new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT ) );

            this.webView.getSettings().setSupportZoom( true );
            this.webView.getSettings().setBuiltInZoomControls( true );
            this.webView.setScrollBarStyle( WebView.SCROLLBARS_OUTSIDE_OVERLAY );

            this.webView.getSettings().setLoadsImagesAutomatically( true );

            this.webView.getSettings().setJavaScriptCanOpenWindowsAutomatically( true );

            // The client is attached before loadUrl, so the first page's finish already decides
            // whether the dialog shows.
            this.webView.setWebViewClient( new OperationWebViewClient( this ) );

            this.webView.getSettings().setJavaScriptEnabled( true );

            String url = getTransaction().getPaymentResponse().getUrl();
            // The hide action is stripped before the first load and sets hidden. For example,
            // "p?a=1&" + ACTION_HIDE_PARAM becomes "p?a=1", and "p?" + ACTION_HIDE_PARAM becomes
            // "p".
            if( url.contains( "&" + ACTION_HIDE_PARAM ) == true )
            {
                url = url.replace( "&" + ACTION_HIDE_PARAM, "" );
                this.hidden = true;
            }
            else if( url.contains( "?" + ACTION_HIDE_PARAM ) == true )
            {
                /* Start the page in the 'hidden' state */
                if( url.contains( "?" + ACTION_HIDE_PARAM + "&" ) == true )
                {
                    /*
                     * This is the case when we have '?' parameter and after
                     * '_centili_action=hide' param there are other parameters after the 'hide'
                     * one. That is, 'hide' is not the last parameter.
                     */
                    url = url.replace( ACTION_HIDE_PARAM, "&" );
                }
                else
                {
                    /* This is the case when 'hide' is the last parameter */
                    url = url.replace( "?" + ACTION_HIDE_PARAM, "" );
                }
                this.hidden = true;
            }
            this.webView.loadUrl( url );
        }
        this.container.addView( this.webView );

        final MessageDialog dialog = new MessageDialog( getTransaction().getContext() );
        dialog.setCustomContent( this.container );
        dialog.setRightButton( ResourceLoader.getString( getTransaction().getContext(), "close" ),
                new WebDialogButtonListener( this, dialog ) );

        // Cancelling the dialog, such as with Back, goes to WebDialogCancelListener; the close
        // button goes to WebDialogButtonListener.
        dialog.setOnCancelListener( new WebDialogCancelListener( this ) );

        return dialog;
    }

    /**
     * Builds the 'continue waiting' prompt and wires its Wait, Cancel and Back actions to the
     * widget listener classes. It neither shows the dialog nor stores it in waitDialogRef.
     */
    final MessageDialog createWaitDialog()
    {
        Logger.debug( "Construction wait dialog.", "ShowHtmlWidgetOperation" );

        final MessageDialog dialog = new MessageDialog( getTransaction().getContext() );

        dialog.setLeftButton( ResourceLoader.getString( getTransaction()
                .getContext(), "wait" ), new WidgetWaitButtonListener( this, dialog ) );
        dialog.setRightButton( ResourceLoader.getString( getTransaction()
                .getContext(), "cancel" ), new WidgetCancelButtonListener( this, dialog ) );

        dialog.setOnCancelListener( new WidgetBackKeyListener( this ) );

        dialog.setTitle( ResourceLoader.getString( getTransaction()
                .getContext(), "continue_waiting" ) );
        dialog.setMessage( ResourceLoader.getString( getTransaction()
                .getContext(), "purchase_wait" ) );

        return dialog;
    }

    @Override
    public void stop()
    {
        Logger.debug( "Stopping.", "ShowHtmlWidgetOperation" );

        // Repeated calls only log. The dialog is dismissed only if it is still showing; otherwise
        // its reference is kept.
        if( this.stopped == false )
        {
            if( this.dialogRef != null && this.dialogRef.get() != null
                    && this.dialogRef.get().isShowing() == true )
            {
                this.dialogRef.get().dismiss();
                this.dialogRef.clear();
                this.dialogRef = null;
            }

            if( this.webView != null )
            {
                // A new Bundle replaces any earlier saved state, so recreate restores the state
                // from the most recent stop or destroy.
                this.savedState = new Bundle();
                this.webView.saveState( this.savedState );

                this.container.removeView( this.webView );
            }

            this.stopped = true;
        }
        else
        {
            Logger.debug( "Already stoped.", "ShowHtmlWidgetOperation" );
        }
    }

    @Override
    public void pause()
    {
    }

    @Override
    public void resume()
    {
    }

    /**
     * Same steps as stop and the same stopped flag, so after either one has run, the other only
     * logs.
     */
    @Override
    public void destroy()
    {
        Logger.debug( "Destroying.", "ShowHtmlWidgetOperation" );

        if( this.stopped == false )
        {
            if( this.dialogRef != null && this.dialogRef.get() != null
                    && this.dialogRef.get().isShowing() == true )
            {
                this.dialogRef.get().dismiss();
                this.dialogRef.clear();
                this.dialogRef = null;
            }

            if( this.webView != null )
            {
                this.savedState = new Bundle();
                this.webView.saveState( this.savedState );

                this.container.removeView( this.webView );
            }

            this.stopped = true;
        }
        else
        {
            Logger.debug( "Already destroyed.", "ShowHtmlWidgetOperation" );
        }
    }

    @Override
    public void recreate()
    {
        Logger.debug( "Recreating.", "ShowHtmlWidgetOperation" );

        /* the next stop must dismiss and detach again */
        this.stopped = false;
        // Unlike run, this shows the dialog at once, whatever the hidden flag says.
        this.dialogRef = new WeakReference<MessageDialog>( createWebDialog() );
        this.dialogRef.get().show();

        // savedState is null when no stop or destroy has saved a WebView; then the page loaded by
        // createWebDialog is kept.
        if( this.savedState != null )
        {
            Logger.debug( "Loading previous state..." );
            this.webView.restoreState( this.savedState );
        }
    }

    @Override
    public void run()
    {
        Logger.debug( "Opertaion is running ...", "ShowHtmlWidgetOperation" );

        // Only builds the dialog; showing it waits for OperationWebViewClient.onPageFinished.
        this.dialogRef = new WeakReference<MessageDialog>( createWebDialog() );
    }
}
