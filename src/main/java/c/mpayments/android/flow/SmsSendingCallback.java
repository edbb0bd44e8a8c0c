/*
 * Handles the result of sending the unsubscribe SMS. Success only logs the short code and the
 * message body. Failure stops the service's current operation, records SMS_COULD_NOT_BE_SENT as
 * the result code, and shows a failure message routed to failureCallback.
 */
package c.mpayments.android.flow;

import c.mpayments.android.SubscriptionManager;
import c.mpayments.android.operation.OperationContext;
import c.mpayments.android.operation2.ShowMessageOperation;
import mpayments.android.util.Logger;
import mpayments.android.util.ResourceLoader;

class SmsSendingCallback implements OperationContext {

    final UnsubscribeService service;

    SmsSendingCallback(UnsubscribeService service) {
        this.service = service;
    }

    @Override
    public void onCompleted() {

        Logger.debug("Message sent to the number '" + service.paymentSession.getInstructions().getShortCode() + "' with following contents: '" + service.paymentSession.getInstructions().getSmsBody() + "'.");
    }

    @Override
    public void onFailed() {

        Logger.debug("SMS sending failed.");

        // The current operation may be the SMS send or the status check started after it. Its
        // listener is cleared before stop, so that stopping it does not call back into the flow.
        if (service.getCurrentOperation() != null) {
            Logger.debug("Stopping current operation...");
            service.getCurrentOperation().setListener(null);
            service.getCurrentOperation().stop();
        }

        // This is set before the failure message runs, so the service holds this code as the
        // unsubscribe result.
        service.resultCode = SubscriptionManager.SMS_COULD_NOT_BE_SENT;

        String title = ResourceLoader.getString(service.activityRef.get(),"subscription_unsubscribe_failed");
        String message = ResourceLoader.getString(service.activityRef.get(),"unable_to_send_sms");

        ShowMessageOperation op = new ShowMessageOperation(service.failureCallback, service.paymentSession);
        op.setTitle(title);
        op.setMessage(message);

        UnsubscribeService.changeOperation(service, op);
        op.run();
    }

    @Override
    public void onCanceled() {

        Logger.debug("Impossible state. SMS sending cannot be canceled.");
    }
}
