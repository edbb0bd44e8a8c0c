/*
 * Closes a one-time purchase as canceled once the cancel message has been acknowledged, sending a
 * freshly built response to the listener.
 */
package c.mpayments.android.flow;

import c.mpayments.android.PurchaseResponse;
import c.mpayments.android.operation.OperationContext;
import mpayments.android.util.Logger;

/**
 * Ends a one-time purchase as canceled once the cancel message is closed.
 */
class PurchaseCancelCallback implements OperationContext {

	final OneTimePaymentFlow manager;

	PurchaseCancelCallback(OneTimePaymentFlow manager) {
		this.manager = manager;
	}

	/**
	 * Runs once the cancel message operation completes. The cancel is reported only if the
	 * listener is still reachable.
	 */
	@Override
	public void onCompleted() {
		// The response comes from the flow's current state at the moment the message is closed.
		PurchaseResponse response = manager.buildPurchaseResponse();
		if (manager.listenerRef.get() != null) {
			manager.listenerRef.get().onPurchaseCanceled(response);
		}
	}

	@Override
	public void onFailed() {
		// A message operation only completes.
		Logger.log("Impossible state.");
	}

	@Override
	public void onCanceled() {
		// Only logs; no listener call is made for this outcome.
		Logger.log("Impossible state.");
	}

}
