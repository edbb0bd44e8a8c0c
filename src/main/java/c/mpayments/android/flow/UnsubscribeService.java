/*
 * Runs an unsubscribe as a chain of operations, with one current at a time. start checks device
 * conditions, then either reports the first unmet one or shows progress and fetches subscription
 * intervals. Each callback class then sets the next operation through changeOperation and runs it.
 * The callbacks and operations share this object's session, activity reference, result code and
 * callbacks. The lifecycle hooks rebind the activity and pause, recreate or resume the current
 * operation.
 */
package c.mpayments.android.flow;

import android.app.Activity;
import android.content.DialogInterface;

import c.mpayments.android.PurchaseRequest;
import c.mpayments.android.SubscriptionManager;
import c.mpayments.android.UnsubscribeListener;
import c.mpayments.android.check.Check;
import c.mpayments.android.check.AirplaneModeCheck;
import c.mpayments.android.check.InternetCheck;
import c.mpayments.android.check.DeviceCheck;
import c.mpayments.android.check.SimCheck;
import c.mpayments.android.data.Transaction;
import c.mpayments.android.operation.BaseOperation;
import c.mpayments.android.operation.OperationContext;
import c.mpayments.android.operation.PurchaseFlow;
import c.mpayments.android.operation2.ShowFailedPaymentConditionOperation;
import c.mpayments.android.operation3.GetSubscriptionIntervalsOperation;
import mpayments.android.util.Logger;
import mpayments.android.util.ResourceLoader;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class UnsubscribeService implements PaymentService {

    private static final String logTag = "CentiliUnsubscribeService";
    /**
     * Replaced on setActivity and on configuration change. The callbacks read it to load string
     * resources.
     */
    WeakReference<Activity> activityRef = null;

    /**
     * Created anew by each start, so onConfigurationChanged needs start to have run first.
     */
    Transaction paymentSession;

    /**
     * Checked in insertion order; the first unmet check decides the result code.
     */
    private List<Check> conditions = new ArrayList<Check>();

    private BaseOperation currentOperation;

    WeakReference<UnsubscribeListener> unsubscribeListenerRef = null;
    /**
     * Starts as REASON_UNKNOWN. start sets it for an unmet condition, and the SMS and result
     * callbacks set it on failure.
     */
    int resultCode = SubscriptionManager.REASON_UNKNOWN;

    /**
     * Condition failures and later failures use two separate UnsubscribeFailedCallback instances.
     */
    private OperationContext conditionCallback = new UnsubscribeFailedCallback(this);

    private OperationContext intervalsCallback = new GetIntervalsCallback(this);

    OperationContext instructionsCallback = new GetInstructionsCallback(this);

    OperationContext smsCallback = new SmsSendingCallback(this);

    PurchaseFlow unsubscribeResultCallback = new UnsubscribeResultCallback(this);

    OperationContext failureCallback = new UnsubscribeFailedCallback(this);

    OperationContext cancelCallback = new UnsubscribeCanceledCallback(this);

    private DialogInterface.OnCancelListener cancelListener = new CancelDialogListener(this);

    public UnsubscribeService(Activity activity) {
        activityRef = new WeakReference<Activity>(activity);
        // Payment conditions checked before unsubscribing.
        conditions.add(new AirplaneModeCheck(activity));
        // The order decides which failure is reported. For example, with airplane mode on and no
        // SIM, AirplaneModeCheck comes first, so IS_IN_AIRPLANE_MODE is the code.
        conditions.add(new SimCheck(activity));
        conditions.add(new InternetCheck(activity));
        conditions.add(new DeviceCheck(activity));
    }

    private void setCurrentOperation(BaseOperation operation) {
        currentOperation = operation;
    }

    // Lets the callback classes replace the current operation.
    static void changeOperation(UnsubscribeService service, BaseOperation operation) {
        service.setCurrentOperation(operation);
    }

    /**
     * CancelDialogListener and SmsSendingCallback read this to stop the running step. It is null
     * before start.
     */
    final BaseOperation getCurrentOperation() {
        return currentOperation;
    }

    /**
     * Returns the first check whose isMet() is false, or null when every check passes.
     */
    private Check findUnmetCondition() {
        for (Iterator<Check> i = conditions.iterator(); i.hasNext();) {
            Check current = i.next();
            if(!current.isMet()) {
                Logger.debug(
                        "Payment condition not met: " + current.getDescription()
                );
                return current;
            }
        }
        return null;
    }

    @Override
    public long start(PurchaseRequest request) {

        // The session is created even when a condition fails, because the condition message
        // operation needs it.
        Check failedCondition = findUnmetCondition();
        paymentSession = new Transaction(request, activityRef.get());

        if(failedCondition != null) {

            // Each of the four check types sets its own code.
            if (failedCondition instanceof AirplaneModeCheck)
                resultCode = SubscriptionManager.IS_IN_AIRPLANE_MODE;
            else if (failedCondition instanceof SimCheck)
                resultCode = SubscriptionManager.SIM_CARD_NOT_PRESENT;
            else if (failedCondition instanceof InternetCheck)
                resultCode = SubscriptionManager.INTERNET_NOT_AVAILABLE;
            else if (failedCondition instanceof DeviceCheck)
                resultCode = SubscriptionManager.MCC_AND_MNC_NOT_AVAILABLE;

            ShowFailedPaymentConditionOperation op =
                    new ShowFailedPaymentConditionOperation(
                            failedCondition,
                            conditionCallback,
                            paymentSession
                    );
            setCurrentOperation(op);
            op.run();

            // Returns 1 when a condition failed, and 0 when the unsubscribe chain has started.
            return 1;
        }

        startUnsubscribe();
        return 0;
    }

    @Override
    public void cleanup() {
        Logger.debugWithTag("Cleanup", "CentiliSubscriptionService");

        // Only the progress dialog is dismissed; the current operation is left as it is.
        if (paymentSession != null)
            paymentSession.dismissProgressDialog();
    }

    @Override
    public void setActivity(Activity activity) {
        activityRef = new WeakReference<Activity>(activity);
    }

    public void setUnsubscribeListener(UnsubscribeListener unsubscribeListener) {
        unsubscribeListenerRef = new WeakReference<UnsubscribeListener>(unsubscribeListener);
    }

    private void startUnsubscribe() {

        String progressText = ResourceLoader.getString(activityRef.get(), "processing_please_wait") + "\n" + ResourceLoader.getString(activityRef.get(), "processing_unsubscribing");
        // The cancel listener is attached before show, so the back key can stop the intervals
        // fetch through CancelDialogListener.
        paymentSession.getProgressDialog().setOnCancelListener(cancelListener);
        paymentSession.setProgressMessage(progressText);
        paymentSession.setProgressShown(true);
        paymentSession.getProgressDialog().show();

        // The results of this fetch go to GetIntervalsCallback.
        BaseOperation op = new GetSubscriptionIntervalsOperation(
                false,
                intervalsCallback,
                paymentSession
        );
        setCurrentOperation(op);
        op.run();
    }

    @Override
    public void onConfigurationChanged(Activity activity) {

        Logger.debug("Centili unsubscribe service notified of configuration CHANGE.");
        activityRef = new WeakReference<Activity>(activity);
        // The session takes the new activity as its context. The dialog is shown again only if it
        // was showing before, with the cancel listener attached again.
        paymentSession.setContext(activity);
        if (paymentSession.isProgressShown()) {
            paymentSession.getProgressDialog().setOnCancelListener(cancelListener);
            paymentSession.getProgressDialog().show();
        }

        if (currentOperation != null) {
            Logger.debug("Resuming current operation...");
            // By this point the session and activity reference already point at the new activity.
            currentOperation.recreate();
        }
    }

    @Override
    public void onPause(Activity activity) {

        if (currentOperation != null) {
            Logger.debug("Pausing current operation...");
            // Pausing dismisses the dialog and destroys the current operation, but keeps the
            // reference, so onResume and onConfigurationChanged can still reach it.
            paymentSession.dismissProgressDialog();
            currentOperation.destroy();
        }
    }

    @Override
    public void onStop(Activity activity) {

        // For the UnsubscribeService, this method is empty.
    }

    @Override
    public void onResume(Activity activity) {

        Logger.debug("CentiliUnsubscribeService.notifyOnResume() called.");

        if (currentOperation != null) {
            Logger.debug("Resuming current operation...");
            currentOperation.resume();
        }
    }
}
