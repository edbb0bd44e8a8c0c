/*
 * Holds the state for the unsubscribe request, which run() hands to a
 * GetUnsubscribeInstructionRunnable on its own thread. Results are routed through an
 * UnsubscribeHandler built here. createWaitDialog builds a wait dialog with wait and cancel
 * buttons, and the dialog is tracked through a weak reference. stop() interrupts the thread and
 * reports cancellation at once. destroy() dismisses the dialog, and recreate() rebuilds it when
 * waitDialogShown is set.
 */
package c.mpayments.android.operation3;

import android.os.Handler;

import c.mpayments.android.data.Transaction;
import mpayments.android.dialog.MessageDialog;
import c.mpayments.android.operation.BaseOperation;
import c.mpayments.android.operation.OperationContext;
import mpayments.android.util.Logger;
import mpayments.android.util.ResourceLoader;

import java.lang.ref.WeakReference;

public class GetUnsubscribeInstructionOperation
    extends BaseOperation
{

    /* private const static fields */
    private static final String UNSUBSCRIBE_URL_HTTPS =
            "https://api.centili.com/1/api/android/unsubscribe";
    private static final String UNSUBSCRIBE_URL_HTTP =
            "http://api.centili.com/1/api/android/unsubscribe";
    /**
     * Package-visible, like the fields below, so other classes in this package can read them
     * without accessors.
     */
    static final int MAX_RETRY_COUNT = 50;
    static final int RETRY_DELAY_MS = 2000;
    static final long MAX_WAIT_TIME_MS = 10000;
    private static final String DEFAULT_LANGUAGE = "EN";
    private static final String PARAM_API_KEY = "apikey";
    private static final String PARAM_MCC = "mcc";
    private static final String PARAM_MNC = "mnc";
    private static final String PARAM_UUID = "uuid";
    private static final String PARAM_LANGUAGE = "language";
    private static final String PARAM_CLIENT_ID = "clientid";
    private static final String PARAM_PACKAGE = "package";

    /* package-local fields */
    Handler handler;
    long startTime;
    Thread thread = null;
    /**
     * Set only by stop(), just before onCanceled, and exposed to other classes through
     * isStopped().
     */
    private boolean stopped = false;
    /**
     * Weak, so the operation does not keep the dialog alive; null means no dialog is held.
     */
    WeakReference<MessageDialog> waitDialogRef = null;
    boolean waitDialogShown = false;
    
    public GetUnsubscribeInstructionOperation(OperationContext listener,
            Transaction transaction)
    {
        super(listener, transaction);
        // A no-argument Handler binds to the current thread's Looper, so the operation must be
        // built on a thread that has one.
        handler = new UnsubscribeHandler(this);
    }
    
    /**
     * Returns the dialog unshown; callers store it in waitDialogRef and show it.
     */
    final MessageDialog createWaitDialog()
    {
        Logger.debug("Construction wait dialog.",
                "GetUnsubscribeInstructionOperation");
        final MessageDialog msgDialog = new MessageDialog(getTransaction()
                .getContext());
        msgDialog.setLeftButton(
                ResourceLoader.getString(getTransaction().getContext(),
                        "wait"),
                new UnsubscribeWaitListener(this, msgDialog));
        msgDialog.setRightButton(
                ResourceLoader.getString(getTransaction().getContext(),
                        "cancel"),
                new UnsubscribeCancelListener(this, msgDialog));
        msgDialog.setTitle(ResourceLoader.getString(getTransaction().getContext(),
                "continue_waiting"));
        msgDialog.setMessage(ResourceLoader.getString(getTransaction().getContext(),
                "purchase_wait"));
        return msgDialog;
    }

    @Override
    public void stop()
    {
        Logger.debug("Stopping.", "GetUnsubscribeInstructionOperation");
        // Acts only while the thread is alive, so no cancel callback is sent for a finished or
        // unstarted run.
        if (thread != null && thread.isAlive())
        {
            thread.interrupt();
            stopped = true;
            getListener().onCanceled();
        }
    }

    @Override
    public void destroy()
    {
        Logger.debug("Destroying.", "GetUnsubscribeInstructionOperation");
        // The referent may already be collected. Wherever a reference existed, it ends cleared and
        // null, so recreate() starts from nothing.
        if (waitDialogRef != null && waitDialogRef.get() != null)
        {
            Logger.debug("Wait dialog is shown. Dismissing it...");
            if (waitDialogRef.get().isShowing())
            {
                waitDialogRef.get().dismiss();
            }
            waitDialogRef.clear();
            waitDialogRef = null;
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
        Logger.debug("Recreating.", "GetUnsubscribeInstructionOperation");
        if (waitDialogShown)
        {
            Logger.debug("Wait dialog was shown. Recreating...",
                    "GetUnsubscribeInstructionOperation");
            MessageDialog waitDialog = createWaitDialog();
            // Stored before show() so the dialog is tracked as soon as it is visible.
            waitDialogRef = new WeakReference<MessageDialog>(waitDialog);
            waitDialog.show();
        }
    }

    public boolean isStopped()
    {
        return stopped;
    }

    @Override
    public void run()
    {
        // Each call makes a new thread, replacing the one stop() checks.
        thread = new Thread(new GetUnsubscribeInstructionRunnable(this));
        thread.start();
    }
}
