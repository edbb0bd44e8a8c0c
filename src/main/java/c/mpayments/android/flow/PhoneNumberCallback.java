/*
 * Continues a one-time purchase after the phone-number step. On success the payment initialization
 * runs again on the same paymentModel, now reporting to paymentInitRetryCallback. Failure and
 * cancel each show a message whose closing reaches failureCallback or cancelCallback. Both
 * messages say nothing was charged, since no payment was initialized.
 */
package c.mpayments.android.flow;

import c.mpayments.android.operation.purchase.PaymentInitializationOperation;
import c.mpayments.android.operation2.ShowMessageOperation;
import c.mpayments.android.operation.OperationContext;
import mpayments.android.util.Logger;
import mpayments.android.util.ResourceLoader;

/**
 * Handles the phone number the user entered when the server asked for one: the payment
 * initialization runs again, now with the number.
 */
class PhoneNumberCallback implements OperationContext {

	final OneTimePaymentFlow manager;

	PhoneNumberCallback(OneTimePaymentFlow manager) {
		this.manager = manager;
	}

	@Override
	public void onCompleted() {
		Logger.log("Got the phone number. Initializing the payment again.");
		// Uses paymentInitRetryCallback, not the callback of the first initialization, so the
		// retry's result is handled separately.
		PaymentInitializationOperation op = new PaymentInitializationOperation(manager.paymentInitRetryCallback, manager.paymentModel);
		// Replaces the phone-number step as the flow's current operation before it starts.
		OneTimePaymentFlow.setCurrentOperation(manager, op);
		op.run();
	}

	@Override
	public void onFailed() {
		// After the user closes this message, failureCallback reports the failure.
		ShowMessageOperation op = new ShowMessageOperation(manager.failureCallback, manager.paymentModel);
		op.setTitle(ResourceLoader.getString(manager.contextRef.get(), "purchase_unsuccessfull"));
		op.setMessage(ResourceLoader.getString(manager.contextRef.get(), "please_try_again") + "\n" +
				ResourceLoader.getString(manager.contextRef.get(), "nothing_charged_note"));
		OneTimePaymentFlow.setCurrentOperation(manager, op);
		op.run();
	}

	@Override
	public void onCanceled() {
		// Cancel has its own title and goes through cancelCallback, but like failure it notes that
		// nothing was charged.
		ShowMessageOperation op = new ShowMessageOperation(manager.cancelCallback, manager.paymentModel);
		op.setTitle(ResourceLoader.getString(manager.contextRef.get(), "purchase_canceled"));
		op.setMessage(ResourceLoader.getString(manager.contextRef.get(), "purchase_has_been_canceled") + "\n" +
				ResourceLoader.getString(manager.contextRef.get(), "nothing_charged_note"));
		OneTimePaymentFlow.setCurrentOperation(manager, op);
		op.run();
	}

}
