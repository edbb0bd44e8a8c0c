/*
 * Continues a subscription once an interval has been chosen. It shows a cancellable progress
 * dialog, turns the chosen interval into a day count stored on the SubscriptionService, and starts
 * either the test payment or the instructions request, registering that request as the service's
 * current operation. It reads and writes the service's package fields directly, so it shares
 * purchaseData, the listener and the callbacks with the rest of the flow. A canceled choice goes
 * straight to the listener.
 */
package c.mpayments.android.flow;

import c.mpayments.android.PurchaseResponse;
import c.mpayments.android.operation.OperationContext;
import c.mpayments.android.operation2.TestPaymentOperation;
import c.mpayments.android.operation3.GetSubscriptionInstructionOperation;
import mpayments.android.util.Constants;
import mpayments.android.util.Logger;
import mpayments.android.util.ResourceLoader;

/**
 * A callback to handle ShowIntervalsOperation's subscription choice.
 */
class IntervalChoiceCallback implements OperationContext {

    final SubscriptionService service;

    IntervalChoiceCallback(SubscriptionService service) {
        this.service = service;
    }

    @Override
    public void onCompleted() {
        Logger.log("Product chosen and payment confirmed.");

        // Two resource strings joined by a newline, both read through the activity the service
        // holds.
        final String msg = ResourceLoader.getString(service.activityRef.get(),
                "processing_please_wait") + "\n"
                + ResourceLoader.getString(service.activityRef.get(),
                "processing_subscribing");
        // The cancel listener is attached before showing, so back on this dialog cancels the
        // running operations.
        service.purchaseData.getProgressDialog().setOnCancelListener(service.cancelListener);
        service.purchaseData.setProgressMessage(msg);

        service.purchaseData.setProgressShown(true);
        service.purchaseData.getProgressDialog().show();

        // Maps the interval to days for buildResponse: year 365, month 30, week 7, anything else
        // 1.
        String intervalName = service.purchaseData.getSelectedItem().getInterval();
        // getSelectedItem() must already hold the chosen item, whose interval string is compared
        // here; for example, a monthly item stores 30.
        if (intervalName.equals(Constants.INTERVAL_ANNUALLY))
            service.interval = 365;
        else if (intervalName.equals(Constants.INTERVAL_MONTHLY))
            service.interval = 30;
        else if (intervalName.equals(Constants.INTERVAL_WEEKLY)) service.interval = 7;
        else service.interval = 1;

        // Test mode skips the instructions request and the SMS and reports straight to
        // statusCallback.
        if (service.purchaseData.getRequest().isTestModeEnabled()) {
            // in case of test mode .pay() operation ends with
            // this operation
            TestPaymentOperation paymentOperation = new TestPaymentOperation(
                    service.statusCallback, service.purchaseData);
            // Registered before run() so that the cancel listener attached above finds the
            // operation in place while it runs.
            service.setCurrentOperation(paymentOperation);
            paymentOperation.run();
        } else {
            GetSubscriptionInstructionOperation getInstructions = new GetSubscriptionInstructionOperation(
                    service.smsFlowCallback, service.purchaseData);
            service.setCurrentOperation(getInstructions);
            getInstructions.run();
        }
    }

    @Override
    public void onFailed() {
        // Only logged; no message is shown and the listener is not notified.
        Logger.log("Impossible state.");
    }

    @Override
    public void onCanceled() {
        Logger.log("Product choosing operation CANCELED.");

        // The response is built from the service's current purchaseData, although no payment has
        // started.
        final PurchaseResponse response = service.buildResponse();

        // Cancelling the choice only notifies the listener, and only if it is still alive. No
        // dialog is shown.
        if (service.listenerRef.get() != null) {
            service.listenerRef.get().onPurchaseCanceled(response);
        }
    }
}
