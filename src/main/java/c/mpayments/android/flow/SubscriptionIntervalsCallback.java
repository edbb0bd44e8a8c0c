/*
 * Moves a subscription from its 'get intervals' request to the next step. On success it shows the
 * interval choice, which reports to intervalChoiceCallback. On failure it picks a message from the
 * subscription status and shows it. After that message closes, subscribeFailedCallback reports the
 * failure. On cancel it shows a cancel message that ends through subscribeCanceledCallback. In
 * every branch the new operation is registered with setCurrentOperation before it runs.
 */
package c.mpayments.android.flow;

import c.mpayments.android.operation.OperationContext;
import c.mpayments.android.operation2.ShowMessageOperation;
import c.mpayments.android.operation3.ShowIntervalsOperation;
import mpayments.android.util.Constants;
import mpayments.android.util.Logger;
import mpayments.android.util.ResourceLoader;

/**
 * A callback to handle results of subscription
 * 'get intervals' operation.
 */
class SubscriptionIntervalsCallback implements OperationContext {

    /**
     * Provides purchaseData, activityRef and the follow-on callbacks each branch needs.
     */
    final SubscriptionService service;

    SubscriptionIntervalsCallback(SubscriptionService service) {
        this.service = service;
    }

    @Override
    public void onCompleted() {
        // The user picks an interval next; the choice is handled by IntervalChoiceCallback.
        final ShowIntervalsOperation scr = new ShowIntervalsOperation(
                service.intervalChoiceCallback, service.purchaseData);
        // Made current before run(), so the service refers to the interval screen while it is
        // shown.
        service.setCurrentOperation(scr);
        scr.run();
    }

    @Override
    public void onFailed() {
        Logger.log("Get products operation FAILED.");

        // The title is the same for every failure; only the message text depends on the status.
        final String title = ResourceLoader.getString(service.activityRef.get(),
                "subscription_subscribe_failed");
        // The generic text stays when products are null or their status matches none of the cases
        // below.
        String msg = ResourceLoader.getString(service.activityRef.get(),
                "subscription_fail_generic");

        // Guards getStatus(); products may be missing when the request failed.
        if (service.purchaseData.getSubscription() != null) {
            // Statuses are compared with case-sensitive equals; a status matching no constant
            // keeps the generic text. For example, a STATUS_UNSUPPORTED_COUNTRY status selects the
            // unsupported-country text. getStatus() is called directly, so it must be non-null
            // when a subscription is present.
            if (service.purchaseData.getSubscription().getStatus().equals(
                    Constants.STATUS_UNSUPPORTED_MNO)) {
                msg = ResourceLoader.getString(service.activityRef.get(),
                        "subscription_unsupported_mno");
            } else if (service.purchaseData.getSubscription().getStatus().equals(
                    Constants.STATUS_UNSUPPORTED_COUNTRY)) {
                msg = ResourceLoader.getString(service.activityRef.get(),
                        "subscription_unsupported_country");
            } else if (service.purchaseData.getSubscription().getStatus().equals(
                    Constants.STATUS_UNEXISTING_SERVICE)) {
                // This text is replaced on the next step by its formatted version.
                msg = ResourceLoader.getString(service.activityRef.get(),
                        "subscription_unexisting_service");

                // This text takes a format argument, which is filled with the "subscribe" string.
                // The disabled-service case below works the same way.
                msg = String.format(
                        msg,
                        ResourceLoader.getString(service.activityRef.get(),
                                "subscription_subscribe"));
            } else if (service.purchaseData.getSubscription().getStatus().equals(
                    Constants.STATUS_DISABLED_SERVICE)) {
                // Handled like the unexisting-service case: the text is loaded, then formatted
                // with the "subscribe" string.
                msg = ResourceLoader.getString(service.activityRef.get(),
                        "subscription_disabled_service");

                msg = String.format(
                        msg,
                        ResourceLoader.getString(service.activityRef.get(),
                                "subscription_subscribe"));
            }
        }

        // Once the user closes the message, subscribeFailedCallback reports the failure.
        final ShowMessageOperation smo = new ShowMessageOperation(
                service.subscribeFailedCallback, service.purchaseData);
        smo.setTitle(title);
        smo.setMessage(msg);

        // Registered as current before run(), as in the success branch.
        service.setCurrentOperation(smo);
        smo.run();
    }

    @Override
    public void onCanceled() {
        // Cancel skips the status lookup; its text is always the same.
        Logger.log("Get products operation CANCELED.");

        // The cancel message uses subscribeCanceledCallback, not the failure callback.
        final ShowMessageOperation smo = new ShowMessageOperation(
                service.subscribeCanceledCallback, service.purchaseData);

        smo.setTitle(ResourceLoader.getString(service.activityRef.get(),
                "subscription_canceled"));
        // Details and the nothing-charged note are joined by a newline into one message.
        smo.setMessage(ResourceLoader.getString(service.activityRef.get(),
                "subscription_canceled_details")
                + "\n"
                + ResourceLoader.getString(service.activityRef.get(),
                "nothing_charged_note"));

        service.setCurrentOperation(smo);
        smo.run();
    }
}
