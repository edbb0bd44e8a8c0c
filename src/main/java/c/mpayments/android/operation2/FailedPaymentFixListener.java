/*
 * Handles the optional action button of the failed-payment dialog, which exists only when the
 * condition supplies an intent.
 */
package c.mpayments.android.operation2;

import android.view.View;

import mpayments.android.dialog.MessageDialog;
import mpayments.android.util.Logger;

class FailedPaymentFixListener implements View.OnClickListener{
	final ShowFailedPaymentConditionOperation operation;
	final MessageDialog dialog;
	
	FailedPaymentFixListener(ShowFailedPaymentConditionOperation operation, MessageDialog dialog){
		this.operation = operation;
		this.dialog = dialog;
	}
	
	@Override
	public void onClick(View view){
		Logger.debug("User clicked button to fix the problem.", "ShowFailedPaymentConditionOperation");
		// The condition's intent is started from the transaction's context before the dialog
		// closes and onCompleted() is reported.
		operation.getTransaction().getContext().startActivity(operation.condition.getActionIntent());
		dialog.dismiss();
		operation.getListener().onCompleted();
	}
}
