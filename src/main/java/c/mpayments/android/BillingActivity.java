/*
 * Runs one payment flow inside an activity and passes its results back to the app. onCreate reads
 * the flow number from the intent, builds the matching PaymentService, registers this activity as
 * its listener and starts it. If the activity is being recreated, onCreate takes over the running
 * flow instead. Lifecycle events are forwarded to the flow while it runs. When a flow ends, the
 * activity cleans up the flow, finishes, and forwards the result to the listener stored statically
 * in PurchaseManager or SubscriptionManager. Most flows also start a background download of
 * country resources, at most once a day per country.
 */
package c.mpayments.android;

import android.app.Activity;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.WindowManager;

import c.mpayments.android.flow.OneTimePaymentFlow;
import c.mpayments.android.flow.PaymentService;
import c.mpayments.android.flow.OfflinePaymentFlow;
import c.mpayments.android.flow.SubscriptionService;
import c.mpayments.android.flow.UnsubscribeService;
import mpayments.android.util.CarrierInfo;
import mpayments.android.util.CountryCodes;
import mpayments.android.util.Logger;
import mpayments.android.util.ResourceLoader;

import java.util.Date;

/**
 * The activity is the flow's listener and passes each callback on to the app's own listener. For
 * pending callbacks it does this without closing itself.
 */
public class BillingActivity extends Activity implements PurchaseListener, UnsubscribeListener {
    public static final String TAG = "BillingActivity";

    /**
     * The extra key passed into the activity for the purchasable item.
     */
    public static final String EXTRA_PURCHASE_REQUEST =
            "c.mpayments.android.PURCHASE_REQUEST";

    /**
     * The extra key passed into the activity used to determine the flow
     * to follow.
     */
    public static final String EXTRA_PURCHASE_FLOW = 
            "c.mpayments.android.PURCHASE_FLOW";

    /**
     * Purchase flow for the OTP case
     */
    public static final int FLOW_ONE_TIME_PAYMENT = 1;

    /**
     * Special case when you know that you have no network connection
     */
    public static final int FLOW_OFFLINE_ONE_TIME_PAYMENT = 2;
    
    /**
     * The flow for checking pending purchases.
     */
    public static final int FLOW_CHECK_PENDING_PURCHASE = 4;
    
    /**
     * The flow for checking pending subscription transactions.
     */
    public static final int FLOW_CHECK_PENDING_SUBSCRIPTION = 8;
    
    /**
     * The flow for subscribing to an item.
     */
    public static final int FLOW_SUBSCRIBE = 15;
    
    /**
     * The flow for unsubscribing from an item.
     */
    public static final int FLOW_UNSUBSCRIBE = 32;

    public static String mcc;

    public static String mnc;

    String LOCALIZATION_PATH = "/localization/";

    /**
     * Set only in onCreate. The lifecycle methods guard against null, but the result callbacks use
     * it directly.
     */
    private PaymentService activeFlow = null;

    /**
     * Picks the country in this order: ResourceLoader.localeOverride in lower case, then the
     * country CountryCodes maps from the SIM's numeric MCC, then the device locale's country.
     */
    private void updateLocalizedResources() {
        CarrierInfo carrierInfo = new CarrierInfo();
        carrierInfo.updateFromSim(this);
        
        // localeOverride is set by PurchaseRequest.setLanguageCode or
        // PurchaseManager.checkPendingTransaction. Passing null there restores the SIM lookup.
        String countryCode = TextUtils.isEmpty(ResourceLoader.localeOverride) ?
                CountryCodes.getLocale(Integer.parseInt(CarrierInfo.getMcc())) : ResourceLoader.localeOverride.toLowerCase();
        
        if(TextUtils.isEmpty(countryCode)) {
            // Couldn't resolve country code through SIM info.
            countryCode = getResources().getConfiguration().locale.getCountry();
        }
        
        SharedPreferences preferences = getSharedPreferences(
                ResourceLoader.UPDATED_RESOURCES_PREFS, MODE_PRIVATE);
        // Each country has its own preference pair, e.g. "resources-de" and
        // "resources-timestamp-de". Switching SIMs therefore never reuses another country's
        // timestamp.
        String resourceName = ResourceLoader.RESOURCE_KEY_PREFIX + countryCode;
        String resourceTimestampName = ResourceLoader.RESOURCE_TIMESTAMP_KEY_PREFIX + countryCode;
        // A missing timestamp reads as 0, so a country seen for the first time always passes the
        // one-day check below.
        long lastUpdated = preferences.getLong(resourceTimestampName, 0);
        long now = System.currentTimeMillis();
        
        // Example: a last update 10 hours ago gives 36,000,000 ms, which is below 86,400,000 ms,
        // so nothing is downloaded.
        if((now - lastUpdated) < DateUtils.DAY_IN_MILLIS) {
            Logger.debug("Resources for locale: '" + countryCode + 
                    "' don't need to be updated. Last update performed on: " + 
            new Date(lastUpdated).toString(), TAG);
            return;
        }
        
        // The download runs on its own thread so onCreate is not held up. It receives the
        // preferences and both key names.
        new Thread(new ResourceDownloader(this, countryCode, preferences, resourceName, resourceTimestampName)).start();
    }

