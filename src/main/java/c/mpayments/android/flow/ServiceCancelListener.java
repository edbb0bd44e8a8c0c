/*
 * Stops the subscription's work when the user backs out of the progress dialog. Each of the two
 * operation slots, current and additional (the SMS send started alongside the status check), is
 * stopped if it is set.
 */
package c.mpayments.android.flow;

import android.content.DialogInterface;

import mpayments.android.util.Logger;

/**
 * An event listener to handle cancellation of subscription service.
 */
class ServiceCancelListener implements DialogInterface.OnCancelListener {

    final SubscriptionService service;

    ServiceCancelListener(SubscriptionService service) {
        this.service = service;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        Logger.log("User canceled payment by pressing 'back' on the progress dialog.");

        if (service.getCurrentOperation() != null) {
            service.getCurrentOperation().stop();
        }

        // selectOperation(true) returns the additional-operation slot.
        if (service.selectOperation(true) != null) {
            service.selectOperation(true).stop();
        }
    }
}
