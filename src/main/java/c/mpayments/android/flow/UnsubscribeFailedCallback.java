/*
 * Tells the unsubscribe listener about a failure, with the service's resultCode, once the failure
 * message is closed.
 */
package c.mpayments.android.flow;

import c.mpayments.android.operation.OperationContext;
import mpayments.android.util.Logger;

/**
 * Ends an unsubscribe as failed once the user closes the failure message (or the unmet payment
 * condition dialog). The reason is the service's resultCode.
 */
class UnsubscribeFailedCallback implements OperationContext {

    final UnsubscribeService service;

    UnsubscribeFailedCallback(UnsubscribeService service) {
        this.service = service;
    }

    @Override
    public void onCompleted() {
        // No call is made if unsubscribeListenerRef is null or its get() returns null.
        if (service.unsubscribeListenerRef != null) {
            // resultCode is read when the message closes, so it holds whatever the service last
            // set.
            if (service.unsubscribeListenerRef.get() != null)
                service.unsubscribeListenerRef.get().onUnsubscribeFailed(service.resultCode);
        }
    }

    @Override
    public void onFailed() {
        // Only logs; no listener call is made for this outcome.
        Logger.debug("Impossible state.");
    }

    @Override
    public void onCanceled() {
        Logger.debug("Impossible state.");
    }
}