    /**
     * Only logs and defers to super. Any retained flow is reconnected in onCreate.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        Logger.debug("onConfigurationChanged called", TAG);
        super.onConfigurationChanged(newConfig);
    }

    /**
     * On create the activity should create the purchase manager and nothing else.
     * The activity should wait for the manager to callback before maintaining any
     * UI state.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Logger.debug("BillingActivity.onCreate()");
        super.onCreate(savedInstanceState);
        // Keeps the screen from turning off while this activity's window is visible.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        PaymentService flow = null;

        // A non-null value is the flow returned by onRetainNonConfigurationInstance on the
        // previous instance. Reusing it keeps a payment in progress from starting over.
        if (getLastNonConfigurationInstance() != null) {
            // Don't restart.
            flow = (PaymentService) getLastNonConfigurationInstance();
            activeFlow = flow;
            // The retained flow still holds the old activity as its listener. Each interface it
            // implements is pointed at this instance so results reach a live activity.
            if (flow instanceof OneTimePaymentFlow) {
                ((OneTimePaymentFlow) flow).setPurchaseListener(this);
            }
            if (flow instanceof SubscriptionService) {
                ((SubscriptionService) flow).setListener(this);
            }
            if (flow instanceof UnsubscribeService) {
                ((UnsubscribeService) flow).setUnsubscribeListener(this);
            }

            // Tells the reused flow about the new activity instance. start() is not called again
            // on this path.
            activeFlow.onConfigurationChanged(this);
        } else {
            // A missing extra yields -1, which matches none of the branches below.
            int flowToStart = this.getIntent().getIntExtra(EXTRA_PURCHASE_FLOW, -1);
            // The check-pending flows are started without this extra by both managers, so the
            // request is null for them.
            PurchaseRequest purchaseReq = getIntent().getParcelableExtra(EXTRA_PURCHASE_REQUEST);

            if (flowToStart == FLOW_ONE_TIME_PAYMENT) {
                Logger.debug("Flow - FLOW_ONE_TIME_PAYMENT", TAG);
                updateLocalizedResources();
                OneTimePaymentFlow activeOTPFlow = new OneTimePaymentFlow(this);
                activeOTPFlow.setPurchaseListener(this);
                activeFlow = activeOTPFlow;
            } else if (flowToStart == FLOW_OFFLINE_ONE_TIME_PAYMENT) {
                Logger.debug("Flow - FLOW_OFFLINE_ONE_TIME_PAYMENT", TAG);
                OfflinePaymentFlow activeOTPFlow = new OfflinePaymentFlow(this);
                activeOTPFlow.setPurchaseListener(this);
                activeFlow = activeOTPFlow;
            } else if(flowToStart == FLOW_CHECK_PENDING_PURCHASE) {
                Logger.debug("Flow - FLOW_CHECK_PENDING_PURCHASE_TRANSACTION", TAG);
                updateLocalizedResources();
                OneTimePaymentFlow activeOTPFlow = new OneTimePaymentFlow(this);
                activeOTPFlow.setPurchaseListener(this);
                // The pending-check flows return right after checking, so activeFlow.start below
                // is skipped for them.
                activeOTPFlow.checkPreviousPurchase();
                activeFlow = activeOTPFlow;
                return;
            } else if(flowToStart == FLOW_CHECK_PENDING_SUBSCRIPTION) {
                Logger.debug("Flow - FLOW_CHECK_PENDING_SUBSCRIPTION_TRANSACTION", TAG);
                updateLocalizedResources();
                SubscriptionService activeSubscriptionFlow = new SubscriptionService(this);
                activeSubscriptionFlow.setListener(this);
                activeSubscriptionFlow.checkPreviousPurchase();
                activeFlow = activeSubscriptionFlow;
                return;
            } else if (flowToStart == FLOW_SUBSCRIBE) {
                Logger.debug("Flow - FLOW_SUBSCRIBE", TAG);
                updateLocalizedResources();
                SubscriptionService activeSubscriptionFlow = new SubscriptionService(this);
                activeSubscriptionFlow.setListener(this);
                activeFlow = activeSubscriptionFlow;
            }  else if (flowToStart == FLOW_UNSUBSCRIBE) {
                Logger.debug("Flow - FLOW_UNSUBSCRIBE", TAG);
                updateLocalizedResources();
                UnsubscribeService activeUnsubscribeFlow = new UnsubscribeService(this);
                activeUnsubscribeFlow.setUnsubscribeListener(this);
                activeFlow = activeUnsubscribeFlow;
            }

            // Starts whichever flow a branch above created, using the request from the intent.
            activeFlow.start(purchaseReq);
        }
    }

    /**
     * On destroy the activity should not destroy the manager, it should just tell
     * the manager that the UI is going away.
     */
    @Override
    protected void onDestroy() {
        Logger.debug("BillingActivity.onDestroy()");
        // onDestroy forwards to the flow's onPause, while onPause below forwards to onStop.
        if (activeFlow != null) {
            activeFlow.onPause(this);
        }
        super.onDestroy();
    }

