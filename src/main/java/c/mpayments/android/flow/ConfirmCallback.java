/*
 * Follows the user's confirmation step in a OneTimePaymentFlow. Completion starts the operation
 * that sends the confirmation, and its result goes to confirmationSentCallback. Cancellation shows
 * a canceled message stating nothing was charged, then hands off to cancelCallback. Failure is not
 * expected and is only logged.
 */
package c.mpayments.android.flow;

import c.mpayments.android.operation.OperationContext;
import c.mpayments.android.operation2.SendConfirmationOperation;
import c.mpayments.android.operation2.ShowMessageOperation;
import mpayments.android.util.Logger;
import mpayments.android.util.ResourceLoader;

/**
 * Handles the user's confirmation. On success, the confirmation is sent to the server.
 */
class ConfirmCallback implements OperationContext {

	final OneTimePaymentFlow manager;

	ConfirmCallback(OneTimePaymentFlow manager) {
		this.manager = manager;
	}

	@Override
	public void onCompleted() {
		SendConfirmationOperation op = new SendConfirmationOperation(manager.confirmationSentCallback, this.manager.paymentModel, true);
		// The operation is registered as the flow's current operation before it runs, so the
		// back-cancel listener can find and stop it.
		OneTimePaymentFlow.setCurrentOperation(manager, op);
		op.run();
	}

	@Override
	public void onFailed() {
		// Impossible state.
		Logger.log("Reached impossible state.");
	}

	@Override
	public void onCanceled() {
		ShowMessageOperation fail = new ShowMessageOperation(manager.cancelCallback, this.manager.paymentModel);
		fail.setTitle(ResourceLoader.getString(manager.contextRef.get(), "purchase_canceled"));
		fail.setMessage(ResourceLoader.getString(manager.contextRef.get(), "purchase_has_been_canceled") + "\n" + ResourceLoader.getString(manager.contextRef.get(), "nothing_charged_note"));
		OneTimePaymentFlow.setCurrentOperation(manager, fail);
		fail.run();
	}

}
