/*
 * Maps the three answers of the pending-transaction dialog onto the OneTimePaymentFlow. Completed
 * rechecks stored transactions, canceled goes on with a new purchase, and failed shows a message
 * before the flow's failureCallback ends the purchase.
 */
package c.mpayments.android.flow;

import c.mpayments.android.operation.OperationContext;
import c.mpayments.android.operation2.ShowMessageOperation;
import mpayments.android.util.Logger;
import mpayments.android.util.ResourceLoader;

/**
 * Handles the answer to the pending-transaction dialog shown before a new one-time purchase.
 */
class PendingDialogCallback implements OperationContext {

	final OneTimePaymentFlow manager;

	PendingDialogCallback(OneTimePaymentFlow manager) {
		this.manager = manager;
	}

	@Override
	public void onCompleted() {
		// The user chose to check the stored transactions.
		manager.checkPreviousPurchase();
	}

	@Override
	public void onFailed() {
		// The failure path uses the canceled title and reassures the user that nothing was
		// charged.
		ShowMessageOperation op = new ShowMessageOperation(manager.failureCallback, manager.paymentModel);
		op.setTitle(ResourceLoader.getString(manager.contextRef.get(), "purchase_canceled"));
		op.setMessage(ResourceLoader.getString(manager.contextRef.get(), "nothing_charged_note"));
		// Made the current operation before run(), as in the flow's other message steps.
		OneTimePaymentFlow.setCurrentOperation(manager, op);
		op.run();
	}

	/**
	 * Cancel here means the user declined the check, so the purchase continues as if nothing were
	 * stored.
	 */
	@Override
	public void onCanceled() {
		Logger.log("Continuing with normal purchase flow.");
		// The stored transactions stay as they are; the new purchase does not clear them.
		manager.startPurchase();
	}

}
