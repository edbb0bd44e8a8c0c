/*
 * Reports a subscription as canceled to its listener once the cancel message is closed; the other
 * two outcomes only log.
 */
package c.mpayments.android.flow;

import c.mpayments.android.PurchaseResponse;
import c.mpayments.android.operation.OperationContext;
import mpayments.android.util.Logger;

/**
 * Ends a subscription as canceled once the user closes the cancel message.
 */
class SubscribeCanceledCallback implements OperationContext {

    final SubscriptionService service;

    SubscribeCanceledCallback(SubscriptionService service) {
        this.service = service;
    }

    @Override
    public void onCompleted() {
        // notify for cancel and finish
        PurchaseResponse response = service.buildResponse();
        // If get() returns null, the cancel is dropped; buildResponse() has already run.
        if (service.listenerRef.get() != null) {
            service.listenerRef.get().onPurchaseCanceled(response);
        }
    }

    @Override
    public void onFailed() {
        // A closed message only completes, so this and onCanceled just log.
        Logger.log("Impossible state.");
    }

    @Override
    public void onCanceled() {
        Logger.log("Impossible state.");
    }
}
