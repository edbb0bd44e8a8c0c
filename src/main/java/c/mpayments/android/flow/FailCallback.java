/*
 * Holds the OfflinePaymentFlow that created it. When the message operation reports completion, it
 * builds the response from the flow's current purchase data and passes it to onPurchaseFailed only
 * if the weakly held listener is still alive.
 */
package c.mpayments.android.flow;

import c.mpayments.android.PurchaseResponse;
import c.mpayments.android.operation.OperationContext;
import mpayments.android.util.Logger;

/**
 * Reports an offline purchase as failed once its failure message is closed.
 */
class FailCallback implements OperationContext {

	final OfflinePaymentFlow offlineService;

	FailCallback(OfflinePaymentFlow offlineService) {
		this.offlineService = offlineService;
	}

	@Override
	public void onCompleted() {
		// notify for failure and finish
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
