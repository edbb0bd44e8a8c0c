/*
 * Fetches the subscription intervals for the request's API key on a background thread, optionally
 * with an indeterminate progress dialog on screen. run() starts a SubscriptionIntervalsTask, which
 * stores the parsed result in the transaction and posts a message code to
 * SubscriptionIntervalsHandler. The handler dismisses the dialog held in dialogRef and calls the
 * OperationContext listener. showDialog decides whether a dialog is created at all, so every
 * dialog access checks dialogRef for null. stop() also interrupts the task thread, while destroy()
 * only dismisses the dialog.
 */
package c.mpayments.android.operation3;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.graphics.Typeface;
import android.os.Handler;
import android.widget.TextView;

import c.mpayments.android.data.Transaction;
import c.mpayments.android.operation.BaseOperation;
import c.mpayments.android.operation.OperationContext;
import mpayments.android.util.ArabicTextUtils;
import mpayments.android.util.Logger;
import mpayments.android.util.ResourceLoader;
import mpayments.android.util.TypefaceCache;

import java.lang.ref.WeakReference;

public class GetSubscriptionIntervalsOperation extends BaseOperation
{

    /* private const static fields */
    static final int MAX_RETRY_COUNT = 5;
    static final int RETRY_DELAY_MS = 5000; // 5 sec
    private static final String SUBSCRIPTION_URL_HTTPS = "https://api.centili.com/1/api/android/subscription/";
    private static final String SUBSCRIPTION_URL_HTTP = "http://api.centili.com/1/api/android/subscription/";

    /* private const static fields */
    private static final String PARAM_MCC = "mcc";
    private static final String PARAM_MNC = "mnc";

    /* private fields */
    private Thread thread = null;

    /* private fields */
    private boolean showDialog = true;

    /* package-local fields */
    Handler handler;
    /**
     * Stays null when showDialog is false; the handler reads it to dismiss the dialog.
     */
    WeakReference<Dialog> dialogRef;

    public GetSubscriptionIntervalsOperation(OperationContext listener,
            Transaction transaction)
    {
        super(listener, transaction);
        handler = new SubscriptionIntervalsHandler(this);
        
        // ProgressDialog.show both creates and displays the dialog, so it is on screen from
        // construction, before run() is called.
        dialogRef = new WeakReference<Dialog>(createProgressDialog());
    }
    
    public GetSubscriptionIntervalsOperation(boolean showDialog,
            OperationContext listener, Transaction transaction)
    {
        super(listener, transaction);
        handler = new SubscriptionIntervalsHandler(this);
        this.showDialog = showDialog;
        // Without a dialog, dialogRef stays null and every later access is guarded by a null
        // check.
        if(showDialog)
            dialogRef = new WeakReference<Dialog>(createProgressDialog());
    }

    private Dialog createProgressDialog()
    {
        Dialog progDialog = null;
        // Handle right-to-left languages for loader dialog
        if ("true".equalsIgnoreCase(ResourceLoader.getString(getTransaction()
                .getContext(), "right_to_left")))
        {
            // The last two arguments make the spinner indeterminate and the dialog not cancelable,
            // so the back key does not dismiss it.
            progDialog = ProgressDialog
                    .show(transaction.getContext(),
                            "",
                            ArabicTextUtils
                                    .reshape(ResourceLoader
                                            .getString(
                                                    getTransaction().getContext(),
                                                    "processing_please_wait")),
                            true, false);
            // Touches outside the dialog also leave it open.
            progDialog.setCanceledOnTouchOutside(false);
            progDialog.setOnCancelListener(new IntervalsDialogCancelListener(this));
            Typeface typeFace = TypefaceCache.getTypeface(
                    getTransaction().getContext(), "DroidSansArabic.ttf");
            // Registers the typeface with ArabicTextUtils; the dialog's message view is then given
            // the same typeface directly.
            ArabicTextUtils.setTypeface(typeFace);
            ((TextView) progDialog.findViewById(android.R.id.message))
                    .setTypeface(typeFace);
        }
        else
        {
            progDialog = ProgressDialog.show(transaction.getContext(), "",
                    ResourceLoader.getString(getTransaction().getContext(),
                            "processing_please_wait"), true,
                    false);
            progDialog.setCanceledOnTouchOutside(false);
            progDialog.setOnCancelListener(new IntervalsDialogCancelListener(this));
        }
        return progDialog;
    }
    
    @Override
    public void stop()
    {
        Logger.debug("Stopping.", "GetSubscriptionIntervalsOperation");
        if (dialogRef != null && dialogRef.get() != null
                && dialogRef.get().isShowing())
        {
            dialogRef.get().dismiss();
            dialogRef.clear();
            dialogRef = null;
        }
        // Interrupting wakes the task from its retry sleep, and the task then posts the cancel
        // message.
        if (thread != null && thread.isAlive())
            thread.interrupt();
    }
    
    @Override
    public void destroy()
    {
        Logger.debug("Destroying.", "GetSubscriptionIntervalsOperation");
        // Dismisses only; a running task keeps polling and still posts its result.
        if (dialogRef != null && dialogRef.get() != null
                && dialogRef.get().isShowing())
        {
            dialogRef.get().dismiss();
            dialogRef.clear();
            dialogRef = null;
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

    @Override
    public void recreate()
    {
        Logger.debug("Recreating.", "GetSubscriptionIntervalsOperation");
        if(showDialog) {
            // A fresh dialog replaces the old one, and createProgressDialog has already shown it.
            dialogRef = new WeakReference<Dialog>(createProgressDialog());
            dialogRef.get().show();
        }
    }

    @Override
    public void run()
    {
        thread = new Thread(new SubscriptionIntervalsTask(this));
        // The dialog is shown before the thread starts, so the handler's dismiss cannot be
        // processed before it.
        if(showDialog)
            dialogRef.get().show();
        thread.start();
    }
}
