/*
 * Reacts to the end of the subscription SMS send. Success only logs the short code and the text
 * sent. Failure detaches and stops the status check held as the service's current operation, then
 * shows an SMS-failure message that reports to the subscribe-failed callback. A cancel is only
 * logged.
 */
package c.mpayments.android.flow;

import c.mpayments.android.operation.OperationContext;
import c.mpayments.android.operation2.ShowMessageOperation;
import mpayments.android.util.Logger;
import mpayments.android.util.ResourceLoader;

/**
 * A callback to handle result of finished SMS send operation.
 */
class SmsSendCallback implements OperationContext {

    final SubscriptionService service;

    SmsSendCallback(SubscriptionService service) {
        this.service = service;
    }

    @Override
    public void onCompleted() {
        Logger.log("Message sent to the number '"
                + service.purchaseData.getInstructions().getShortCode()
                + "' with following contents: '"
                + service.purchaseData.getInstructions().getMessage() + "'.");
    }

    @Override
    public void onFailed() {
        Logger.log("SMS sending failed.");

        if (service.getCurrentOperation() != null) {
            Logger.log("Stopping current operation...");
            // The listener is cleared before stop, so nothing the stopped status check raises
            // reaches statusCallback.
            service.getCurrentOperation().setListener(null);
            service.getCurrentOperation().stop();
        }

        final ShowMessageOperation smo = new ShowMessageOperation(
                service.subscribeFailedCallback, service.purchaseData);
        smo.setTitle(ResourceLoader.getString(service.activityRef.get(),
                "subscription_subscribe_failed"));
        smo.setMessage(ResourceLoader.getString(service.activityRef.get(),
                "unable_to_send_sms")
                + "\n"
                + ResourceLoader.getString(service.activityRef.get(),
                "nothing_charged_note"));

        // The failure message takes the current slot in place of the stopped status check.
        service.setCurrentOperation(smo);
        smo.run();
    }

    @Override
    public void onCanceled() {
        Logger.log("Impossible state. SMS sending cannot be canceled.");
    }
}
