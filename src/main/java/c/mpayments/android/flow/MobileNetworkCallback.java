/*
 * Reacts to the mobile-network step of OneTimePaymentFlow. Each outcome builds the next operation
 * from the flow's shared paymentModel and one of the flow's callbacks, stores it as current
 * through the flow's static entry point, and runs it.
 */
package c.mpayments.android.flow;

import c.mpayments.android.operation.OperationContext;
import c.mpayments.android.operation2.ContinueTransactionOperation;
import c.mpayments.android.operation2.ShowMessageOperation;
import c.mpayments.android.operation2.ShowNetworkConfigOperation;
import mpayments.android.util.Logger;
import mpayments.android.util.ResourceLoader;

/**
 * Handles the switch to the mobile network. Once traffic goes over mobile data the server is told
 * to continue the transaction; when the switch fails the user is sent to the network settings and
 * the purchase ends as failed.
 */
class MobileNetworkCallback implements OperationContext {

	final OneTimePaymentFlow manager;

	MobileNetworkCallback(OneTimePaymentFlow manager) {
		this.manager = manager;
	}

	@Override
	public void onCompleted() {
		Logger.log("Mobile network ensured. Continuing the transaction.");
		// continueCallback is a StatusCheckCallback in the flow, so a continued transaction goes
		// on to the status check.
		ContinueTransactionOperation op = new ContinueTransactionOperation(manager.continueCallback, manager.paymentModel);
		// Stored before run() so that the flow's onStop, onResume and onConfigurationChanged act
		// on this operation.
		OneTimePaymentFlow.setCurrentOperation(manager, op);
		op.run();
	}

	@Override
	public void onFailed() {
		Logger.log("Mobile network could not be set. Network config must be performed manually by user.");
		// Both buttons of the network dialog report completed, which ends the purchase as failed.
		ShowNetworkConfigOperation op = new ShowNetworkConfigOperation(manager.failureCallback, manager.paymentModel);
		OneTimePaymentFlow.setCurrentOperation(manager, op);
		op.run();
	}

	@Override
	public void onCanceled() {
		// cancelCallback is the flow's PurchaseCancelCallback. The title and message are resource
		// strings read through the flow's activity.
		ShowMessageOperation op = new ShowMessageOperation(manager.cancelCallback, manager.paymentModel);
		op.setTitle(ResourceLoader.getString(manager.contextRef.get(), "purchase_canceled"));
		op.setMessage(ResourceLoader.getString(manager.contextRef.get(), "purchase_has_been_canceled") + "\n" +
				ResourceLoader.getString(manager.contextRef.get(), "nothing_charged_note"));
		OneTimePaymentFlow.setCurrentOperation(manager, op);
		op.run();
	}

}
