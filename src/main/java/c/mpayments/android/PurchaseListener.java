/*
 * Callback for a purchase's outcome: one method per kind of result, each given the
 * PurchaseResponse that describes it.
 */
package c.mpayments.android;

/**
 * Told how a purchase or subscription ended. Pending is not final: the payment may still
 * complete later.
 */
public interface PurchaseListener {

    void onPurchaseSuccess(PurchaseResponse response);

    void onPurchaseFailed(PurchaseResponse response);

    void onPurchaseCanceled(PurchaseResponse response);

    void onPurchasePending(PurchaseResponse response);
}