    /**
     * On pause the activity should tell the manager that the UI is going away if it
     * isn't already.
     */
    @Override
    protected void onPause() {
        Logger.debug("BillingActivity.onPause()");
        if (activeFlow != null) { 
            activeFlow.onStop(this);
        }
        super.onPause();
    }

    /**
     * On purchase canceled the manager will notify us.
     */
    @Override
    public void onPurchaseCanceled(PurchaseResponse response) {
        Logger.debug("BillingActivity.onPurchaseCanceled()");

        // The flow is cleaned up and the activity finished before the app listener is told.
        activeFlow.cleanup();
        finish();
        
        // The listener is chosen from the flow number in the original intent. Flows 1, 2 and 4 go
        // to PurchaseManager. Every other value, including 8, 15, 32 and a missing extra (-1),
        // goes to SubscriptionManager.
        int flowToStart = this.getIntent().getIntExtra(EXTRA_PURCHASE_FLOW, -1);
        PurchaseListener listener = null;
        if (flowToStart == FLOW_ONE_TIME_PAYMENT || 
            flowToStart == FLOW_CHECK_PENDING_PURCHASE ||
            flowToStart == FLOW_OFFLINE_ONE_TIME_PAYMENT) {
            listener = PurchaseManager.getPurchaseListener();
        } else {
            listener = SubscriptionManager.getPurchaseListener();
        }
        // No listener may have been attached, so the event is simply dropped in that case.
        if (listener != null) {
            listener.onPurchaseCanceled(response);
        }
    }

    /**
     * On purchase failure the manager will notify us.
     */
    @Override
    public void onPurchaseFailed(PurchaseResponse response) {
        Logger.debug("BillingActivity.onPurchaseFailed()");

        // Same order and routing as onPurchaseCanceled: cleanup, finish, then notify.
        activeFlow.cleanup();
        finish();
        
        int flowToStart = this.getIntent().getIntExtra(EXTRA_PURCHASE_FLOW, -1);
        PurchaseListener listener = null;
        if (flowToStart == FLOW_ONE_TIME_PAYMENT || 
            flowToStart == FLOW_CHECK_PENDING_PURCHASE ||
            flowToStart == FLOW_OFFLINE_ONE_TIME_PAYMENT) {
            listener = PurchaseManager.getPurchaseListener();
        } else {
            listener = SubscriptionManager.getPurchaseListener();
        }
        if (listener != null) {
            listener.onPurchaseFailed(response);
        }
    }

