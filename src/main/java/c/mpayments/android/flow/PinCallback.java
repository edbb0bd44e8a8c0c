/*
 * Handles the outcome of the PIN step of a OneTimePaymentFlow. Once the PIN is obtained, it starts
 * a PinUpdateTransactionOperation reporting to pinUpdateCallback. Failure shows a try-again
 * message and cancellation a canceled title, each with the note that nothing was charged. Both
 * report to failureCallback.
 */
package c.mpayments.android.flow;

import c.mpayments.android.operation.OperationContext;
import c.mpayments.android.operation2.PinUpdateTransactionOperation;
import c.mpayments.android.operation2.ShowMessageOperation;
import mpayments.android.util.Logger;
import mpayments.android.util.ResourceLoader;

class PinCallback implements OperationContext {

	final OneTimePaymentFlow manager;

	PinCallback(OneTimePaymentFlow manager) {
		this.manager = manager;
	}

	@Override
	public void onCompleted() {
		Logger.log("Succesfuly got the PIN.", "CentiliPaymentService");
		PinUpdateTransactionOperation op = new PinUpdateTransactionOperation(manager.pinUpdateCallback, this.manager.paymentModel);
		// The operation is registered before running so the progress dialog's cancel listener can
		// stop it.
		OneTimePaymentFlow.setCurrentOperation(manager, op);
		op.run();
	}

	@Override
	public void onFailed() {
		ShowMessageOperation message = new ShowMessageOperation(manager.failureCallback, this.manager.paymentModel);
		message.setTitle(ResourceLoader.getString(manager.contextRef.get(), "purchase_unsuccessfull"));
		message.setMessage(ResourceLoader.getString(manager.contextRef.get(), "please_try_again") + "\n" + 
				ResourceLoader.getString(manager.contextRef.get(), "nothing_charged_note"));
		OneTimePaymentFlow.setCurrentOperation(manager, message);
		message.run();
	}

	@Override
	public void onCanceled() {
		// Cancel here shows only the nothing-charged note, without the "has been canceled" line
		// used on the cancelCallback paths.
		ShowMessageOperation message = new ShowMessageOperation(manager.failureCallback, this.manager.paymentModel);
		message.setTitle(ResourceLoader.getString(manager.contextRef.get(), "purchase_canceled"));
		message.setMessage(ResourceLoader.getString(manager.contextRef.get(), "nothing_charged_note"));
		OneTimePaymentFlow.setCurrentOperation(manager, message);
		message.run();
	}

}
