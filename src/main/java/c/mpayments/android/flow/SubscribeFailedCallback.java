/*
 * Reports a subscription as failed to its listener once the failure message or the unmet-condition
 * dialog has been closed.
 */
package c.mpayments.android.flow;

import c.mpayments.android.PurchaseResponse;
import c.mpayments.android.operation.OperationContext;
import mpayments.android.util.Logger;

/**
 * Ends a subscription as failed once the user closes the failure message (or the unmet payment
 * condition dialog).
 */
class SubscribeFailedCallback implements OperationContext {

    final SubscriptionService service;

    SubscribeFailedCallback(SubscriptionService service) {
        this.service = service;
    }

    @Override
    public void onCompleted() {
        // notify for failure and finish
        PurchaseResponse response = service.buildResponse();
        // The response is built even if the listener is gone, but it is delivered only when get()
        // returns non-null.
        if (service.listenerRef.get() != null) {
            service.listenerRef.get().onPurchaseFailed(response);
        }
    }

    @Override
    public void onFailed() {
        // Only logs, so a failure here reaches no listener.
        Logger.log("Impossible state.");
    }

    @Override
    public void onCanceled() {
        Logger.log("Impossible state.");
    }
}
