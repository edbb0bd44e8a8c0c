package c.mpayments.android;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import mpayments.android.util.Logger;
import mpayments.android.util.TransactionStore;

/**
 * Entry point for subscribe, unsubscribe and pending-subscription checks. Status codes 0 to 8 have
 * the same values as in PurchaseManager. The listeners are static, so there is one of each per
 * process.
 */
public class SubscriptionManager {
    
    /**
     * When REASON_UNKNOWN is returned the reason for the specific error could
     * not be determined.
     */
    public static final int REASON_UNKNOWN = -1;
    
    /**
     * When ALREADY_UNSUBSCRIBED is returned then user has already unsubscribed previously.
     */
    public static final int ALREADY_UNSUBSCRIBED = 1000;
    
    /**
     * SMS could not be sent.
     */
    public static final int SMS_COULD_NOT_BE_SENT = 1001;
    
    /**
     * If service is available this gets returned.
     */
    public static final int SERVICE_AVAILABLE = 0;
    
    /**
     * If service is not available this gets returned when SIM card is not present.
     */
    public static final int SIM_CARD_NOT_PRESENT = 1;
    
    /**
     * If service is not available this gets returned when airplane mode is active.
     */
    public static final int IS_IN_AIRPLANE_MODE = 2;
    
    /**
     * If service is not available this gets returned when internet connection is not available.
     */
    public static final int INTERNET_NOT_AVAILABLE = 3;
    
    /**
     * If service is not available this gets returned when Mobile country code and Mobile network
     * code in TelephonyManager are not available.
     */
    public static final int MCC_AND_MNC_NOT_AVAILABLE = 4;
    
    /**
     * If service is not available this gets returned if API KEY does not belong to any existing service.
     */
    public static final int SERVICE_DOES_NOT_EXIST = 5;
    
    /**
     * If service is not available this gets returned if service is disabled for this API KEY.
     */
    public static final int SERVICE_DISABLED = 6;
    
    /**
     * If service is not available this gets returned if the service status cannot be determined.
     */
    public static final int SERVICE_UNAVAILABLE = 7;
    
    /**
     * Value 8, the same as PurchaseManager.COUNTRY_NOT_SUPPORTED.
     */
    public static final int COUNTRY_NOT_SUPPORTED = 8;
    
    /**
     * BillingActivity reads this for every flow extra outside the one-time group. That covers
     * subscribe and pending-subscription outcomes.
     */
    private static PurchaseListener purchaseListener;
    /**
     * Receives only unsubscribe outcomes. BillingActivity drops them while this is null.
     */
    private static UnsubscribeListener unsubscribeListener;
    /**
     * Defaults to true, and while it stays true checkPendingTransaction does nothing.
     */
    private static boolean pendingTransactionHandlingEnabled = true;
    
    /**
     * Static; setInfo replaces it for the whole process.
     */
    private static String info;
    
    /**
     * Set the purchase listener to be notified on the relevant purchase events.
     * 
     * @param purchaseListener The new purchase listener to set.
     */
    public static void attachPurchaseListener(PurchaseListener purchaseListener) {
        SubscriptionManager.purchaseListener = purchaseListener;
    }

    /**
     * Set the unsubscribe listener to be notified on the relevant unsubscribe events.
     * 
     * @param unsubscribeListener The new unsubscribe listener to be set.
     */
    public static void attachUnsubscribeListener(UnsubscribeListener unsubscribeListener) {
        SubscriptionManager.unsubscribeListener = unsubscribeListener;
    }
    
    /**
     * Checks if the subscription service is available.
     * 
     * @param apiKey The API key passed to the availability check.
     * @param ctx A valid context to make web requests.
     * @return 0 if service is available or errorcode self describing variable.
     */
    public static int checkServiceAvailability(String apiKey, Context ctx) {
        // Blocks the caller until check() finishes. The switch only picks a log label, and the
        // code is returned unchanged.
        SubscriptionStatusChecker statusChecker = new SubscriptionStatusChecker(apiKey, ctx);
        int availability = statusChecker.check();
        String logMsg = "";
        switch (availability) {
        case SERVICE_AVAILABLE:
            logMsg = "SERVICE_AVAILABLE";
            break;
        case SIM_CARD_NOT_PRESENT:
            logMsg = "SIM_CARD_NOT_PRESENT";
            break;
        case IS_IN_AIRPLANE_MODE:
            logMsg = "IS_IN_AIRPLANE_MODE";
            break;
        case INTERNET_NOT_AVAILABLE:
            logMsg = "INTERNET_NOT_AVAILABLE";
            break;
        case MCC_AND_MNC_NOT_AVAILABLE:
                logMsg = "MCC_AND_MNC_NOT_AVAILABLE";
                break;
            case SERVICE_DOES_NOT_EXIST:
                logMsg = "SERVICE_DOES_NOT_EXIST";
                break;
            case SERVICE_DISABLED:
                logMsg = "SERVICE_DISABLED";
            break;
        case SERVICE_UNAVAILABLE:
            logMsg = "SERVICE_UNAVAILABLE";
            break;
        case COUNTRY_NOT_SUPPORTED:
            logMsg = "COUNTRY_NOT_SUPPORTED";
            break;
        default:
            logMsg = "UNKNOWN";
            break;
        }
        
        Logger.debug("Service availability status is: " + logMsg);
        return availability;
    }
    
