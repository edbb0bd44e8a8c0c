/*
 * Runs the payment once an offline product has been chosen, either by the user or directly by
 * OfflineConfigCallback. It shows progress first. For MO or MT billing it then runs a test payment
 * or sends the payment SMS, and both report to the flow's paymentCallback. Any other billing type
 * fails through that same callback at once. If product choice is cancelled, a cancelled-purchase
 * response goes to the registered listener.
 */
package c.mpayments.android.flow;

import c.mpayments.android.PurchaseResponse;
import c.mpayments.android.operation.BaseOperation;
import c.mpayments.android.operation.OperationContext;
import c.mpayments.android.operation2.SmsSendOperation;
import c.mpayments.android.operation2.TestPaymentOperation;
import mpayments.android.util.Logger;
import mpayments.android.util.ResourceLoader;

class ProductChoosingCallback implements OperationContext {

	final OfflinePaymentFlow offlineService;

	ProductChoosingCallback(OfflinePaymentFlow offlineService) {
		this.offlineService = offlineService;
	}

	@Override
	public void onCompleted() {
		
		Logger.debugWithTag("Product chosen and payment confirmed.", "CentiliOfflinePaymentService");

		String progressText = ResourceLoader.getString(offlineService.activityRef.get(),"processing_please_wait") + "\n" + ResourceLoader.getString(offlineService.activityRef.get(),"processing1");
        offlineService.purchaseData.getProgressDialog().setOnCancelListener(offlineService.cancelListener);
		offlineService.purchaseData.setProgressMessage(progressText);
		offlineService.purchaseData.setProgressShown(true);
		offlineService.purchaseData.getProgressDialog().show();

		String chosenProductFlow = offlineService.purchaseData.getPriceOption().getBillingType();
		// Matching ignores case, so "mo" or "Mt" is accepted too.
		if (chosenProductFlow.equalsIgnoreCase("MO") || chosenProductFlow.equalsIgnoreCase("MT")) {

			Logger.debug("Billing type: " + chosenProductFlow);

			if (offlineService.purchaseData.getRequest().isTestModeEnabled()) {

				TestPaymentOperation op = new TestPaymentOperation(offlineService.paymentCallback, offlineService.purchaseData);
                OfflinePaymentFlow.setCurrentOperation(offlineService, op);
				op.run();
			} else {

				progressText = ResourceLoader.getString(offlineService.activityRef.get(), "processing_please_wait") + "\n" + ResourceLoader.getString(offlineService.activityRef.get(), "processing2");
				offlineService.purchaseData.setProgressMessage(progressText);

				BaseOperation op = new SmsSendOperation(
						offlineService.paymentCallback,
						offlineService.purchaseData,
						offlineService.purchaseData.isAdditionalFlow()
				);
                OfflinePaymentFlow.setCurrentOperation(offlineService, op);
				op.run();

				// These updates run after op.run() returns. From then on the dialog shows the
				// "processing3" text and the back key no longer cancels it.
				progressText = ResourceLoader.getString(offlineService.activityRef.get(), "processing_please_wait") + "\n" + ResourceLoader.getString(offlineService.activityRef.get(), "processing3");
				offlineService.purchaseData.setProgressMessage(progressText);
				offlineService.purchaseData.getProgressDialog().setCancelable(false);
			}
		} else {
			// Only MO and MT billing are supported.

			Logger.debug("Billing type: " + chosenProductFlow + " is NOT supported.");

			// Unsupported billing reuses paymentCallback's failure handling without starting any
			// operation, while the progress dialog shown above is still up.
			offlineService.paymentCallback.onFailed();
		}
	}

	@Override
	public void onFailed() {

		// A failure report from product choice is treated as impossible and only logged.
		Logger.debug("Impossible state.");
	}

	@Override
	public void onCanceled() {

		Logger.debug("Product choosing operation CANCELED.");

		PurchaseResponse response = offlineService.buildPurchaseResponse();

		// If listenerRef yields null, the cancel goes unreported.
		if (offlineService.listenerRef.get() != null)
			offlineService.listenerRef.get().onPurchaseCanceled(response);
	}
}
