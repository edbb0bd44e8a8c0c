/*
 * Turns the end of an offline payment into a call on the purchase listener of the
 * OfflinePaymentFlow it wraps. Completed and pending build a response and pass it on right away.
 * Failed and canceled instead build a message operation, register it as the flow's current
 * operation and run it. The flow's failCallback or cancelCallback then handles the closed message.
 * Completed, failed and canceled dismiss the progress dialog first; pending leaves it showing.
 */
package c.mpayments.android.flow;

import c.mpayments.android.PurchaseResponse;
import c.mpayments.android.operation.PurchaseFlow;
import c.mpayments.android.operation2.ShowMessageOperation;
import mpayments.android.util.Logger;
import mpayments.android.util.ResourceLoader;

/**
 * Receives the outcome of the offline payment, the premium SMS or the test payment, and tells the
 * purchase listener; failure and cancel first show their message.
 */
class PaymentFlowCallback implements PurchaseFlow {

	/**
	 * The flow this callback reports for; its purchaseData, listenerRef, activityRef and its fail
	 * and cancel callbacks are all read from here.
	 */
	final OfflinePaymentFlow offlineService;

	PaymentFlowCallback(OfflinePaymentFlow offlineService) {
		this.offlineService = offlineService;
	}

	@Override
	public void onCompleted() {
		Logger.debug("Offline payment COMPLETED.");
		// Dismissed before the listener is called, so the dialog is gone before the app reacts to
		// the success.
		offlineService.purchaseData.dismissProgressDialog();
		PurchaseResponse response = offlineService.buildPurchaseResponse();
		// get() is checked before use; if it returns null the success is dropped without a call,
		// though the response is still built.
		if (offlineService.listenerRef.get() != null) {
			offlineService.listenerRef.get().onPurchaseSuccess(response);
		}
	}

	@Override
	public void onFailed() {
		Logger.debug("Offline payment FAILED.");
		offlineService.purchaseData.dismissProgressDialog();

		// failCallback runs when the user closes this message, so the failure reaches the listener
		// only after the message is dismissed.
		ShowMessageOperation op = new ShowMessageOperation(offlineService.failCallback, offlineService.purchaseData);
		op.setTitle(ResourceLoader.getString(offlineService.activityRef.get(), "purchase_unsuccessfull"));
		op.setMessage(ResourceLoader.getString(offlineService.activityRef.get(), "unable_to_send_sms") + "\n"
				+ ResourceLoader.getString(offlineService.activityRef.get(), "nothing_charged_note"));

		// Registered as the flow's current operation before run(), so the flow refers to this
		// message while it is shown.
		OfflinePaymentFlow.setCurrentOperation(offlineService, op);
		op.run();
	}

	@Override
	public void onCanceled() {
		Logger.debug("Offline payment CANCELED.");
		offlineService.purchaseData.dismissProgressDialog();

		ShowMessageOperation op = new ShowMessageOperation(offlineService.cancelCallback, offlineService.purchaseData);
		op.setTitle(ResourceLoader.getString(offlineService.activityRef.get(), "purchase_canceled"));
		op.setMessage(ResourceLoader.getString(offlineService.activityRef.get(), "purchase_has_been_canceled"));

		OfflinePaymentFlow.setCurrentOperation(offlineService, op);
		op.run();
	}

	@Override
	public void onPending() {
		PurchaseResponse response = offlineService.buildPurchaseResponse();
		if (offlineService.listenerRef.get() != null) {
			offlineService.listenerRef.get().onPurchasePending(response);
		}
	}
}
