/*
 * Runs a subscription purchase on an activity and tracks the work in progress. start() checks
 * device conditions, then shows the failed condition, offers the pending-transaction dialog, or
 * fetches subscription intervals. The callback objects built in the fields receive each
 * operation's result and call back into this service for the next step. Two slots hold running
 * work: currentOperation, reached by every lifecycle hook, and additionalOperation, reached only
 * by onStop, onResume and the cancel listener. Ids awaiting server confirmation are kept in shared
 * preferences as one semicolon-joined string that is appended, read oldest-first and pruned.
 */
package c.mpayments.android.flow;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.text.TextUtils;

import c.mpayments.android.PurchaseListener;
import c.mpayments.android.PurchaseRequest;
import c.mpayments.android.PurchaseResponse;
import c.mpayments.android.SubscriptionManager;
import c.mpayments.android.check.Check;
import c.mpayments.android.check.AirplaneModeCheck;
import c.mpayments.android.check.InternetCheck;
import c.mpayments.android.check.DeviceCheck;
import c.mpayments.android.check.SimCheck;
import c.mpayments.android.data.Transaction;
import c.mpayments.android.data.model.SmsMessageInfo;
import c.mpayments.android.operation.BaseOperation;
import c.mpayments.android.operation.OperationContext;
import c.mpayments.android.operation.PurchaseFlow;
import c.mpayments.android.operation2.CheckTransactionStatusOperation;
import c.mpayments.android.operation2.ShowFailedPaymentConditionOperation;
import c.mpayments.android.operation.purchase.ShowPendingTransactionDialogOperation;
import c.mpayments.android.operation3.GetSubscriptionIntervalsOperation;
import mpayments.android.util.Constants;
import mpayments.android.util.Logger;
import mpayments.android.util.ResourceLoader;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * <p>
 * Provides access to subscription services.
 * </p>
 */
public class SubscriptionService implements PaymentService {

    private static final String TAG = "CentiliSubscriptionService";

    /**
     * The preferences file and key are shared by every pending-id method here, including the
     * static hasStoredTransactions, which can run with no instance.
     */
    private static final String PREFS_NAME = "c.mpayments.android";

    private static final String SUBSCRIPTION_IDS_KEY = "centili.subscription.ids";

    // subscription interval of the chosen product, in days
    int interval;


    /**
     * Held weakly; getListener reads through it and returns null once the listener has been
     * collected.
     */
    WeakReference<PurchaseListener> listenerRef = null;

    /**
     * Checked in insertion order by findUnmetCondition, and only the first failing check is
     * reported.
     */
    private List<Check> paymentConditions = new ArrayList<Check>();

    /**
     * Replaced by start() for each request and by checkPreviousPurchase with a null request. Every
     * callback reads and writes this same object.
     */
    Transaction purchaseData = null;

    /**
     * The slot reached by pause, stop, resume and recreate; operations register here before they
     * run.
     */
    private BaseOperation currentOperation = null;

    /**
     * Set only through setOperation(..., true), which SmsFlowCallback uses for the SMS send that
     * runs alongside the status check.
     */
    private BaseOperation additionalOperation = null;

    /**
     * Condition failures use the same callback class as subscribeFailedCallback, as a separate
     * instance.
     */
    private OperationContext conditionCallback = new SubscribeFailedCallback(
            this);

    private OperationContext pendingCallback = new CheckStatusCallback(
            this);

    private OperationContext intervalsCallback = new SubscriptionIntervalsCallback(this);

    OperationContext intervalChoiceCallback = new IntervalChoiceCallback(this);

    /**
     * Operation state callbacks.
     */
    OperationContext smsFlowCallback = new SmsFlowCallback(this);

    OperationContext smsSendCallback = new SmsSendCallback(this);

    /**
     * Receives the status-check result for both a new subscription and a pending one checked by
     * checkPreviousPurchase.
     */
    PurchaseFlow statusCallback = new PurchaseOperationListener(
            this);

    OperationContext subscribeFailedCallback = new SubscribeFailedCallback(this);

    OperationContext subscribeCanceledCallback = new SubscribeCanceledCallback(this);

    /**
     * Called when the user cancels the progress dialog.
     */
    DialogInterface.OnCancelListener cancelListener = new ServiceCancelListener(this);

