/*
 * Tells the unsubscribe listener about a cancel once the cancel message is closed, unless the
 * listener reference is missing or cleared.
 */
package c.mpayments.android.flow;

import c.mpayments.android.operation.OperationContext;
import mpayments.android.util.Logger;

/**
 * Ends an unsubscribe as canceled once the user closes the cancel message.
 */
class UnsubscribeCanceledCallback implements OperationContext {

    final UnsubscribeService service;

    UnsubscribeCanceledCallback(UnsubscribeService service) {
        this.service = service;
    }

    @Override
    public void onCompleted() {
        // Both the reference and the object it holds may be null; in either case no call is made.
        if (service.unsubscribeListenerRef != null) {
            if (service.unsubscribeListenerRef.get() != null)
                service.unsubscribeListenerRef.get().onUnsubscribeCanceled();
        }
    }

    @Override
    public void onFailed() {
        // A closed message only completes, so this and onCanceled only log.
        Logger.debug("Impossible state.");
    }

    @Override
    public void onCanceled() {
        Logger.debug("Impossible state.");
    }
}
