/*
 * Handles the Close button of the failed-payment condition dialog. It dismisses the dialog and
 * then reports onCompleted(), so the flow moves on rather than treating the close as a
 * cancellation.
 */
package c.mpayments.android.operation2;

import android.view.View;

import mpayments.android.dialog.MessageDialog;
import mpayments.android.util.Logger;

/**
 * This will be triggered when users press 'Close' button.
 * 
 *
 */
class FailedPaymentCloseListener implements View.OnClickListener{
	final ShowFailedPaymentConditionOperation operation;
	final MessageDialog dialog;
	
	FailedPaymentCloseListener(ShowFailedPaymentConditionOperation operation, MessageDialog dialog){
		this.operation = operation;
		this.dialog = dialog;
	}
	
	@Override
	public void onClick(View view){
		Logger.debug("User tapped 'Cancel' button.", "ShowFailedPaymentConditionOperation");
		dialog.dismiss();
		operation.getListener().onCompleted();
	}
}
