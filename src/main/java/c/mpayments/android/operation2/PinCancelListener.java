/*
 * Handles cancellation of the PIN dialog, for example with the Back key. It dismisses the dialog
 * at once and posts code 4, the same cancel code the phone-number flow uses, to
 * PinDialogOperation's handler.
 */
package c.mpayments.android.operation2;

import android.content.DialogInterface;

import mpayments.android.util.Logger;

class PinCancelListener implements DialogInterface.OnCancelListener
{
	final PinDialogOperation operation;

	PinCancelListener(PinDialogOperation operation)
	{
		this.operation = operation;
	}

	@Override
	public void onCancel(DialogInterface dialog)
	{
		Logger.debug("User clicked 'Back' button.", "ShowPinDialogOperation");
		/* dismiss dialog immediately */
		dialog.dismiss();

		Logger.debug("User canceled dialog by clicking 'back' button.",
				"ShowPinDialogOperation");
		/* notify that the operation was canceled */
		operation.handler.sendEmptyMessage(4);

	}
}
