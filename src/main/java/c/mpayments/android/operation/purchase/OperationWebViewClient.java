/*
 * Drives the HTML widget's WebView for ShowHtmlWidgetOperation. It reveals the widget dialog when
 * a page finishes, reports load errors to the operation's listener, and intercepts every
 * navigation to act on an action query parameter in the URL. That parameter either hands the URL
 * to another app through ACTION_VIEW, or sets the operation's hidden flag before the stripped URL
 * is reloaded in the same view. All callbacks do nothing once the operation's stopped flag is set.
 */
package c.mpayments.android.operation.purchase;

import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import mpayments.android.util.Logger;

class OperationWebViewClient extends WebViewClient
{
    final ShowHtmlWidgetOperation operation;

    OperationWebViewClient( final ShowHtmlWidgetOperation operation )
    {
        super();
        this.operation = operation;
    }

    @Override
    public void onPageFinished( final WebView view, final String url )
    {
        if( this.operation.stopped == false )
        {
            Logger.debug( "Web page loading FINISHED",
                    "ShowHtmlWidgetOperation" );

            // hidden persists across pages: once set, later pages stay invisible until a URL
            // carries the show action. A hide action never dismisses a dialog that is already
            // showing.
            if( this.operation.hidden == true )
            {
                Logger.debug( "Hide web page: \"" + url + "\"",
                        "ShowHtmlWidgetOperation" );
            }
            else
            {
                this.operation.dialogRef.get().show();
            }
        }
    }

    @Override
    public void onReceivedError( final WebView view, final int errorCode,
            final String description, final String failingUrl )
    {
        if( this.operation.stopped == false )
        {
            Logger.debug( "Receive an error code: " + errorCode + " - " + description,
                    "ShowHtmlWidgetOperation" );

            // The failure is only reported; the dialog and the WebView are left as they are.
            if( this.operation.getListener() != null )
            {
                this.operation.getListener().onFailed();
            }
        }
    }

    @Override
    public boolean shouldOverrideUrlLoading( final WebView view, String url )
    {
        if( this.operation.stopped == false )
        {
            Logger.debug( "URL: " + url, "ShowHtmlWidgetOperation" );

            Intent intent;

            // Example: "p?a=1&" followed by the browser action becomes "p?a=1", which the external
            // app opens while the widget stays on its current page.
            if( url.contains( "&_centili_action=browser" ) == true )
            {
                final String browserUrl = url.replace( "&_centili_action=browser", "" );
                intent = new Intent( Intent.ACTION_VIEW, Uri.parse( browserUrl ) );
            }
            else if( url.contains( "?_centili_action=browser" ) == true )
            {
                final String browserUrl = url.contains( "?_centili_action=browser&" ) == true
                        ? url.replace( "_centili_action=browser", "&" )
                        : url.replace( "?_centili_action=browser", "" );
                intent = new Intent( Intent.ACTION_VIEW, Uri.parse( browserUrl ) );
            }
            else
            {
                // Hide and show markers are stripped before reloading; for example, "p?" followed
                // by the hide action becomes "p" and hidden turns true. hidden is set before
                // loadUrl, so onPageFinished for the new page already sees it.
                if( url.contains( "?_centili_action=hide" ) == true )
                {
                    if( url.contains( "?_centili_action=hide&" ) == true )
                    {
                        url = url.replace( "_centili_action=hide", "&" );
                    }
                    else
                    {
                        url = url.replace( "?_centili_action=hide", "" );
                    }
                    this.operation.hidden = true;
                }
                else if( url.contains( "?_centili_action=show" ) == true )
                {
                    if( url.contains( "?_centili_action=show&" ) == true )
                    {
                        url = url.replace( "_centili_action=show", "&" );
                    }
                    else
                    {
                        url = url.replace( "?_centili_action=show", "" );
                    }
                    this.operation.hidden = false;
                }

                // Returning true after this loadUrl means the WebView does not load the marked URL
                // itself, only the stripped one.
                view.loadUrl( url );
                return true;
            }
            this.operation.getTransaction().getContext().startActivity( intent );
            return true;
        }
        else
        {
            // Once stopped, false lets the WebView follow the link itself with no action handling.
            return false;
        }
    }
}
