/*
 * Handles Back on the failed-payment condition dialog by reporting onCompleted() to the
 * operation's listener, the same result as Close, without dismissing the dialog itself.
 */
package c.mpayments.android.operation2;

import android.content.DialogInterface;

import mpayments.android.util.Logger;

/**
 * This will be triggered when user clicks 'Back' button.
 * 
 *
 */
class FailedPaymentCancelListener implements DialogInterface.OnCancelListener{
	final ShowFailedPaymentConditionOperation operation;
	
	FailedPaymentCancelListener(ShowFailedPaymentConditionOperation operation){
		this.operation = operation;
	}
	
	@Override
	public void onCancel(DialogInterface dialog){
		Logger.debug("User canceled dialog by clicking 'back' button", "ShowFailedPaymentConditionOperation");
		operation.getListener().onCompleted();
	}
}
