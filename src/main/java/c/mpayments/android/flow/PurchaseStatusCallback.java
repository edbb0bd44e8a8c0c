/*
 * Turns the final or pending result of a one-time payment into TransactionStore updates and
 * listener calls. Outside test mode, completed and failed remove the transaction id and pending
 * saves the response. Canceled keeps the transaction stored. Completed and pending notify the
 * listener at once. Failed and canceled first show a message that failureCallback or
 * cancelCallback finishes, so the listener hears of them only after the user closes it.
 */
package c.mpayments.android.flow;

import c.mpayments.android.PurchaseResponse;
import c.mpayments.android.operation.PurchaseFlow;
import c.mpayments.android.operation2.ShowMessageOperation;
import mpayments.android.util.Logger;
import mpayments.android.util.ResourceLoader;
import mpayments.android.util.TransactionStore;

/**
 * Reports the result of a one-time payment, from the status check or from the test payment, to
 * the purchase listener. A pending transaction is stored until a final result removes it; test
 * mode stores none.
 */
class PurchaseStatusCallback implements PurchaseFlow {

	final OneTimePaymentFlow manager;

	PurchaseStatusCallback(OneTimePaymentFlow manager) {
		this.manager = manager;
	}

	@Override
	public void onCompleted() {
		Logger.log("Purchase COMPLETED.");
		// Test payments are never written to the store, so there is nothing to remove here.
		if (!manager.paymentModel.getRequest().isTestModeEnabled()) {
			TransactionStore.removeTransactionId(manager.paymentModel.getTransactionId(), manager.paymentModel);
		}
		PurchaseResponse response = manager.buildPurchaseResponse();
		if (manager.listenerRef.get() != null) {
			manager.listenerRef.get().onPurchaseSuccess(response);
		}
	}

	@Override
	public void onPending() {
		Logger.log("Purchase PENDING.");
		// Built before saving, because this same response object is what gets stored and later
		// reported by the pending check.
		PurchaseResponse response = manager.buildPurchaseResponse();
		if (!manager.paymentModel.getRequest().isTestModeEnabled()) {
			// Saved so that a later purchase can offer to recheck it through the pending dialog.
			TransactionStore.savePendingResponse(response, manager.paymentModel);
		}
		if (manager.listenerRef.get() != null) {
			manager.listenerRef.get().onPurchasePending(response);
		}
	}

	@Override
	public void onFailed() {
		Logger.log("Purchase FAILED.");
		if (!manager.paymentModel.getRequest().isTestModeEnabled()) {
			// Removed before the message is shown, so the failed transaction is gone even if the
			// user never closes the message.
			TransactionStore.removeTransactionId(manager.paymentModel.getTransactionId(), manager.paymentModel);
		}
		// The failure reaches the listener through failureCallback once the message closes.
		ShowMessageOperation op = new ShowMessageOperation(manager.failureCallback, manager.paymentModel);
		op.setTitle(ResourceLoader.getString(manager.contextRef.get(), "purchase_unsuccessfull"));
		op.setMessage(ResourceLoader.getString(manager.contextRef.get(), "please_try_again") + "\n" +
				ResourceLoader.getString(manager.contextRef.get(), "nothing_charged_note"));
		OneTimePaymentFlow.setCurrentOperation(manager, op);
		op.run();
	}

	/**
	 * The user stopped waiting, or the server canceled: the transaction stays stored, since it may
	 * still be charged.
	 */
	@Override
	public void onCanceled() {
		Logger.log("Purchase CANCELED.");
		// Of the four outcomes, only cancel dismisses the progress dialog itself.
		manager.paymentModel.dismissProgressDialog();
		ShowMessageOperation op = new ShowMessageOperation(manager.cancelCallback, manager.paymentModel);
		op.setTitle(ResourceLoader.getString(manager.contextRef.get(), "purchase_canceled"));
		op.setMessage(ResourceLoader.getString(manager.contextRef.get(), "purchase_has_been_canceled") + "\n" +
				ResourceLoader.getString(manager.contextRef.get(), "phone_bill_maybe_charged"));
		OneTimePaymentFlow.setCurrentOperation(manager, op);
		op.run();
	}

}