    /**
     * Forwards a pending purchase to the registered listener.
     */
    @Override
    public void onPurchasePending(PurchaseResponse response) {
        // Unlike the other purchase callbacks, this does not clean up or finish, so the flow and
        // the activity stay active.
        Logger.debug("BillingActivity.onPurchasePending()");

        // Routed by the same flow-number rule as the other purchase results.
        int flowToStart = this.getIntent().getIntExtra(EXTRA_PURCHASE_FLOW, -1);
        PurchaseListener listener = null;
        if (flowToStart == FLOW_ONE_TIME_PAYMENT || 
            flowToStart == FLOW_CHECK_PENDING_PURCHASE ||
            flowToStart == FLOW_OFFLINE_ONE_TIME_PAYMENT) {
            listener = PurchaseManager.getPurchaseListener();
        } else {
            listener = SubscriptionManager.getPurchaseListener();
        }
        if (listener != null) {
            listener.onPurchasePending(response);
        }
    }

    /**
     * On purchase success the manager will notify us.
     */
    @Override
    public void onPurchaseSuccess(PurchaseResponse response) {
        Logger.debug("BillingActivity.onPurchaseSuccess()");

        // Same order and routing as onPurchaseCanceled: cleanup, finish, then notify.
        activeFlow.cleanup();
        finish();
        int flowToStart = this.getIntent().getIntExtra(EXTRA_PURCHASE_FLOW, -1);
        PurchaseListener listener = null;
        if (flowToStart == FLOW_ONE_TIME_PAYMENT ||
            flowToStart == FLOW_CHECK_PENDING_PURCHASE ||
            flowToStart == FLOW_OFFLINE_ONE_TIME_PAYMENT) {
            listener = PurchaseManager.getPurchaseListener();
        } else {
            listener = SubscriptionManager.getPurchaseListener();
        }
        if (listener != null) {
            listener.onPurchaseSuccess(response);
        }
    }

    /**
     * On resume the activity should tell the manager that the UI is resuming.
     */
    @Override
    protected void onResume() {
        Logger.debug("BillingActivity.onResume()");
        if (activeFlow != null) {
            // Forwarded before super.onResume. A null activeFlow is skipped.
            activeFlow.onResume(this);
        }
        super.onResume();
    }

    /**
     * The object returned here is what getLastNonConfigurationInstance gives the next instance in
     * onCreate. A null activeFlow therefore makes that instance start a new flow from the intent.
     */
    @Override
    public Object onRetainNonConfigurationInstance() {
        Logger.debug("BillingActivity.onRetainNonConfigurationInstance()");
        
        // In order not to restart the activeFlow it needs to be saved.
        return activeFlow;
    }

    /**
     * Unsubscribe results always go to SubscriptionManager's unsubscribe listener, whatever flow
     * number the intent holds.
     */
    @Override
    public void onUnsubscribeCanceled() {
        Logger.debug("BillingActivity.onUnsubscribeCanceled()");
        activeFlow.cleanup();
        finish();
        if (SubscriptionManager.getUnsubscribeListener() != null) {
            SubscriptionManager.getUnsubscribeListener().onUnsubscribeCanceled();
        }
    }

    @Override
    public void onUnsubscribeFailed(int reason) {
        // The reason code is passed through unchanged, for example
        // SubscriptionManager.ALREADY_UNSUBSCRIBED (1000).
        Logger.debug("BillingActivity.onUnsubscribeFailed()");
        activeFlow.cleanup();
        finish();
        if (SubscriptionManager.getUnsubscribeListener() != null) {
            SubscriptionManager.getUnsubscribeListener().onUnsubscribeFailed(reason);
        }
    }

    @Override
    public void onUnsubscribeSuccess() {
        Logger.debug("BillingActivity.onUnsubscribeSuccess()");
        // Follows the same pattern as the other unsubscribe callbacks: cleanup, finish, then
        // notify if a listener is attached.
        activeFlow.cleanup();
        finish();
        if (SubscriptionManager.getUnsubscribeListener() != null) {
            SubscriptionManager.getUnsubscribeListener().onUnsubscribeSuccess();
        }
    }
}
