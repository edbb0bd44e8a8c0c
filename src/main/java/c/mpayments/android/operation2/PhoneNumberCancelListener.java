/*
 * Handles cancellation of the phone-number dialog, for example with the Back key. It dismisses the
 * dialog at once and posts code 4, which the handler turns into onCanceled followed by destroy.
 */
package c.mpayments.android.operation2;

import android.content.DialogInterface;

import mpayments.android.util.Logger;

class PhoneNumberCancelListener implements DialogInterface.OnCancelListener
{
	final GetPhoneNumberOperation operation;

	PhoneNumberCancelListener(GetPhoneNumberOperation operation)
	{
		this.operation = operation;
	}

	@Override
	public void onCancel(DialogInterface dialog)
	{
		Logger.debug("User clicked 'Back' button.", "ShowGetPhoneNumberOperation");
		/* dismiss dialog immediately */
		dialog.dismiss();

		Logger.debug("User canceled dialog by clicking 'back' button.",
				"ShowMessageOperation");
		/* notify that the operation was canceled */
		operation.handler.sendEmptyMessage(4);

	}
}
