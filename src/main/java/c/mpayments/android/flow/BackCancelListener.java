/*
 * Reacts to the progress dialog of an OfflinePaymentFlow being canceled. It stops the flow's
 * current operation and the one returned by selectOperation(manager, true). It then runs a message
 * operation saying the purchase was canceled and that the phone bill may still be charged. That
 * message reports to the flow's cancelCallback.
 */
package c.mpayments.android.flow;

import android.content.DialogInterface;

import c.mpayments.android.operation2.ShowMessageOperation;
import mpayments.android.util.Logger;
import mpayments.android.util.ResourceLoader;

/**
 * Stops the running operations and shows the cancellation message when the
 * progress dialog is canceled with the 'back' button.
 */
class BackCancelListener implements DialogInterface.OnCancelListener {

	final OfflinePaymentFlow manager;

	BackCancelListener(OfflinePaymentFlow manager) {
		this.manager = manager;
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		Logger.log("User canceled payment by pressing 'back' on the progress dialog.");
		// Both operations are stopped before the message is registered, so the current operation
		// ends up being only the message now on screen.
		if (manager.getCurrentOperation() != null) {
			manager.getCurrentOperation().stop();
			OfflinePaymentFlow.setCurrentOperation(manager, null);
		}
		if (OfflinePaymentFlow.selectOperation(manager, true) != null) {
			OfflinePaymentFlow.selectOperation(manager, true).stop();
			manager.setOperation(null, true);
		}

		ShowMessageOperation op = new ShowMessageOperation(manager.cancelCallback, manager.purchaseData);
		op.setTitle(ResourceLoader.getString(manager.activityRef.get(), "purchase_canceled"));
		op.setMessage(ResourceLoader.getString(manager.activityRef.get(), "purchase_has_been_canceled") + "\n" + 
				ResourceLoader.getString(manager.activityRef.get(), "phone_bill_maybe_charged"));
		OfflinePaymentFlow.setCurrentOperation(manager, op);
		op.run();
	}

}
