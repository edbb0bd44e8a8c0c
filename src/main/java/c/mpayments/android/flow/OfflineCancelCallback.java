/*
 * Holds the OfflinePaymentFlow that created it. On completion it builds the response from the
 * flow's purchase data and hands it to onPurchaseCanceled only while the weakly held listener is
 * still alive; failure and cancel are only logged.
 */
package c.mpayments.android.flow;

import c.mpayments.android.PurchaseResponse;
import c.mpayments.android.operation.OperationContext;
import mpayments.android.util.Logger;

/**
 * Reports an offline purchase as canceled once its cancellation message is closed.
 */
class OfflineCancelCallback implements OperationContext {

	final OfflinePaymentFlow offlineService;

	OfflineCancelCallback(OfflinePaymentFlow offlineService) {
		this.offlineService = offlineService;
	}

	@Override
	public void onCompleted() {
		PurchaseResponse response = offlineService.buildPurchaseResponse();
		if (offlineService.listenerRef.get() != null) {
			offlineService.listenerRef.get().onPurchaseCanceled(response);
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