    WeakReference<Activity> activityRef = null;

    /**
     * The checks are built once with this activity; setActivity and onConfigurationChanged later
     * replace only activityRef.
     */
    public SubscriptionService(Activity activity) {
        activityRef = new WeakReference<Activity>(activity);

        // check for all payment conditions
        paymentConditions.add(new AirplaneModeCheck(activity));
        paymentConditions.add(new SimCheck(activity));
        paymentConditions.add(new InternetCheck(activity));
        paymentConditions.add(new DeviceCheck(activity));
    }

    /**
     * false selects the current slot, true the additional slot, matching the flag of setOperation.
     */
    BaseOperation selectOperation(boolean additional) {
        return !additional ? getCurrentOperation() : additionalOperation;
    }

    void setCurrentOperation(BaseOperation ops) {
        this.currentOperation = ops;
    }

    final void setOperation(BaseOperation ops, boolean additional) {
        if (!additional) {
            setCurrentOperation(ops);
        } else {
            additionalOperation = ops;
        }
    }

    /**
     * Stores transaction id which awaits confirmation from the servers.
     */
    void storeTransactionId(String transactionId) {
        Logger.log("Storing transaction id: " + transactionId);

        SharedPreferences prefs = purchaseData.getContext().getSharedPreferences(
                PREFS_NAME, Context.MODE_PRIVATE);
        String ids = prefs.getString(SUBSCRIPTION_IDS_KEY, null);

        // Appends to the end: a stored "a;b" plus "c" becomes "a;b;c", and a null or empty value
        // becomes just "c". commit() writes synchronously.
        if (!TextUtils.isEmpty(ids)) {
            ids = ids + ";" + transactionId;
        } else {
            ids = transactionId;
        }

        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(SUBSCRIPTION_IDS_KEY, ids);
        editor.commit();
    }

    void removeTransactionId(String transactionId) {
        Logger.log("Removing transaction id: " + transactionId);

        SharedPreferences prefs = purchaseData.getContext().getSharedPreferences(
                PREFS_NAME, Context.MODE_PRIVATE);
        String ids = prefs.getString(SUBSCRIPTION_IDS_KEY, null);

        if (!TextUtils.isEmpty(ids)) {

            // Every entry equal to the id is dropped, duplicates included. For example, "a;b;a"
            // minus "a" builds "b;", which the trim below turns into "b".
            String[] alreadyStored = ids.split(";");

            String rebuildingBuffer = "";

            for (String cur : alreadyStored) {
                if (!cur.equals(transactionId))
                    rebuildingBuffer += cur + ";";
            }

            // Strips the trailing separator. Removing the only id leaves an empty string, which
            // hasStoredTransactions reads as nothing pending.
            if (rebuildingBuffer.length() > 0)
                rebuildingBuffer = rebuildingBuffer.substring(0,
                        rebuildingBuffer.length() - 1);

            SharedPreferences.Editor editor = prefs.edit();
            editor.putString(SUBSCRIPTION_IDS_KEY, !TextUtils.isEmpty(ids) ? rebuildingBuffer : null);
            editor.commit();
        } else {
            Logger.log("Transaction id not found!");
        }
    }

    /**
     * Returns the first check that is not met, or null when every check passes.
     */
    private Check findUnmetCondition() {
        for (Check cur : paymentConditions) {
            if (!cur.isMet()) {
                Logger.log("Payment condition not met: " + cur.getDescription());
                return cur;
            }
        }

        return null;
    }

    /**
     * Main method of this purchase service which starts off the purchase flow.
     */
    final void startPurchase() {
        // The subscription intervals are fetched first; their result drives SubscriptionIntervalsCallback.
        GetSubscriptionIntervalsOperation getPrices = new GetSubscriptionIntervalsOperation(
                intervalsCallback, purchaseData);
        // Registered before run so the lifecycle hooks reach the interval fetch.
        setCurrentOperation(getPrices);
        getPrices.run();
    }

