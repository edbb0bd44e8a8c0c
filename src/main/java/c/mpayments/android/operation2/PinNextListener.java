/*
 * When Next is clicked, checks the typed PIN with isValidLength. A rejected PIN shows a toast,
 * empties the field and keeps the dialog open. An accepted PIN is stored on the transaction, the
 * dialog is dismissed and code 1 is posted to the operation's handler.
 */
package c.mpayments.android.operation2;

import android.content.Context;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import mpayments.android.dialog.MessageDialog;
import mpayments.android.util.CommonUtils;
import mpayments.android.util.Logger;
import mpayments.android.util.ResourceLoader;

class PinNextListener implements View.OnClickListener
{
	final PinDialogOperation operation;
	final EditText pinInput;
	final Context context;
	final MessageDialog dialog;

	PinNextListener(PinDialogOperation operation,
			EditText pinInput, Context context, MessageDialog dialog)
	{
		this.operation = operation;
		this.pinInput = pinInput;
		this.context = context;
		this.dialog = dialog;
	}

	@Override
	public void onClick(View v)
	{
		Logger.debug("User clicked 'next' button.", "ShowPinDialogOperation");
		String temp = pinInput.getText().toString();
		// Only the fact that a PIN was entered is logged, never its value.
		Logger.debug("PIN entered.", "ShowPinDialogOperation");

		/* make check for pin */
		if (!CommonUtils.isValidLength(temp))
		{
			Toast toast = Toast.makeText(context,
					ResourceLoader.getString(context, "invalid_pin"),
					Toast.LENGTH_LONG);
			toast.show();

			Logger.debug("User entered invalid PIN",
					"ShowPinDialogOperation");

			// The field is emptied only on rejection, so the user can type the PIN again in the
			// same dialog.
			pinInput.setText("");
		}
		else
		{
			// The PIN is stored before code 1 is posted, so whatever handles that code already
			// sees it on the transaction.
			operation.getTransaction().setPin(temp);
			dialog.dismiss();

			/* alert to client that input is valid */
			operation.handler.sendEmptyMessage(1);
		}
	}
}
