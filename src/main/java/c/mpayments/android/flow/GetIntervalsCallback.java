/*
 * Handles the result of fetching subscription intervals, the first network step of an unsubscribe.
 * On success the request's test-mode flag picks either a simulated test payment or the fetch of
 * unsubscribe instructions. On failure it builds a message from the subscription status, and on
 * cancel it builds a state-unchanged message; both are shown through a ShowMessageOperation. Each
 * new operation is set as the service's current operation before it runs.
 */
package c.mpayments.android.flow;

import c.mpayments.android.operation.OperationContext;
import c.mpayments.android.operation2.ShowMessageOperation;
import c.mpayments.android.operation2.TestPaymentOperation;
import c.mpayments.android.operation3.GetUnsubscribeInstructionOperation;
import mpayments.android.util.Constants;
import mpayments.android.util.Logger;
import mpayments.android.util.ResourceLoader;

class GetIntervalsCallback implements OperationContext {

    final UnsubscribeService service;

    GetIntervalsCallback(UnsubscribeService service) {
        this.service = service;
    }

    @Override
    public void onCompleted() {

        if (service.paymentSession.getRequest().isTestModeEnabled()) {

            // Test mode skips the instruction and SMS steps. TestPaymentOperation reports straight
            // to unsubscribeResultCallback, the same callback the status check reports to in live
            // mode.
            TestPaymentOperation op = new TestPaymentOperation(service.unsubscribeResultCallback, service.paymentSession, false);
            UnsubscribeService.changeOperation(service, op);
            op.run();

        } else {

            // Live mode continues in GetInstructionsCallback, which sends the SMS and then checks
            // the transaction status.
            GetUnsubscribeInstructionOperation op = new GetUnsubscribeInstructionOperation(service.instructionsCallback, service.paymentSession);
            UnsubscribeService.changeOperation(service, op);
            op.run();
        }
    }

    @Override
    public void onFailed() {

        Logger.debug("Get intervals operation FAILED.");

        String title = ResourceLoader.getString(service.activityRef.get(),"subscription_unsubscribe_failed");
        String message = ResourceLoader.getString(service.activityRef.get(),"subscription_unsubscribe_failed_generic");

        // With no subscription set, only the generic text is used. Otherwise at most one known
        // status adds a reason after a space, and an unknown status adds nothing.
        if (service.paymentSession.getSubscription() != null) {
            if (service.paymentSession.getSubscription().getStatus().equals(Constants.STATUS_UNSUPPORTED_MNO)) {
                message += " " + ResourceLoader.getString(service.activityRef.get(),"subscription_unsupported_mno");
            } else if (service.paymentSession.getSubscription().getStatus().equals(Constants.STATUS_UNSUPPORTED_COUNTRY)) {
                message += " " + ResourceLoader.getString(service.activityRef.get(),"subscription_unsupported_country");
            } else if (service.paymentSession.getSubscription().getStatus().equals(Constants.STATUS_UNEXISTING_SERVICE)) {
                // For these two statuses String.format gets the "subscription_unsubscribe" text as
                // its only argument. The message then reads: generic text, a space, the formatted
                // reason.
                message += " " + String.format(ResourceLoader.getString(service.activityRef.get(),"subscription_unexisting_service"), ResourceLoader.getString(service.activityRef.get(),"subscription_unsubscribe"));
            } else if (service.paymentSession.getSubscription().getStatus().equals(Constants.STATUS_DISABLED_SERVICE)) {
                message += " " + String.format(ResourceLoader.getString(service.activityRef.get(),"subscription_disabled_service"), ResourceLoader.getString(service.activityRef.get(),"subscription_unsubscribe"));
            }
        }

        // The auto-unsubscribe note ends every failure message, after a newline.
        message += "\n" + ResourceLoader.getString(service.activityRef.get(),"subscription_auto_unsubscribe_note");

        ShowMessageOperation op = new ShowMessageOperation(service.failureCallback, service.paymentSession);
        op.setTitle(title);
        op.setMessage(message);

        UnsubscribeService.changeOperation(service, op);
        op.run();
    }

    @Override
    public void onCanceled() {

        Logger.debug("Get products operation CANCELED.");

        ShowMessageOperation op = new ShowMessageOperation(service.cancelCallback, service.paymentSession);
        op.setTitle(ResourceLoader.getString(service.activityRef.get(),"subscription_unsubscribe_canceled"));
        op.setMessage(ResourceLoader.getString(service.activityRef.get(),"subscription_state_unchanged"));

        UnsubscribeService.changeOperation(service, op);
        op.run();
    }
}
