/*
 * Continues a one-time payment after the instructions request ends. On success it picks the next
 * operation from the instruction's flow string: an SMS send (premium or SMS), a confirmation
 * dialog, a mobile-network check or a PIN dialog. On failure or cancel it shows a message instead.
 * Each new operation gets the owner's matching callback and is registered through
 * OneTimePaymentFlow.setCurrentOperation before it runs, so the owner's flow advances from that
 * callback. Premium, confirmation and SMS compare the flow exactly; mobile-network and PIN ignore
 * case.
 */
package c.mpayments.android.flow;

import c.mpayments.android.operation.BaseOperation;
import c.mpayments.android.operation.OperationContext;
import c.mpayments.android.operation2.EnsureMobileNetworkOperation;
import c.mpayments.android.operation2.PinDialogOperation;
import c.mpayments.android.operation2.ShowConfirmationDialogOperation;
import c.mpayments.android.operation2.ShowMessageOperation;
import c.mpayments.android.operation2.SmsSendOperation;
import mpayments.android.util.Constants;
import mpayments.android.util.Logger;
import mpayments.android.util.ResourceLoader;

/**
 * <p>
 * A callback class to handle the result of Get instructions operation
 * and continue with the flow it returned.
 * </p>
 *
 */
class PurchaseFlowCallback implements OperationContext {

	final OneTimePaymentFlow owner;

	PurchaseFlowCallback(final OneTimePaymentFlow owner) {
		this.owner = owner;
	}

	@Override
	public void onCompleted() {
		BaseOperation nextStep;

		// The premium and SMS branches both make the progress dialog non-cancelable while the SMS
		// goes out. They differ only in the second message line and in which owner callback gets
		// the send result.
		if (owner.paymentModel.getInstructions().getFlow().equals(Constants.FLOW_PREMIUM)) {
			final String msg = ResourceLoader.getString(owner.contextRef.get(), "processing_please_wait") + "\n"
					+ ResourceLoader.getString(owner.contextRef.get(), "processing2");
			owner.paymentModel.setProgressMessage(msg);
			owner.paymentModel.getProgressDialog().setCancelable(false);
			// The third argument passes the model's additional-flow flag through to the send
			// operation.
			nextStep = new SmsSendOperation(owner.premiumSmsCallback, owner.paymentModel, owner.paymentModel.isAdditionalFlow());
		} else if (owner.paymentModel.getInstructions().getFlow().equals(Constants.FLOW_CONFIRMATION)) {
			// The confirmation step is registered and run here, then returns, so it skips the
			// shared tail below. The dialog and the confirmation request read the item and the
			// transaction id from the purchase response.
			owner.paymentModel.setPurchaseResponse(owner.buildPurchaseResponse());
			final ShowConfirmationDialogOperation scdo = new ShowConfirmationDialogOperation(
					owner.confirmationCallback, owner.paymentModel);
			OneTimePaymentFlow.setCurrentOperation(owner, scdo);
			scdo.run();
			return;
		} else if (owner.paymentModel.getInstructions().getFlow().equals(Constants.FLOW_SMS)) {
			final String msg = ResourceLoader.getString(owner.contextRef.get(), "processing_please_wait") + "\n"
					+ ResourceLoader.getString(owner.contextRef.get(), "processing3");
			owner.paymentModel.setProgressMessage(msg);
			owner.paymentModel.getProgressDialog().setCancelable(false);
			nextStep = new SmsSendOperation(owner.smsCallback, owner.paymentModel, owner.paymentModel.isAdditionalFlow());
		} else if (owner.paymentModel.getInstructions().getFlow()
				.equalsIgnoreCase(Constants.FLOW_MOBILE_NETWORK)) {
			nextStep = new EnsureMobileNetworkOperation(owner.mobileNetworkCallback, owner.paymentModel);
		} else if (owner.paymentModel.getInstructions().getFlow().equalsIgnoreCase(Constants.FLOW_PIN)) {
			nextStep = new PinDialogOperation(owner.pinCallback, owner.paymentModel);
		} else {
			// Any flow string that matches no branch, an empty one included, ends the purchase
			// here with the init-error text. Nothing is sent.
			Logger.log("Received unhandled FLOW: "
					+ owner.paymentModel.getInstructions().getFlow()
					+ ". Purchase FAILED.");

			final String title = ResourceLoader.getString(owner.contextRef.get(), "purchase_unsuccessfull");
			String message = ResourceLoader.getString(owner.contextRef.get(),
							"purchase_init_error_status")
					+ "\n"
					+ ResourceLoader.getString(owner.contextRef.get(), "nothing_charged_note");

			final ShowMessageOperation smo = new ShowMessageOperation(
					owner.failureCallback, owner.paymentModel);
			smo.setTitle(title);
			smo.setMessage(message);
			// The message is registered and run here, then the method returns, so it skips the
			// shared tail below like the confirmation branch.
			OneTimePaymentFlow.setCurrentOperation(owner, smo);
			smo.run();
			return;
		}
		// Shared tail for the premium, SMS, mobile-network and PIN branches: register first, then
		// run.
		OneTimePaymentFlow.setCurrentOperation(owner, nextStep);
		nextStep.run();
	}

	@Override
	public void onFailed() {
		Logger.log("Get instructions operation FAILED.");

		final String title = ResourceLoader.getString(owner.contextRef.get(), "purchase_unsuccessfull");
		String message = ResourceLoader.getString(owner.contextRef.get(),
				"purchase_init_fail");
		// The null check covers a failure with no instructions stored. The init-error text
		// replaces the generic text only when the status equals STATUS_INIT_ERROR.
		if (owner.paymentModel.getInstructions() != null
				&& owner.paymentModel.getInstructions().getStatus().equals(Constants.STATUS_INIT_ERROR)) {
			message = ResourceLoader.getString(owner.contextRef.get(),
					"purchase_init_error_status");
		}
		// Both failure texts end with the note that nothing was charged.
		message += "\n"
				+ ResourceLoader.getString(owner.contextRef.get(),
						"nothing_charged_note");

		final ShowMessageOperation smo = new ShowMessageOperation(
				owner.failureCallback, owner.paymentModel);
		smo.setTitle(title);
		smo.setMessage(message);
		OneTimePaymentFlow.setCurrentOperation(owner, smo);
		smo.run();

	}

	@Override
	public void onCanceled() {
		Logger.log("Get instructions operation CANCELED.");

		// A cancel reports to cancelCallback, not failureCallback, so the owner receives the two
		// outcomes on separate callbacks.
		final ShowMessageOperation smo = new ShowMessageOperation(
				owner.cancelCallback, owner.paymentModel);
		smo.setTitle(ResourceLoader.getString(owner.contextRef.get(),
				"purchase_canceled"));
		smo.setMessage(ResourceLoader.getString(owner.contextRef.get(),
				"purchase_has_been_canceled")
				+ "\n"
				+ ResourceLoader.getString(owner.contextRef.get(),
						"nothing_charged_note"));

		OneTimePaymentFlow.setCurrentOperation(owner, smo);
		smo.run();
	}
}