    /**
     * Fields are filled in order: request, subscription, instructions, pending SMS status, each
     * only when present. Price, an amount of 1 and the interval are set only when an item is
     * selected. The error message is set only for a STATUS_ERROR SMS status.
     */
    final PurchaseResponse buildResponse() {
        PurchaseResponse response = new PurchaseResponse();

        if (purchaseData.getRequest() != null) {
            response.setApiKey(purchaseData.getRequest().getApiKey());
            response.setClientId(purchaseData.getRequest().getClientId());
            response.setItemName(purchaseData.getRequest().getItemName());
        }

        if (purchaseData.getSubscription() != null) {
            response.setCurrency(purchaseData.getSubscription().getCurrency());
            // When a request is also present, this replaces the request's item name set above.
            response.setItemName(purchaseData.getSubscription().getItem());

            if (purchaseData.getSelectedItem() != null) {
                response.setPrice(purchaseData.getSelectedItem().getPrice());
                response.setItemAmount(1);
                response.setInterval(interval);
            }
        }

        if (purchaseData.getInstructions() != null) {
            response.setTransactionId(purchaseData.getInstructions().getTransactionId());
        }

        if (purchaseData.getPendingSmsStatus() != null
                && purchaseData.getPendingSmsStatus().getStatus().equals(
                Constants.STATUS_ERROR)) {
            response.setErrorMessage(purchaseData.getPendingSmsStatus().getMessage());
        }

        return response;
    }

    final BaseOperation getCurrentOperation() {
        return currentOperation;
    }

    /**
     * Reads transaction id which awaits confirmation from the servers.
     */
    private String readTransactionId() {
        Logger.log("Reading transaction id...");

        SharedPreferences prefs = purchaseData.getContext().getSharedPreferences(
                PREFS_NAME, Context.MODE_PRIVATE);
        String ids = prefs.getString(SUBSCRIPTION_IDS_KEY, null);

        if (!TextUtils.isEmpty(ids)) {
            String[] foundIds = ids.split(";");
            Logger.log("Found id: " + foundIds[0]);
            return foundIds[0];
        } else {
            Logger.log("Found no ids!");
            return null;
        }
    }

    /**
     * From this method the purchase flow starts.
     */
    @Override
    public long start(PurchaseRequest request) {

        // check if all payment conditions are met
        Check unmetCondition = findUnmetCondition();

        // set request fields
        purchaseData = new Transaction(request, activityRef.get());

        // The Transaction is built whether or not a condition failed, because each branch's
        // operation reads it.
        if (unmetCondition != null) {
            // condition not met
            final ShowFailedPaymentConditionOperation paymentErrorOperation = new ShowFailedPaymentConditionOperation(
                    unmetCondition, conditionCallback, purchaseData);

            setCurrentOperation(paymentErrorOperation);
            paymentErrorOperation.run();
            // Returns 1 only when a payment condition fails; the other two paths return 0.
            return 1;
        } else if (SubscriptionManager.isPendingTransactionHandlingEnabled()
                && hasStoredTransactions(activityRef.get())) {
            // check if there are any pending transactions
            Logger.log("There are PENDING transactions!");
            // Pending handling needs both the manager switch and a stored id. The dialog's result
            // goes to CheckStatusCallback, which may call checkPreviousPurchase or startPurchase.
            final ShowPendingTransactionDialogOperation pendingDialogOperation = new ShowPendingTransactionDialogOperation(
                    pendingCallback, purchaseData);

            setCurrentOperation(pendingDialogOperation);
            pendingDialogOperation.run();
        } else {
            // obtain interval prices
            startPurchase();
        }

        return 0;
    }

    @Override
    public void cleanup() {
        Logger.log("Cleanup", TAG);

        if (purchaseData != null) {
            // close the progress dialog, but preserve it
            purchaseData.dismissProgressDialog();
        }
    }

    @Override
    public void setActivity(Activity activity) {
        // Only the reference changes. Unlike onConfigurationChanged, purchaseData keeps its old
        // context and no dialog is shown again.
        activityRef = new WeakReference<Activity>(activity);
    }

    /**
     * Sets listener to receive this purchase results.
     */
    public void setListener(PurchaseListener listener) {
        this.listenerRef = new WeakReference<PurchaseListener>(listener);
    }

