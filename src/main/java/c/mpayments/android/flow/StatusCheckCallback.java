/*
 * Continues a one-time purchase after the server answers the instructed step. On success it starts
 * the status check. Failure tells the user nothing was charged. Cancel warns that the bill may
 * still be charged, because the step may already have reached the operator. Each message ends
 * through the flow's failureCallback or cancelCallback.
 */
package c.mpayments.android.flow;

import c.mpayments.android.operation.OperationContext;
import c.mpayments.android.operation2.ShowMessageOperation;
import mpayments.android.util.ResourceLoader;

/**
 * Handles the server's answer to the instructed step (the PIN, the confirmation or the request to
 * continue over the mobile network). Once it is accepted, the status check decides how the
 * purchase ends.
 */
class StatusCheckCallback implements OperationContext {

	final OneTimePaymentFlow manager;

	StatusCheckCallback(OneTimePaymentFlow manager) {
		this.manager = manager;
	}

	@Override
	public void onCompleted() {
		// The listener is not told here; the status check decides the result.
		manager.checkTransactionStatus();
	}

	@Override
	public void onFailed() {
		// After this message closes, failureCallback ends the purchase.
		ShowMessageOperation op = new ShowMessageOperation(manager.failureCallback, manager.paymentModel);
		op.setTitle(ResourceLoader.getString(manager.contextRef.get(), "purchase_unsuccessfull"));
		op.setMessage(ResourceLoader.getString(manager.contextRef.get(), "please_try_again") + "\n" +
				ResourceLoader.getString(manager.contextRef.get(), "nothing_charged_note"));
		OneTimePaymentFlow.setCurrentOperation(manager, op);
		op.run();
	}

	@Override
	public void onCanceled() {
		// This cancel text matches PurchaseStatusCallback's, warning of a possible charge rather
		// than saying nothing was charged.
		ShowMessageOperation op = new ShowMessageOperation(manager.cancelCallback, manager.paymentModel);
		op.setTitle(ResourceLoader.getString(manager.contextRef.get(), "purchase_canceled"));
		op.setMessage(ResourceLoader.getString(manager.contextRef.get(), "purchase_has_been_canceled") + "\n" +
				ResourceLoader.getString(manager.contextRef.get(), "phone_bill_maybe_charged"));
		OneTimePaymentFlow.setCurrentOperation(manager, op);
		op.run();
	}

}
