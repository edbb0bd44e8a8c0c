/*
 * Callback for an unsubscribe; only the failure carries data, an int reason code.
 */
package c.mpayments.android;

/**
 * Told how an unsubscribe ended. The failure reason is one of SubscriptionManager's REASON_ and
 * device-check codes.
 */
public interface UnsubscribeListener {

    void onUnsubscribeSuccess();

    void onUnsubscribeFailed(int reason);

    void onUnsubscribeCanceled();
}
