/*
 * Handles the final unsubscribe result, reported by the status check or by a test payment. Success
 * notifies the unsubscribe listener if one is registered and still reachable. Failure is read as
 * "already unsubscribed", and cancel warns that the subscription may still be active. Both of
 * these show a message through a ShowMessageOperation set as current.
 */
package c.mpayments.android.flow;

import c.mpayments.android.SubscriptionManager;
import c.mpayments.android.operation.PurchaseFlow;
import c.mpayments.android.operation2.ShowMessageOperation;
import mpayments.android.util.ResourceLoader;

class UnsubscribeResultCallback implements PurchaseFlow {

    final UnsubscribeService service;

    UnsubscribeResultCallback(UnsubscribeService service) {
        this.service = service;
    }

    @Override
    public void onCompleted() {

        // Both checks are needed: the reference stays null until setUnsubscribeListener is called,
        // and its target may be gone later.
        if (service.unsubscribeListenerRef != null) {
            if (service.unsubscribeListenerRef.get() != null)
                service.unsubscribeListenerRef.get().onUnsubscribeSuccess();
        }
    }

    @Override
    public void onFailed() {

        // A failed result sets ALREADY_UNSUBSCRIBED as the result code, which is distinct from the
        // SMS failure code.
        service.resultCode = SubscriptionManager.ALREADY_UNSUBSCRIBED;

        String title = ResourceLoader.getString(service.activityRef.get(),"subscription_unsubscribe_failed");
        String message = ResourceLoader.getString(service.activityRef.get(), "subscription_already_unsubscribed");

        ShowMessageOperation op = new ShowMessageOperation(service.failureCallback, service.paymentSession);
        op.setTitle(title);
        op.setMessage(message);

        UnsubscribeService.changeOperation(service, op);
        op.run();
    }

    @Override
    public void onCanceled() {

        // Cancel closes the progress dialog itself before showing the may-still-be-subscribed
        // message.
        service.paymentSession.getProgressDialog().dismiss();

        ShowMessageOperation op = new ShowMessageOperation(service.cancelCallback, service.paymentSession);
        op.setTitle(ResourceLoader.getString(service.activityRef.get(),"subscription_unsubscribe_canceled"));
        op.setMessage(ResourceLoader.getString(service.activityRef.get(),"subscription_unsubscribe_maybe_subscribed"));

        UnsubscribeService.changeOperation(service, op);
        op.run();
    }

    @Override
    public void onPending() {

        // Not applicable.
    }
}
