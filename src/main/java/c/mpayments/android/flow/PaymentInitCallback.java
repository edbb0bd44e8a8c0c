/*
 * Decides what follows the payment initialization operation of a OneTimePaymentFlow. Completion
 * moves on to fetching purchase instructions. Cancellation shows a canceled message and ends at
 * cancelCallback. Failure either asks the user for a phone number, when the payment response
 * demands one, or shows a failure message chosen by the response status and ends at
 * failureCallback. Each next step is registered as the flow's current operation before it runs.
 */
package c.mpayments.android.flow;

import c.mpayments.android.operation.OperationContext;
import c.mpayments.android.operation.purchase.GetPurchaseInstructionOperation;
import c.mpayments.android.operation2.GetPhoneNumberOperation;
import c.mpayments.android.operation2.ShowMessageOperation;
import mpayments.android.util.Constants;
import mpayments.android.util.Logger;
import mpayments.android.util.ResourceLoader;

/**
 * Handles the result of the payment initialization operation.
 */
class PaymentInitCallback implements OperationContext {

	final OneTimePaymentFlow manager;

	PaymentInitCallback(OneTimePaymentFlow manager) {
		this.manager = manager;
	}

	@Override
	public void onCompleted() {
		Logger.log("Payment initialization operation COMPLETED.");
		// start getting purchase payment instructions.
		GetPurchaseInstructionOperation op = new GetPurchaseInstructionOperation(manager.purchaseInstructionCallback, this.manager.paymentModel);
		OneTimePaymentFlow.setCurrentOperation(manager, op);
		op.run();
	}

	@Override
	public void onFailed() {
		
		Logger.log("Payment initialization operation FAILED.");
		final String failureTitle = ResourceLoader.getString(manager.contextRef.get(), "purchase_unsuccessfull");
		String failureMessage = ResourceLoader.getString(manager.contextRef.get(), "purchase_init_fail");
		// A null payment response means no status is available, so the generic init-failure
		// message is kept.
		if (manager.paymentModel.getPaymentResponse() != null) {
			// Both phone-number statuses match case-insensitively. The phone number operation
			// takes the place of the failure message entirely, hence the early return.
			if (this.manager.paymentModel.getPaymentResponse().getStatus().equalsIgnoreCase(Constants.STATUS_MSISDN_REQUIRED) 
					|| manager.paymentModel.getPaymentResponse().getStatus().equalsIgnoreCase(Constants.STATUS_INTERNATIONAL_MSISDN_REQUIRED)) {
				Logger.log("MSISDN is requered. Trying to get phone number from user.", "CentiliPaymentService");
				GetPhoneNumberOperation op = new GetPhoneNumberOperation(manager.phoneNumberCallback, manager.paymentModel);
				OneTimePaymentFlow.setCurrentOperation(manager, op);
				op.run();
				return;
			} else if (manager.paymentModel.getPaymentResponse().getStatus().equals(Constants.STATUS_INIT_ERROR)) {
				failureMessage = ResourceLoader.getString(manager.contextRef.get(), "purchase_init_error_status");
			}
		}
		// Both failure messages reaching this point end with the note that nothing was charged.
		failureMessage += "\n" + ResourceLoader.getString(manager.contextRef.get(), "nothing_charged_note");

		ShowMessageOperation op = new ShowMessageOperation(manager.failureCallback, this.manager.paymentModel);
		op.setTitle(failureTitle);
		op.setMessage(failureMessage);
		OneTimePaymentFlow.setCurrentOperation(manager, op);
		op.run();
	}

	@Override
	public void onCanceled() {
		Logger.log("Payment initialization operation CANCELED.");

		ShowMessageOperation fail = new ShowMessageOperation(manager.cancelCallback, this.manager.paymentModel);
		fail.setTitle(ResourceLoader.getString(manager.contextRef.get(), "purchase_canceled"));
		fail.setMessage(ResourceLoader.getString(manager.contextRef.get(), "purchase_has_been_canceled") + "\n" +
				ResourceLoader.getString(manager.contextRef.get(), "nothing_charged_note"));
		OneTimePaymentFlow.setCurrentOperation(manager, fail);
		fail.run();
	}

}
