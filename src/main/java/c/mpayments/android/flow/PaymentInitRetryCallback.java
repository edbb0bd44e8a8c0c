/*
 * Handles the outcome of a step that, on completion, leads to fetching purchase instructions with
 * purchaseInstructionCallback. Failure shows a try-again message, and cancellation shows a
 * canceled title with the nothing-charged note. Both messages report to failureCallback.
 */
package c.mpayments.android.flow;

import c.mpayments.android.operation.OperationContext;
import c.mpayments.android.operation.purchase.GetPurchaseInstructionOperation;
import c.mpayments.android.operation2.ShowMessageOperation;
import mpayments.android.util.ResourceLoader;

/**
 * Continues to the purchase instructions once the previous step completes.
 */
class PaymentInitRetryCallback implements OperationContext {

	final OneTimePaymentFlow manager;

	PaymentInitRetryCallback(OneTimePaymentFlow manager) {
		this.manager = manager;
	}

	@Override
	public void onCompleted() {
		// This is the same instruction step that PaymentInitCallback starts on completion,
		// registered before it runs so a back press can stop it.
		GetPurchaseInstructionOperation op = new GetPurchaseInstructionOperation(manager.purchaseInstructionCallback, this.manager.paymentModel);
		OneTimePaymentFlow.setCurrentOperation(manager, op);
		op.run();
	}

	@Override
	public void onFailed() {
		final ShowMessageOperation op = new ShowMessageOperation(manager.failureCallback, this.manager.paymentModel);
		op.setTitle(ResourceLoader.getString(manager.contextRef.get(), "purchase_unsuccessfull"));
		op.setMessage(ResourceLoader.getString(manager.contextRef.get(), "please_try_again") + "\n" + 
				ResourceLoader.getString(manager.contextRef.get(), "nothing_charged_note"));
		OneTimePaymentFlow.setCurrentOperation(manager, op);
		op.run();
	}

	@Override
	public void onCanceled() {
		// The canceled message carries no "has been canceled" line, only the nothing-charged note.
		ShowMessageOperation op = new ShowMessageOperation(manager.failureCallback, this.manager.paymentModel);
		op.setTitle(ResourceLoader.getString(manager.contextRef.get(), "purchase_canceled"));
		op.setMessage(ResourceLoader.getString(manager.contextRef.get(), "nothing_charged_note"));
		OneTimePaymentFlow.setCurrentOperation(manager, op);
		op.run();
	}

}
