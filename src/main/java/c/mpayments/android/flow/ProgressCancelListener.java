/*
 * Handles a back press that cancels the progress dialog of a OneTimePaymentFlow. It stops the
 * flow's current operation and the one returned by selectOperation(manager, true). It then shows a
 * canceled message warning that the phone bill may already be charged, ending at cancelCallback.
 */
package c.mpayments.android.flow;

import android.content.DialogInterface;

import c.mpayments.android.operation2.ShowMessageOperation;
import mpayments.android.util.Logger;
import mpayments.android.util.ResourceLoader;

class ProgressCancelListener implements DialogInterface.OnCancelListener {

	final OneTimePaymentFlow manager;

	ProgressCancelListener(OneTimePaymentFlow manager) {
		this.manager = manager;
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		Logger.log("User canceled payment by pressing 'back' on the progress dialog.");

		if (manager.getCurrentOperation() != null) {
			manager.getCurrentOperation().stop();
			OneTimePaymentFlow.setCurrentOperation(manager, null);
		}
		if (OneTimePaymentFlow.selectOperation(manager, true) != null) {
			OneTimePaymentFlow.selectOperation(manager, true).stop();
			manager.setOperation(null, true);
		}

		ShowMessageOperation op = new ShowMessageOperation(manager.cancelCallback, manager.paymentModel);
		op.setTitle(ResourceLoader.getString(manager.contextRef.get(), "purchase_canceled"));
		// Here the note warns of a possible charge, while the other cancel messages in these
		// callbacks say nothing was charged.
		op.setMessage(ResourceLoader.getString(manager.contextRef.get(), "purchase_has_been_canceled") + "\n" + 
				ResourceLoader.getString(manager.contextRef.get(), "phone_bill_maybe_charged"));
		OneTimePaymentFlow.setCurrentOperation(manager, op);
		op.run();
	}

}
