/*
 * Runs the subscribe request off the main thread and reports its outcome to the OperationContext
 * listener through a Handler. run() starts a SubscribeTask that polls the server and posts message
 * codes to SubscribeHandler, which calls the listener or shows a wait dialog. The task and handler
 * share startTime, waitDialogRef and the stopped flag with this class. The wait dialog's buttons
 * get listeners bound to this operation.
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

public class GetSubscriptionInstructionOperation
    extends BaseOperation
{
    /* private const fields */
    private static final String SUBSCRIBE_URL_HTTPS =
            "https://api.centili.com/1/api/android/subscribe";
    private static final String SUBSCRIBE_URL_HTTP =
            "http://api.centili.com/1/api/android/subscribe";
    /**
     * Read by SubscribeTask: at most 50 polls 2000 ms apart, which is about 100 s of sleep before
     * it fails. The wait dialog is requested once 10000 ms have passed.
     */
    static final int MAX_RETRY_COUNT = 50;
    static final int RETRY_DELAY_MS = 2000;
    static final long MAX_WAIT_TIME_MS = 10000;
    private static final String DEFAULT_LANGUAGE = "EN";
    private static final String PARAM_API_KEY = "apikey";
    private static final String PARAM_MCC = "mcc";
    private static final String PARAM_MNC = "mnc";
    private static final String PARAM_PACKAGE = "package";
    private static final String PARAM_LANGUAGE = "language";
    private static final String PARAM_UUID = "uuid";
    private static final String PARAM_CLIENT_ID = "clientid";
    
    long startTime;
    Thread thread = null;
    /**
     * Set only by stop(). SubscribeHandler checks it to drop the cancel message the interrupted
     * task posts, so onCanceled is reported once.
     */
    private boolean stopped = false;
    
    /**
     * Weak, so the operation does not keep the dialog alive. SubscribeTask requests a wait dialog
     * only while this is null, so pause() clearing it lets a later poll ask again.
     */
    WeakReference<MessageDialog> waitDialogRef = null;
    
    boolean waitDialogShown = false;
    
    Handler handler;

    public GetSubscriptionInstructionOperation(OperationContext listener,
            Transaction transaction)
    {
        super(listener, transaction);
        // A no-argument Handler binds to the current thread's Looper. The operation must therefore
        // be built on a thread that has one, and all listener callbacks run there.
        this.handler = new SubscribeHandler(this);
    }

    /**
     * Builds the wait-or-cancel dialog without showing it; callers keep it in waitDialogRef and
     * call show() themselves.
     */
    final MessageDialog createWaitDialog()
    {
        Logger.debug("Construction wait dialog.",
                "GetSubscriptionInstructionOperation");
        final MessageDialog msgDialog = new MessageDialog(getTransaction()
                .getContext());
        msgDialog.setLeftButton(
                ResourceLoader.getString(getTransaction().getContext(),
                        "wait"),
                new SubscribeWaitListener(this, msgDialog));
        msgDialog.setRightButton(
                ResourceLoader.getString(getTransaction().getContext(),
                        "cancel"),
                new SubscribeCancelListener(this, msgDialog));
        msgDialog.setTitle(ResourceLoader.getString(getTransaction().getContext(),
                "continue_waiting"));
        msgDialog.setMessage(ResourceLoader.getString(getTransaction().getContext(),
                "purchase_wait"));
        return msgDialog;
    }
    
    @Override
    public void stop()
    {
        Logger.debug("Stopping.", "GetSubscriptionInstructionOperation");
        // Acts only while the task thread is alive, so stopping a finished or unstarted operation
        // sends no callback.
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
        Logger.debug("Destroying.", "GetSubscriptionInstructionOperation");
        // pause() dismisses the wait dialog and drops its reference.
        pause();
    }

    @Override
    public void pause()
    {
        Logger.debug("Pausing.", "GetSubscriptionInstructionOperation");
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
    public void resume()
    {
    }

    @Override
    public void recreate()
    {
        if (waitDialogShown)
        {
            Logger.debug("Wait dialog was shown. Recreating...",
                    "GetSubscriptionInstructionOperation");
            MessageDialog waitDialog = createWaitDialog();
            // Stored before show() so the task sees a held dialog and requests no second one.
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
        thread = new Thread(new SubscribeTask(this));
        thread.start();
    }
}