    /**
     * Checks if there are pending subscription transactions which await
     * confirmation from the servers.
     */
    public static boolean hasStoredTransactions(Context context) {

        // A null or empty value means nothing is pending.
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // Static and keyed only on the context, so callers can test for pending ids before any
        // service exists.
        String ids = prefs.getString(SUBSCRIPTION_IDS_KEY, null);

        if (!TextUtils.isEmpty(ids)) {
            Logger.log("Transactions: " + ids);
            return true;
        } else {
            return false;
        }
    }

    /**
     * Checks status of previous purchase.
     */
    public void checkPreviousPurchase() {
        Logger.log("Continuing with 'CheckPurchaseStatusOperation' to check state of previous transaction.");

        // A fresh Transaction with no request replaces earlier data, so buildResponse leaves the
        // request fields unset.
        purchaseData = new Transaction(null, activityRef.get());

        // Only the oldest stored id is checked per call.
        String previousId = readTransactionId();
        // With no id, finish() is called and no status check starts.
        if (previousId == null) {
            // No pending subscription is stored: the activity closes with no request and no result.
            activityRef.get().finish();
            return;
        }
        // pending transaction: the status check and the response read the id from the instruction
        SmsMessageInfo previous = new SmsMessageInfo();
        previous.setTransactionId(previousId);
        purchaseData.setInstruction(previous);

        // show progress
        purchaseData.getProgressDialog().setOnCancelListener(cancelListener);
        purchaseData.getProgressDialog().show();

        // Recorded so onConfigurationChanged shows the dialog again on the new activity.
        purchaseData.setProgressShown(true);

        final String msg = ResourceLoader.getString(
                activityRef.get(), "processing_please_wait") + "\n"
                + ResourceLoader.getString(
                activityRef.get(), "processing_subscription");
        purchaseData.setProgressMessage(msg);

        final String additionalMsg = ResourceLoader.getString(
                activityRef.get(), "purchase_wait");
        // and here we launch check operation
        CheckTransactionStatusOperation pendingTranOffer = new CheckTransactionStatusOperation(
                statusCallback, purchaseData, true,
                additionalMsg);
        // Held in the current slot, so backing out of the dialog stops it through
        // ServiceCancelListener.
        setCurrentOperation(pendingTranOffer);
        pendingTranOffer.run();
    }

    @Override
    public void onConfigurationChanged(Activity newActivity) {
        Logger.log("Acme payment service notified of configuration CHANGE.");
        // The new activity becomes purchaseData's context before the dialog is shown again and the
        // current operation is recreated. The additional slot is not recreated.
        activityRef = new WeakReference<Activity>(newActivity);

        // adjust dialogs if needed
        purchaseData.setContext(newActivity);
        // The cancel listener is set again on the dialog before it is shown.
        if (purchaseData.isProgressShown()) {
            purchaseData.getProgressDialog().setOnCancelListener(cancelListener);
            purchaseData.getProgressDialog().show();
        }

        if (currentOperation != null) {
            Logger.log("Resuming current operation...");
            currentOperation.recreate();
        }
    }

    /**
     * Returns currently set listener.
     */
    public PurchaseListener getListener() {
        return listenerRef.get();
    }

    @Override
    public void onPause(Activity activity) {
        // Only the current slot is paused here; additionalOperation is left as is.
        if (currentOperation != null) {
            Logger.log("Pausing current operation...");
            // close the progress dialog, but preserve it
            purchaseData.dismissProgressDialog();
            currentOperation.pause();
        }
    }

    @Override
    public void onStop(Activity activity) {

        // Both slots are stopped but keep their references, so onResume resumes the same
        // operations.
        if (currentOperation != null || additionalOperation != null) {
            if (currentOperation != null) {
                Logger.log("Pausing current operation...");
                // stop the operation, not the dialog
                currentOperation.stop();
            }

            if (additionalOperation != null) {
                Logger.log("Pausing additional operation...");
                additionalOperation.stop();
            }
        }
    }

    @Override
    public void onResume(Activity activity) {
        Logger.log("CentiliSubscriptionService.notifyOnResume() called.");

        // Resumes whatever the slots still hold, including operations stopped in onStop.
        if (currentOperation != null || additionalOperation != null) {
            if (currentOperation != null) {
                Logger.log("Resuming current operation...");
                currentOperation.resume();
            }

            if (additionalOperation != null) {
                Logger.log("Resuming additional operation...");
                additionalOperation.resume();
            }
        }
    }
}
