/*
 * Reports the outcome of rechecking a stored pending transaction through the OneTimePaymentFlow's
 * listener. Every outcome sends the response already held in paymentModel rather than a newly
 * built one. Only completed and failed remove the transaction id from TransactionStore, and they
 * do so before the listener is told. Canceled and still-pending leave it stored, so a later check
 * can find it again.
 */
package c.mpayments.android.flow;

import c.mpayments.android.PurchaseResponse;
import c.mpayments.android.operation.PurchaseFlow;
import mpayments.android.util.Logger;
import mpayments.android.util.TransactionStore;

/**
 * Reports the status of a stored pending transaction, as the pending check finds it, to the
 * purchase listener. The stored response of that transaction is what the listener gets; a final
 * result removes it from the store.
 */
class PendingCheckCallback implements PurchaseFlow {

	/**
	 * Supplies paymentModel, which holds both the stored response and the transaction id, and
	 * listenerRef.
	 */
	final OneTimePaymentFlow manager;

	PendingCheckCallback(OneTimePaymentFlow manager) {
		this.manager = manager;
	}

	@Override
	public void onCompleted() {
		Logger.log("Pending transaction COMPLETED.");
		PurchaseResponse response = manager.paymentModel.getPurchaseResponse();
		// Removed before notifying, so a listener that starts a new purchase no longer sees this
		// transaction as pending.
		TransactionStore.removeTransactionId(response.getTransactionId(), manager.paymentModel);
		if (manager.listenerRef.get() != null) {
			manager.listenerRef.get().onPurchaseSuccess(response);
		}
	}

	@Override
	public void onFailed() {
		Logger.log("Pending transaction FAILED.");
		PurchaseResponse response = manager.paymentModel.getPurchaseResponse();
		// A failed transaction is dropped from the store just like a completed one; only its
		// listener call differs.
		TransactionStore.removeTransactionId(response.getTransactionId(), manager.paymentModel);
		if (manager.listenerRef.get() != null) {
			manager.listenerRef.get().onPurchaseFailed(response);
		}
	}

	@Override
	public void onCanceled() {
		// Nothing is removed here, so the transaction stays stored and can be checked again later.
		Logger.log("Pending transaction check CANCELED.");
		if (manager.listenerRef.get() != null) {
			manager.listenerRef.get().onPurchaseCanceled(manager.paymentModel.getPurchaseResponse());
		}
	}

	@Override
	public void onPending() {
		// The transaction stays stored; the listener gets the same stored response once more.
		Logger.log("Pending transaction still PENDING.");
		if (manager.listenerRef.get() != null) {
			manager.listenerRef.get().onPurchasePending(manager.paymentModel.getPurchaseResponse());
		}
	}

}
