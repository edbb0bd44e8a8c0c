/*
 * Turns the outcome of a subscription purchase into listener calls or messages for a
 * SubscriptionService. Success and pending each build a response and pass it to the listener if it
 * is still reachable. Completion and failure also remove the service's stored transaction id.
 * Failure and cancel show a message that reports to subscribeFailedCallback or
 * subscribeCanceledCallback.
 */
package c.mpayments.android.flow;

import c.mpayments.android.PurchaseResponse;
import c.mpayments.android.operation.PurchaseFlow;
import c.mpayments.android.operation2.ShowMessageOperation;
import mpayments.android.util.ResourceLoader;

class PurchaseOperationListener implements PurchaseFlow {

    final SubscriptionService service;

    PurchaseOperationListener(SubscriptionService service) {
        this.service = service;
    }

    @Override
    public void onCompleted() {

        // A completed transaction is no longer pending; test mode has no instruction and stores none.
        if (service.purchaseData.getInstructions() != null) {
            service.removeTransactionId(service.purchaseData.getInstructions().getTransactionId());
        }

        PurchaseResponse response = service.buildResponse();

        if (service.listenerRef.get() != null)
            service.listenerRef.get().onPurchaseSuccess(response);
    }

    @Override
    public void onFailed() {

        // A failed transaction is final too, so it is no longer pending.
        service.removeTransactionId(service.purchaseData.getInstructions().getTransactionId());

        ShowMessageOperation op = new ShowMessageOperation(service.subscribeFailedCallback, service.purchaseData);
        op.setTitle(ResourceLoader.getString(service.activityRef.get(), "subscription_subscribe_failed"));
        op.setMessage(ResourceLoader.getString(service.activityRef.get(), "subscription_fail_generic"));

        service.setCurrentOperation(op);
        op.run();
    }

    @Override
    public void onCanceled() {

        // Cancel closes the progress dialog first, then warns that a subscription may still have
        // been made.
        service.purchaseData.getProgressDialog().dismiss();

        ShowMessageOperation op = new ShowMessageOperation(service.subscribeCanceledCallback, service.purchaseData);
        op.setTitle(ResourceLoader.getString(service.activityRef.get(), "subscription_canceled"));
        op.setMessage(ResourceLoader.getString(service.activityRef.get(), "subscription_maybe_subscribed"));

        service.setCurrentOperation(op);
        op.run();
    }

    @Override
    public void onPending() {

        // Pending leaves the transaction id stored, unlike completion and failure.
        PurchaseResponse response = service.buildResponse();

        if (service.listenerRef.get() != null)
            service.listenerRef.get().onPurchasePending(response);
    }
}
