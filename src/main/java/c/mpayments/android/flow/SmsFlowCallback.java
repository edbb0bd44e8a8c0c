/*
 * Drives a subscription once its instructions arrive. It stores the transaction id as pending,
 * then starts two operations back to back: an SMS send held in the service's additional slot, and
 * a transaction-status check held in the current slot. Failure or cancel of the instructions step
 * shows a message that reports to the subscribe-failed or subscribe-canceled callback.
 */
package c.mpayments.android.flow;

import c.mpayments.android.operation.BaseOperation;
import c.mpayments.android.operation.OperationContext;
import c.mpayments.android.operation2.CheckTransactionStatusOperation;
import c.mpayments.android.operation2.ShowMessageOperation;
import c.mpayments.android.operation2.SmsSendOperation;
import mpayments.android.util.Constants;
import mpayments.android.util.Logger;
import mpayments.android.util.ResourceLoader;

/**
 * A callback to handle result of get instructions operation.
 */
class SmsFlowCallback implements OperationContext {

    final SubscriptionService service;

    SmsFlowCallback(SubscriptionService service) {
        this.service = service;
    }

    @Override
    public void onCompleted() {
        // The id is saved before anything is sent, so a later start() finds it through
        // hasStoredTransactions while it stays stored.
        String tranId = service.purchaseData.getInstructions().getTransactionId().toString();
        service.storeTransactionId(tranId);

        // do actual sms send

        // check flow type
        if (!service.purchaseData.getInstructions().getFlow()
                .equals(
                        Constants.FLOW_PREMIUM)) {
            // A non-premium flow is only logged; the send below goes ahead either way.
            Logger.log("Flow is NOT PREMIUM!. Trying to sent SMS anyway");
        }

        final String msg = ResourceLoader.getString(service.activityRef.get(),
                "processing_please_wait") + "\n"
                + ResourceLoader.getString(service.activityRef.get(),
                "processing2");
        // Backing out of the dialog from here reaches ServiceCancelListener, which stops both
        // operations started below.
        service.purchaseData.getProgressDialog().setOnCancelListener(service.cancelListener);
        service.purchaseData.setProgressMessage(msg);

        // 1. send SMS
        BaseOperation sendSms = new SmsSendOperation(service.smsSendCallback,
                service.purchaseData, true);
        // first set additional ops
        service.setOperation(sendSms, true);
        // The send goes in the additional slot so the status check can take the current slot next.
        // Both run without waiting for each other; the send's result comes back through
        // SmsSendCallback.
        sendSms.run();

        final String additionalMsg = ResourceLoader.getString(
                service.activityRef.get(), "processing_please_wait") + "\n"
                + ResourceLoader.getString(
                service.activityRef.get(), "processing_subscription");

        // The progress text switches to the subscription message as soon as the send has been
        // started.
        service.purchaseData.setProgressMessage(additionalMsg);

        final String msg2 = ResourceLoader.getString(service.activityRef.get(),
                "purchase_wait");

        // 2. check the transaction status
        CheckTransactionStatusOperation getPurchaseOffer = new CheckTransactionStatusOperation(
                service.statusCallback, service.purchaseData, true,
                msg2);
        // msg2 is handed to the status check as its extra wait message. Registering the check as
        // current puts it under pause, stop, resume and recreate.
        service.setCurrentOperation(getPurchaseOffer);
        getPurchaseOffer.run();
    }

    @Override
    public void onFailed() {
        Logger.log("Get instructions operation FAILED.");

        final String title = ResourceLoader.getString(service.activityRef.get(),
                "subscription_subscribe_failed");
        String msg = ResourceLoader.getString(service.activityRef.get(),
                "subscription_init_failed");
        // The null check covers a failure with no instructions stored; the init-error text is used
        // only for STATUS_INIT_ERROR.
        if (service.purchaseData.getInstructions() != null
                && service.purchaseData.getInstructions().getStatus().equals(
                Constants.STATUS_INIT_ERROR)) {

            msg = ResourceLoader.getString(service.activityRef.get(),
                    "purchase_init_error_status");
        }
        msg += "\n" + ResourceLoader.getString(service.activityRef.get(),
                "nothing_charged_note");

        final ShowMessageOperation smo = new ShowMessageOperation(
                service.subscribeFailedCallback, service.purchaseData);
        smo.setTitle(title);
        smo.setMessage(msg);

        service.setCurrentOperation(smo);
        smo.run();
    }

    @Override
    public void onCanceled() {
        Logger.log("Get instructions operation CANCELED.");

        // The cancel message reports to subscribeCanceledCallback, the failure message to
        // subscribeFailedCallback.
        final ShowMessageOperation smo = new ShowMessageOperation(
                service.subscribeCanceledCallback, service.purchaseData);
        smo.setTitle(ResourceLoader.getString(service.activityRef.get(),
                "subscription_canceled"));
        smo.setMessage(ResourceLoader.getString(service.activityRef.get(),
                "subscription_canceled_details")
                + "\n"
                + ResourceLoader.getString(service.activityRef.get(),
                "nothing_charged_note"));

        service.setCurrentOperation(smo);
        smo.run();
    }
}
