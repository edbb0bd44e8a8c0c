/*
 * Continues the flow after the user picks a product from the shown list. Completion shows the
 * progress dialog with a processing message. It then starts either a test payment or a real
 * payment initialization, depending on the request's test mode. Cancellation reports straight to
 * the listener's onPurchaseCanceled with no message shown. Failure is not expected and is only
 * logged.
 */
package c.mpayments.android.flow;

import c.mpayments.android.PurchaseResponse;
import c.mpayments.android.operation.OperationContext;
import c.mpayments.android.operation.purchase.PaymentInitializationOperation;
import c.mpayments.android.operation2.TestPaymentOperation;
import mpayments.android.util.Logger;
import mpayments.android.util.ResourceLoader;

class ProductChoiceCallback implements OperationContext {

	final OneTimePaymentFlow manager;

	ProductChoiceCallback(OneTimePaymentFlow manager) {
		this.manager = manager;
	}

	@Override
	public void onCompleted() {

		Logger.log("Product chosen and payment confirmed.");

		// Change progress message
		String currMsg = ResourceLoader.getString(manager.contextRef.get(), "processing_please_wait");
		currMsg += "\n" + ResourceLoader.getString(manager.contextRef.get(), "processing1");
		// The cancel listener is set before the dialog is shown, so a back press during the
		// payment operations reaches the flow's progressCancelListener.
		manager.paymentModel.getProgressDialog().setOnCancelListener(manager.progressCancelListener);
		manager.paymentModel.setProgressMessage(currMsg);
		manager.paymentModel.setProgressShown(true);
		manager.paymentModel.getProgressDialog().show();

		if (manager.paymentModel.getRequest().isTestModeEnabled()){
			TestPaymentOperation op = new TestPaymentOperation(manager.testPaymentCallback, this.manager.paymentModel);
			OneTimePaymentFlow.setCurrentOperation(manager, op);
			op.run();
		}else{
			PaymentInitializationOperation op = new PaymentInitializationOperation(manager.paymentInitCallback, this.manager.paymentModel);
			OneTimePaymentFlow.setCurrentOperation(manager, op);
			op.run();
		}
	}

	@Override
	public void onFailed() {
		// Impossible state
		Logger.log("Impossible state.");
	}

	@Override
	public void onCanceled() {
		Logger.log("Product choosing operation CANCELED.");
		PurchaseResponse resp = manager.buildPurchaseResponse();
		// With no listener, nothing is notified, though the response is still built.
		if (manager.listenerRef.get() != null) {
			manager.listenerRef.get().onPurchaseCanceled(resp);
		}
	}

}
