/*
 * Reports a failed purchase: completion builds a purchase response and passes it to the listener's
 * onPurchaseFailed. Failed and canceled outcomes do nothing.
 */
package c.mpayments.android.flow;

import c.mpayments.android.PurchaseResponse;
import c.mpayments.android.operation.OperationContext;

/**
 * Handles failure scenarios.
 * 
 */
class FailureCallback implements OperationContext {

	final OneTimePaymentFlow manager;

	FailureCallback(OneTimePaymentFlow manager) {
		this.manager = manager;
	}

	@Override
	public void onCompleted() {
		// notify for failure and finish
		PurchaseResponse response = manager.buildPurchaseResponse();
		// When the listener reference yields null, the failure is not reported.
		if (manager.listenerRef.get() != null) {
			manager.listenerRef.get().onPurchaseFailed(response);
		}
	}

	@Override
	public void onFailed() {  }

	@Override
	public void onCanceled() {  }

}
