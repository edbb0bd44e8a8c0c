/*
 * Asks the user for a phone number in a dialog and reports the result through a
 * GetPhoneNumberHandler. run builds and shows the dialog and sets dialogShown. recreate builds a
 * fresh dialog only after run has shown one, and destroy dismisses it. The Next button's
 * PhoneNumberNextListener stores a valid number on the transaction and posts code 1. The cancel
 * listener posts code 4, and the handler turns both codes into listener callbacks.
 */
package c.mpayments.android.operation2;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.text.Html;
import android.text.InputType;
import android.util.TypedValue;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import c.mpayments.android.data.Transaction;
import mpayments.android.dialog.MessageDialog;
import c.mpayments.android.operation.BaseOperation;
import c.mpayments.android.operation.OperationContext;
import mpayments.android.util.CarrierInfo;
import mpayments.android.util.CommonUtils;
import mpayments.android.util.CountryCodes;
import mpayments.android.util.Logger;
import mpayments.android.util.ResourceLoader;

import java.lang.ref.WeakReference;

public class GetPhoneNumberOperation extends BaseOperation
{
	private static final String TAG = "ShowGetPhoneNumberOperation";
	/**
	 * This is package-private so the listeners in this package can post result codes to it. It is
	 * created in the constructor, so it is bound to the looper of the thread that builds the
	 * operation.
	 */
	Handler handler;
	
	/**
	 * The dialog is referenced weakly, so destroy checks both the reference and its referent
	 * before touching the dialog.
	 */
	private WeakReference<MessageDialog> dialogRef = null;
	/**
	 * run sets this, and none of the code here clears it. It is what lets recreate tell whether a
	 * dialog had been shown before.
	 */
	private boolean dialogShown = false;

	public GetPhoneNumberOperation(OperationContext listener, Transaction transaction)
	{
		super(listener, transaction);
		handler = new GetPhoneNumberHandler(this);
	}	
	
