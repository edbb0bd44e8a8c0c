/*
 * Validates the phone number when Next is clicked. The entry is reduced by keepDigits and then
 * checked with isValidPhoneNumber. An invalid number shows a toast, empties the field and leaves
 * the dialog open for another try. A valid number is stored on the transaction, the dialog is
 * dismissed and code 1 is posted, so the handler reports completion.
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

class PhoneNumberNextListener implements View.OnClickListener
{
	final GetPhoneNumberOperation operation;
	final EditText phoneInput;
	final Context context;
	final MessageDialog dialog;

	PhoneNumberNextListener(GetPhoneNumberOperation operation,
			EditText phoneInput, Context context, MessageDialog dialog)
	{
		this.operation = operation;
		this.phoneInput = phoneInput;
		this.context = context;
		this.dialog = dialog;
	}

	@Override
	public void onClick(View v)
	{
		Logger.debug("User clicked 'next' button.", "ShowGetPhoneNumberOperation");
		String temp = phoneInput.getText().toString();
		Logger.debug("Entered: " + temp, "ShowGetPhoneNumberOperation");
		// The cleaned value, not the raw text, is what gets validated and stored. Both values are
		// logged so the two can be compared.
		temp = CommonUtils.keepDigits(temp);
		Logger.debug("Cleaned: " + temp, "ShowGetPhoneNumberOperation");
		/* check the phone number */
		if (!CommonUtils.isValidPhoneNumber(temp))
		{
			Toast toast = Toast.makeText(context,
					ResourceLoader.getString(context, "invalid_phone_number"),
					Toast.LENGTH_LONG);
			toast.show();

			Logger.debug("User entered invalid phone number",
					"ShowGetPhoneNumberOperation");

			// The field is emptied only on failure. Because the dialog stays open, the user can
			// retry without the operation changing state.
			phoneInput.setText("");
		}
		else
		{
			// The number is stored before code 1 is posted, so it is already on the transaction
			// when the handler calls onCompleted.
			operation.getTransaction().setPhoneNumber(temp);
			dialog.dismiss();

			/* alert to client that input is valid */
			operation.handler.sendEmptyMessage(1);
		}
	}
}
