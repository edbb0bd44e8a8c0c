package c.mpayments.android.flow;

import android.content.Context;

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

	/**
	 * The owner provides the activity, purchase data, progress dialog and every next-step callback
	 * used below.
	 */
	final OneTimePaymentFlow owner;

	PurchaseFlowCallback(final OneTimePaymentFlow owner) {
		this.owner = owner;
	}

	@Override
	public void onSuccess() {
		// Dispatches on the flow string from the instructions. Premium and SMS match
		// case-sensitively; mobile network and PIN ignore case. Any other value ends the purchase
		// with a failure message.
		BaseOperation ass;

		if (owner.purchaseData.getInstructions().getFlow().equals(Constants.FLOW_PREMIUM)) {
			final String msg = ResourceLoader.getString2((Context) owner.activityRef.get(), "processing_please_wait") + "\n"
					+ ResourceLoader.getString2((Context) owner.activityRef.get(), "processing2");
			owner.purchaseData.setProgressMessage(msg);
			
			final String msg2 = ResourceLoader.getString2((Context) owner.activityRef.get(), "processing_please_wait") + "\n"
					+ ResourceLoader.getString2((Context) owner.activityRef.get(), "processing3");
			owner.purchaseData.setProgressMessage(msg2);
			// The dialog is made non-cancelable before the SMS send starts, so the back key cannot
			// dismiss it during the send.
			owner.purchaseData.getProgressDialog().setCancelable(false);
			ass = new SmsSendOperation(owner.premiumSmsCallback, owner.purchaseData, owner.purchaseData.isAdditionalFlow());
		} else if (owner.purchaseData.getInstructions().getFlow().equals(Constants.FLOW_CONFIRMATION)) {
			// The confirmation step is registered and run here, then returns, so it skips the
			// shared tail below.
			final ShowConfirmationDialogOperation scdo = new ShowConfirmationDialogOperation(
					owner.confirmationCallback, owner.purchaseData);
			owner.setCurrentOperation(scdo);
			scdo.run();
			return;
		} else if (owner.purchaseData.getInstructions().getFlow().equals(Constants.FLOW_SMS)) {
			final String msg = ResourceLoader.getString2((Context) owner.activityRef.get(), "processing_please_wait") + "\n"
					+ ResourceLoader.getString2((Context) owner.activityRef.get(), "processing3");
			owner.purchaseData.setProgressMessage(msg);
			owner.purchaseData.getProgressDialog().setCancelable(false);
			owner.purchaseData.setProgressMessage(msg);
			ass = new SmsSendOperation(owner.smsCallback, owner.purchaseData, owner.purchaseData.isAdditionalFlow());
		} else if (owner.purchaseData.getInstructions().getFlow()
				.equalsIgnoreCase(Constants.FLOW_MOBILE_NETWORK)) {
			ass = new EnsureMobileNetworkOperation(owner.mobileNetworkCallback, owner.purchaseData);
		} else if (owner.purchaseData.getInstructions().getFlow().equalsIgnoreCase(Constants.FLOW_PIN)) {
			ass = new PinDialogOperation(owner.pinCallback, owner.purchaseData);
		} else {
			// An unknown flow is treated as a failed purchase, and the user is told nothing was
			// charged.
			Logger.log("Received unhandled FLOW: "
					+ owner.purchaseData.getInstructions().getFlow()
					+ ". Purchase FAILED.");

			final String title = ResourceLoader.getString2((Context) owner.activityRef.get(), "purchase_unsuccessfull");
			String message = ResourceLoader.getString2((Context) owner.activityRef.get(),
							"purchase_init_error_status")
					+ "\n"
					+ ResourceLoader.getString2((Context) owner.activityRef.get(), "nothing_charged_note");

			final ShowMessageOperation smo = new ShowMessageOperation(
					owner.purchaseFailedCallback, owner.purchaseData);
			smo.setTitle(title);
			smo.setMessage(message);
			owner.setCurrentOperation(smo);
			smo.run();
			return;
		}
		// Registered as the owner's current operation before it runs, so the owner's handlers
		// reach the step that is actually running.
		owner.setCurrentOperation(ass);
		ass.run();
	}

	@Override
	public void onFailure() {
		Logger.log("Get instructions operation FAILED.");

		final String title = ResourceLoader.getString2((Context) owner.activityRef.get(), "purchase_unsuccessfull");
		String message = ResourceLoader.getString2((Context) owner.activityRef.get(),
				"purchase_init_fail");
		// Instructions can be null here, so the check guards getStatus(). Only an init-error
		// status replaces the generic init-fail text.
		if (owner.purchaseData.getInstructions() != null
				&& owner.purchaseData.getInstructions().getStatus().equals(Constants.STATUS_INIT_ERROR)) {
			message = ResourceLoader.getString2((Context) owner.activityRef.get(),
					"purchase_init_error_status");
		}
		message += "\n"
				+ ResourceLoader.getString2((Context) owner.activityRef.get(),
						"nothing_charged_note");

		final ShowMessageOperation smo = new ShowMessageOperation(
				owner.purchaseFailedCallback, owner.purchaseData);
		smo.setTitle(title);
		smo.setMessage(message);
		owner.setCurrentOperation(smo);
		smo.run();

	}

	@Override
	public void onCancel() {
		// Cancelling at this stage still ends with a message that nothing was charged.
		Logger.log("Get instructions operation CANCELED.");

		final ShowMessageOperation smo = new ShowMessageOperation(
				owner.purchaseCanceledCallback, owner.purchaseData);
		smo.setTitle(ResourceLoader.getString2((Context) owner.activityRef.get(),
				"purchase_canceled"));
		smo.setMessage(ResourceLoader.getString2((Context) owner.activityRef.get(),
				"purchase_has_been_canceled")
				+ "\n"
				+ ResourceLoader.getString2((Context) owner.activityRef.get(),
						"nothing_charged_note"));

		owner.setCurrentOperation(smo);
		smo.run();
	}
}
