/*
 * Handles the result of fetching unsubscribe instructions for an UnsubscribeService. On success it
 * starts the SMS send and then a transaction-status check, which reports to the service's
 * unsubscribeResultCallback. On failure or cancel it shows a message that reports to
 * failureCallback or cancelCallback. Before each operation runs, it is made the service's current
 * operation, so CancelDialogListener and the lifecycle hooks act on the step that is running.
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

class GetInstructionsCallback implements OperationContext {

    final UnsubscribeService service;

    GetInstructionsCallback(UnsubscribeService service) {
        this.service = service;
    }

    @Override
    public void onCompleted() {

        Logger.debug("Flow is: " + service.paymentSession.getInstructions().getFlow());

        // The progress text is the "please wait" line, a newline, and a second line naming the
        // step. It is rewritten before each operation starts.
        String progressText = ResourceLoader.getString(service.activityRef.get(),"processing_please_wait") + "\n" + ResourceLoader.getString(service.activityRef.get(),"processing2");
        service.paymentSession.setProgressMessage(progressText);

        // The send result goes to smsCallback. On success that callback only logs, and on failure
        // it stops the current operation and shows a failure message.
        BaseOperation op = new SmsSendOperation(
                service.smsCallback,
                service.paymentSession,
                true
        );
        UnsubscribeService.changeOperation(service, op);
        op.run();

        // From here on the back key no longer cancels the progress dialog, so CancelDialogListener
        // cannot stop the flow once SMS sending has started.
        service.paymentSession.getProgressDialog().setCancelable(false);

        progressText = ResourceLoader.getString(service.activityRef.get(),"processing_please_wait") + "\n" + ResourceLoader.getString(service.activityRef.get(),"processing_unsubscribing");
        service.paymentSession.setProgressMessage(progressText);

        String progressMessage = ResourceLoader.getString(service.activityRef.get(), "purchase_wait");
        CheckTransactionStatusOperation op2 = new CheckTransactionStatusOperation(
                service.unsubscribeResultCallback,
                service.paymentSession,
                true,
                progressMessage
        );
        // The status check replaces the SMS operation as current as soon as op.run() returns. A
        // later SMS failure in SmsSendingCallback therefore stops whichever operation is current
        // at that moment.
        UnsubscribeService.changeOperation(service, op2);
        op2.run();
    }

    @Override
    public void onFailed() {

        Logger.debug("Get instructions operation FAILED.");

        String title = ResourceLoader.getString(service.activityRef.get(), "subscription_unsubscribe_failed");

        String message = ResourceLoader.getString(service.activityRef.get(), "subscription_unsubscribe_init_failed");
        // Handling custom MNO failures
        if (service.paymentSession.getInstructions() != null) {
            // Only the init-error status swaps in its own message. Any other status, or no
            // instructions at all, keeps the generic init-failure text.
            if (service.paymentSession.getInstructions().getStatus().equals(Constants.STATUS_INIT_ERROR)) {
                message = ResourceLoader.getString(service.activityRef.get(),"purchase_init_error_status");
            }
        }
        // The nothing-charged note is always appended after a newline, whichever message was
        // chosen above.
        message += "\n" + ResourceLoader.getString(service.activityRef.get(), "nothing_charged_note");

        ShowMessageOperation op = new ShowMessageOperation(service.failureCallback, service.paymentSession);
        op.setTitle(title);
        op.setMessage(message);

        UnsubscribeService.changeOperation(service, op);
        op.run();
    }

    @Override
    public void onCanceled() {

        Logger.debug("Get instructions operation CANCELED.");

        ShowMessageOperation op = new ShowMessageOperation(service.cancelCallback, service.paymentSession);
        op.setTitle(ResourceLoader.getString(service.activityRef.get(),"subscription_unsubscribe_canceled"));
        op.setMessage(ResourceLoader.getString(service.activityRef.get(),"subscription_state_unchanged"));

        UnsubscribeService.changeOperation(service, op);
        op.run();
    }
}