	/**
     * Prepares dialog object and return it to caller.
     * 
     * @return MessageDialog Dialog object.
     */
    private MessageDialog createDialog()
    {
    	// The layout stacks an instruction text with id 1 and puts the input below it. When a
    	// calling code is found for the carrier's MCC, an example text with id 2 goes between
    	// them.
    	final Context ctx = this.getTransaction().getContext();
    	RelativeLayout.LayoutParams viewContentLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,RelativeLayout.LayoutParams.WRAP_CONTENT);
    	// The optional example text gets its own LayoutParams because each child view needs a
    	// separate instance.
    	RelativeLayout.LayoutParams viewContentLayoutParams2 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,RelativeLayout.LayoutParams.WRAP_CONTENT);

    	RelativeLayout viewContent = new RelativeLayout(ctx);
    	viewContent.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,RelativeLayout.LayoutParams.WRAP_CONTENT));
    	viewContent.setPadding(0, CommonUtils.dpToPx(ctx, 1), 0, CommonUtils.dpToPx(ctx, 1));
    	
    	TextView instructionsView = new TextView(ctx);
    	viewContentLayoutParams.setMargins(0, CommonUtils.dpToPx(ctx, 10), 0, 0);
        instructionsView.setLayoutParams(viewContentLayoutParams);
        // Id 1 is the anchor for the BELOW rules of both the input and the example text. It only
        // has to be unique within this RelativeLayout.
        instructionsView.setId(1);
        instructionsView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        instructionsView.setTextColor(Color.BLACK);
        instructionsView.setShadowLayer(1f, 0f, 1f, Color.WHITE);
        /* set text */
        instructionsView.setText(String.format(ResourceLoader.getString(ctx, "enter_phone_number")));
    	
    	EditText inputView = new EditText(ctx);
    	RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);    	
    	layoutParams.addRule(RelativeLayout.BELOW, 1);
    	layoutParams.setMargins(0, CommonUtils.dpToPx(ctx, 10), 0, 0);
    	inputView.setLayoutParams(layoutParams);
    	inputView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 30);
    	inputView.setBackgroundDrawable(ResourceLoader.getDrawable(ctx, "dialog_input"));
    	// The phone input type brings up a phone keypad. The Next listener still strips the entry
    	// down with keepDigits before validating it.
    	inputView.setInputType(InputType.TYPE_CLASS_PHONE);

    	String mcc = CarrierInfo.getMcc();
    	// Integer.parseInt throws NumberFormatException for an MCC that is not numeric, and that
    	// exception propagates out of createDialog.
    	String country = CountryCodes.getCallingCode(Integer.parseInt(mcc));
    	
   		viewContent.addView(instructionsView);

    	// When no calling code is found, there is no hint and no example line, and the input stays
    	// anchored below id 1.
    	if (country != null)
    	{
    		// The resource string is formatted with the calling code and passed through
    		// Html.fromHtml, so it may contain HTML markup.
    		inputView.setHint(Html.fromHtml(String.format(ResourceLoader.getString(ctx, "enter_phone_number_example"), country)));

    		inputView.setHintTextColor(Color.parseColor("#bababa"));
    		
    		TextView instructionsView2 = new TextView(ctx);
        	viewContentLayoutParams2.addRule(RelativeLayout.BELOW, 1);
            instructionsView2.setLayoutParams(viewContentLayoutParams2);
            instructionsView2.setId(2);
            instructionsView2.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
            instructionsView2.setTextColor(Color.BLACK);
            instructionsView2.setShadowLayer(1f, 0f, 1f, Color.WHITE);
            /* set text */
            instructionsView2.setText(String.format(ResourceLoader.getString(ctx, "enter_phone_number_example_1"), country));
            // A second addRule for BELOW replaces the earlier anchor. The input therefore moves
            // under the example text instead of overlapping it.
            layoutParams.addRule(RelativeLayout.BELOW, 2);

    		viewContent.addView(instructionsView2);

    	}
    	
    	/* create dialog */
    	MessageDialog dialog = new MessageDialog(ctx);
    	/* add input view */ 
    	viewContent.addView(inputView);
    	/* add all views to main view */
    	LinearLayout viewMain = new LinearLayout(ctx);
    	viewMain.setOrientation(LinearLayout.VERTICAL);
        viewMain.addView(viewContent);
        /* add main view to dialog content */
    	dialog.setCustomContent(viewMain);
    	
    	// The listener is given the dialog so it can dismiss it only when the entered number
    	// passes validation.
    	dialog.setLeftButton(String.format(ResourceLoader.getString(ctx, "next")), new PhoneNumberNextListener(this, inputView,
				ctx, dialog));
    	// Cancelling the dialog, for example with the Back key, posts code 4 through
    	// PhoneNumberCancelListener.
    	dialog.setOnCancelListener(new PhoneNumberCancelListener(this));
        
    	return dialog;
    }
    
	@Override
	public void stop()
	{
		// stop only logs and leaves the dialog on screen.
		Logger.debug("Stopping.", "ShowConfirmationDialogOperation");
	}
	
	@Override
	public void destroy()
	{
		Logger.debug("Destroying.", "ShowConfirmationDialogOperation");

		/* release dialog resources */
		if (dialogRef != null && dialogRef.get() != null)
		{
			// The reference is cleared and nulled after dismissing. This makes a second destroy
			// call do nothing, and the handler calls destroy for every result code it handles.
			if (dialogRef.get().isShowing())
				dialogRef.get().dismiss();
			dialogRef.clear();
			dialogRef = null;
		}
	}

	@Override
	public void pause()
	{
	}

	@Override
	public void resume()
	{
	}

	@Override
	public void recreate()
	{
		Logger.debug("Recreating.", "ShowConfirmationDialogOperation");

		/* create and reference a new dialog */
		if (dialogShown)
		{
			// This runs only when run has shown a dialog before. The new dialog is built from the
			// transaction's current context.
			dialogRef = new WeakReference<MessageDialog>(createDialog());
			dialogRef.get().show();
		}
	}
	
	@Override
	public void run()
	{
		Logger.debug("Running ...", TAG);

		/* prepare dialog, and keep reference to it */
		dialogRef = new WeakReference<MessageDialog>(createDialog());
		
		dialogRef.get().show();
		
		// The flag is set after show, so recreate rebuilds the dialog only once it has actually
		// been displayed.
		dialogShown = true;
		
	}
}
