/*
 * Continues a one-time purchase after the instructed SMS step. On success it logs the short code
 * and body from the instructions and starts the status check. Failure shows a message that ends
 * through failureCallback. Cancel only logs, because sending an SMS has no cancel path.
 */
package c.mpayments.android.flow;

import c.mpayments.android.operation.OperationContext;
import c.mpayments.android.operation2.ShowMessageOperation;
import mpayments.android.util.Logger;
import mpayments.android.util.ResourceLoader;

/**
 * Handles the result of sending the instructed SMS (premium or plain). Once it is sent, the status
 * check decides how the purchase ends.
 */
class SmsSentCallback implements OperationContext {

	final OneTimePaymentFlow manager;

	SmsSentCallback(OneTimePaymentFlow manager) {
		this.manager = manager;
	}

	@Override
	public void onCompleted() {
		// Reads getInstructions() from paymentModel, so the instructions must be set before the
		// SMS step completes.
		Logger.log("Message sent to the number '"
				+ manager.paymentModel.getInstructions().getShortCode()
				+ "' with following contents: '"
				+ manager.paymentModel.getInstructions().getSmsBody() + "'.");
		// The purchase outcome is left to the status check; PurchaseStatusCallback is what reports
		// it.
		manager.checkTransactionStatus();
	}

	@Override
	public void onFailed() {
		Logger.log("SMS sending failed.");
		ShowMessageOperation op = new ShowMessageOperation(manager.failureCallback, manager.paymentModel);
		op.setTitle(ResourceLoader.getString(manager.contextRef.get(), "purchase_unsuccessfull"));
		// Nothing is charged when the SMS could not be sent, so the note is shown.
		op.setMessage(ResourceLoader.getString(manager.contextRef.get(), "unable_to_send_sms") + "\n" +
				ResourceLoader.getString(manager.contextRef.get(), "nothing_charged_note"));
		OneTimePaymentFlow.setCurrentOperation(manager, op);
		op.run();
	}

	@Override
	public void onCanceled() {
		// No message or listener call is made, so the purchase would not move on from here.
		Logger.log("Impossible state. SMS sending cannot be canceled.");
	}

}
