/*
 * Receives the outcome of the failed-condition dialog of OfflinePaymentFlow. On completion it
 * builds a response from the flow's purchase data and sends it to onPurchaseFailed if the weakly
 * held listener is still reachable; the other two outcomes are only logged.
 */
package c.mpayments.android.flow;

import c.mpayments.android.PurchaseResponse;
import c.mpayments.android.operation.OperationContext;
import mpayments.android.util.Logger;

/**
 * Ends an offline purchase that a failed payment condition stopped: once the user leaves the
 * condition dialog, the purchase is reported as failed.
 */
class ConditionFailedCallback implements OperationContext {

	final OfflinePaymentFlow offlineService;

	ConditionFailedCallback(OfflinePaymentFlow offlineService) {
		this.offlineService = offlineService;
	}

	@Override
	public void onCompleted() {
		Logger.debug("Payment condition not met, purchase failed.");
		// Built before the listener check, from the Transaction that the latest start created.
		PurchaseResponse response = offlineService.buildPurchaseResponse();
		if (offlineService.listenerRef.get() != null) {
			offlineService.listenerRef.get().onPurchaseFailed(response);
		}
	}

	@Override
	public void onFailed() {
		Logger.debug("Impossible state.");
	}

	@Override
	public void onCanceled() {
		Logger.debug("Impossible state.");
	}
}