    /**
     * Checks for service availability on a worker thread. The listener will be
     * notified with the result.
     * 
     * @param apiKey The API key passed to the availability check.
     * @param ctx A valid context.
     * @param listener The listener to notify.
     */
    public static void checkServiceAvailabilityAsync(String apiKey, Context ctx, ServiceAvailabilityListener listener) {
        // Returns at once. The result reaches the listener through SubscriptionAvailabilityTask.
        new Thread(new SubscriptionAvailabilityTask(apiKey, ctx, listener)).start();
    }
    
    /**
     * Check if there are any pending transactions for this application.
     * 
     * @param ctx A valid context.
     * @return true if there are one or more pending transactions, false otherwise.
     */
    public static boolean hasPendingTransactions(Context ctx) {
        // Makes the same TransactionStore call as PurchaseManager.hasPendingTransactions, so the
        // answer does not depend on which manager asks.
        return TransactionStore.hasPendingTransactions(ctx);
    }
    
    /**
     * Starts a new <code>BillingActivity</code> which checks for pending transactions
     * of this application and notifies listeners. Has effect only if pending
     * transaction handling was disabled.
     * 
     * @param ctx A valid context.
     */
    public static void checkPendingTransaction(Context ctx) {
        // While handling is still enabled, this logs a warning and returns without starting the
        // activity.
        if (pendingTransactionHandlingEnabled) {
            Log.w("mpayments-android", "SubscriptionManager.checkPendingTransaction() has effect " +
                  "only if SubscriptionManager.setPendingTransactionHandlingEnabled(false) was " +
                  "previously called.");
            return;
        }
        
        // Carries no request extra and no FLAG_ACTIVITY_NEW_TASK, so the context should be an
        // Activity.
        Intent intent = new Intent(ctx, BillingActivity.class);
        intent.putExtra(BillingActivity.EXTRA_PURCHASE_FLOW, BillingActivity.FLOW_CHECK_PENDING_SUBSCRIPTION);
        ctx.startActivity(intent);
    }
    
    /**
     * Start a subscription.
     * 
     * @param purchaseRequest The purchase request
     * @param ctx    A valid context.
     */
    public static void startSubscription(PurchaseRequest purchaseRequest, Context ctx) {
        // Unlike PurchaseManager.startPurchase, there is no connectivity check, no offline flow
        // and no FLAG_ACTIVITY_NEW_TASK.
        Intent intent = new Intent(ctx, BillingActivity.class);
        
        intent.putExtra(BillingActivity.EXTRA_PURCHASE_REQUEST, purchaseRequest);
        intent.putExtra(BillingActivity.EXTRA_PURCHASE_FLOW, BillingActivity.FLOW_SUBSCRIBE);

        ctx.startActivity(intent);
    }
    
    /**
     * Start an unsubscribe transaction
     * 
     * @param purchaseRequest The purchase request
     * @param ctx    A valid context.
     */
    public static void stopSubscription(PurchaseRequest purchaseRequest, Context ctx) {
        // The outcome goes to the unsubscribe listener, not the purchase listener.
        Intent intent = new Intent(ctx, BillingActivity.class);
        
        intent.putExtra(BillingActivity.EXTRA_PURCHASE_REQUEST, purchaseRequest);

        intent.putExtra(BillingActivity.EXTRA_PURCHASE_FLOW, BillingActivity.FLOW_UNSUBSCRIBE);
        ctx.startActivity(intent);
    }
    
    /**
     * Retrieves the current purchase listener.
     * 
     * @return The current purchase listener.
     */
    public static PurchaseListener getPurchaseListener() {
        return purchaseListener;
    }

    /**
     * Retrieve unsubscribe listener
     * 
     * @return The current unsubscribe listener.
     */
    public static UnsubscribeListener getUnsubscribeListener() {
        return unsubscribeListener;
    }
    
    public static void setPendingTransactionHandlingEnabled(boolean enabled) {
        pendingTransactionHandlingEnabled = enabled;
    }
    
    /**
     * By default pending transaction handling for <code>SubscriptionManager</code> is enabled.
     * 
     * @return true if pending transaction handling is enabled, false otherwise.
     */
    public static boolean isPendingTransactionHandlingEnabled() {
        return pendingTransactionHandlingEnabled;
    }

    public static String getInfo() {
        return info;
    }

    public static void setInfo(String info) {
        SubscriptionManager.info = info;
    }
    
}
