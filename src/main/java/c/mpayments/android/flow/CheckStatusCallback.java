/*
 * Handles the choice made in the pending-transaction dialog. Completion checks the status of the
 * stored earlier subscription. Failure shows a purchase-canceled message that reports to the
 * subscribe-failed callback. Cancellation skips the pending check and starts a fresh purchase with
 * the interval fetch.
 */
package c.mpayments.android.flow;

import c.mpayments.android.operation.OperationContext;
import c.mpayments.android.operation2.ShowMessageOperation;
import mpayments.android.util.Logger;
import mpayments.android.util.ResourceLoader;

/**
 * A callback class to handle result of 'ShowPendingTransactionDialogOperation'.
 */
class CheckStatusCallback implements OperationContext {

    final SubscriptionService service;

    CheckStatusCallback(SubscriptionService service) {
        this.service = service;
    }

    @Override
    public void onCompleted() {
        service.checkPreviousPurchase();
    }

    @Override
    public void onFailed() {
        final ShowMessageOperation smo = new ShowMessageOperation(
                service.subscribeFailedCallback, service.purchaseData);
        smo.setTitle(ResourceLoader.getString(service.activityRef.get(),
                "purchase_canceled"));
        smo.setMessage(ResourceLoader.getString(service.activityRef.get(),
                "nothing_charged_note"));

        // The message is registered before run, so the service's pause, stop and configuration
        // hooks reach this operation instead of the finished dialog.
        service.setCurrentOperation(smo);
        smo.run();
    }

    @Override
    public void onCanceled() {
        Logger.log("Continuing with normal purchase flow.");
        service.startPurchase();
    }
}
