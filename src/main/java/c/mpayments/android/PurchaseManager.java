package c.mpayments.android;

import android.content.Context;
import android.content.Intent;

import c.mpayments.android.network.ConnectivityChecker;
import mpayments.android.util.Logger;
import mpayments.android.util.ResourceLoader;
import mpayments.android.util.TransactionStore;

/**
 * Entry point for the purchase process.
 */
public class PurchaseManager {
    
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
     * If service is not available this gets returned if the country is not supported.
     */
    public static final int COUNTRY_NOT_SUPPORTED = 8;
    
    /**
     * If service is not available this gets returned if MNO is not supported.
     */
    public static final int UNSUPPORTED_MNO = 9;
    
    public static final int NETWORK_ON_MAIN_THREAD = 10;
    
    /**
     * If service is available this gets returned.
     */
    public static final int SERVICE_AVAILABLE = 0;
    
    /**
     * One listener per process, shared by every one-time purchase. A later attach replaces the
     * earlier one. BillingActivity reads it when a one-time, offline or pending-purchase flow
     * ends.
     */
    private static PurchaseListener purchaseListener;
    
    private static boolean pendingTransactionHandlingEnabled = true;
    
    /**
     * Starts purchase process.
     * 
     * @param purchaseRequest The current purchase request.
     * @param context         The context to be used.
     */
    public static void startPurchase(PurchaseRequest purchaseRequest, Context context) {
        // Starts BillingActivity and returns at once. The result arrives later through the
        // listener set with attachPurchaseListener.
        Intent intent = new Intent(context, BillingActivity.class);
        intent.putExtra(BillingActivity.EXTRA_PURCHASE_REQUEST, purchaseRequest);
        
        ConnectivityChecker connectivityChecker = new ConnectivityChecker(context);
        // The offline flow is chosen only when the device is offline and offline mode is on.
        // Online always means the one-time flow, and so does offline with offline mode off.
        // offlineModeEnabled is a static in PurchaseRequest, so this reads the last value set on
        // any request.
        if (connectivityChecker.isOnline() == true ||
            purchaseRequest.isOfflineModeEnabled() == false) {
            intent.putExtra(BillingActivity.EXTRA_PURCHASE_FLOW,
                            BillingActivity.FLOW_ONE_TIME_PAYMENT);
        } else {
            intent.putExtra(BillingActivity.EXTRA_PURCHASE_FLOW,
                            BillingActivity.FLOW_OFFLINE_ONE_TIME_PAYMENT);
        }

        // Allows the activity to be started from a non-Activity context, such as an Application or
        // Service.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * Attach a purchase listener which will be notified on the relevant purchase events.
     * 
     * @param purchaseListener A purchase listener.
     */
    public static void attachPurchaseListener(PurchaseListener purchaseListener) {
        PurchaseManager.purchaseListener = purchaseListener;
    }
    
    /**
     * Check if purchase service is available and configured.
     * 
     * @param apiKey    The API key, which is needed for accessing web services.
     * @param context   A valid context.
     * @return 0 on success or error code number self described by constants.
     */
    public static int checkServiceAvailability(String apiKey, Context context) {
        // Runs the check on the caller's thread and blocks until it finishes. The switch only
        // picks a log label. The code from check() is returned unchanged, even when no label
        // matches.
        PurchaseStatusChecker statusChecker = new PurchaseStatusChecker(apiKey, context);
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
        case NETWORK_ON_MAIN_THREAD:
            logMsg = "NETWORK_ON_MAIN_THREAD";
            break;    
        case UNSUPPORTED_MNO:
            logMsg = "UNSUPPORTED_MNO";
            break;
        default:
            logMsg = "UNKNOWN";
        }

        Logger.debug("Service availability status is: " + logMsg);

        return availability;
    }
    
    /**
     * Checks if there are any pending transactions.
     * 
     * @param context A valid context.
     * @return true if there are pending transactions, false otherwise.
     */
    public static boolean hasPendingTransactions(Context context) {
        // Makes the same TransactionStore call as SubscriptionManager.hasPendingTransactions, so
        // both give the same answer for the same context.
        return TransactionStore.hasPendingTransactions(context);
    }
    
    /**
     * Starts a new <code>BillingActivity</code> which checks for pending transactions
     * of this application and notifies listeners.
     * 
     * @param context A valid context.
     */
    public static void checkPendingTransaction(Context context) {
        checkPendingTransaction(context, null);
    }
    
    /**
     * Starts a new <code>BillingActivity</code> which checks for pending transactions
     * of this application and notifies listeners.
     * 
     * @param context A valid context.
     * @param languageCode A language code to override any pre-fetched resources.
     */
    public static void checkPendingTransaction(Context context, String languageCode) {
        // Writes the process-wide override even when languageCode is null. A null clears any
        // override set before, e.g. by PurchaseRequest.setLanguageCode.
        ResourceLoader.localeOverride = languageCode;
        Intent intent = new Intent(context, BillingActivity.class);
        intent.putExtra(BillingActivity.EXTRA_PURCHASE_FLOW,
                        BillingActivity.FLOW_CHECK_PENDING_PURCHASE);
        // Unlike startPurchase, no FLAG_ACTIVITY_NEW_TASK is added, so the context should be an
        // Activity.
        context.startActivity(intent);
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
     * Checks for service availability. ServiceAvailabilityListener will be notified
     * by this method.
     * 
     * @param apiKey   The API key.
     * @param context  A valid context.
     * @param listener The listener to notify with the result.
     */
    public static void checkServiceAvailabilityAsync(final String apiKey, final Context context, final ServiceAvailabilityListener listener) {
        // Returns at once. The result reaches the listener through PurchaseAvailabilityTask, not
        // as a return value.
        Thread checkThread = new Thread(new PurchaseAvailabilityTask(apiKey, context, listener));
        checkThread.start();
    }

    /**
     * Static flag, so it applies to the whole process until changed. It defaults to true.
     */
    public static void setPendingTransactionHandlingEnabled(boolean enabled) {
        pendingTransactionHandlingEnabled = enabled;
    }
    
    /**
     * By default pending transaction handling is enabled.
     * 
     * @return true if pending transaction handling is enabled, false otherwise.
     */
    public static boolean isPendingTransactionHandlingEnabled() {
        return pendingTransactionHandlingEnabled;
    }
}
