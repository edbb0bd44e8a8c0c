/*
 * Shows a Yes/No dialog asking the user to confirm a purchase and waits for the button listeners
 * to report the outcome. run() builds and shows the dialog and sets dialogShown. The Yes, No and
 * Back listeners clear that flag and call onCompleted() or onCanceled(). destroy() dismisses the
 * dialog, and recreate() shows a new one only while dialogShown is still true, so the dialog
 * reappears until the user answers.
 */
package c.mpayments.android.operation2;

import c.mpayments.android.data.Transaction;
import mpayments.android.dialog.MessageDialog;
import c.mpayments.android.operation.BaseOperation;
import c.mpayments.android.operation.OperationContext;
import mpayments.android.util.CommonUtils;
import mpayments.android.util.Logger;
import mpayments.android.util.ResourceLoader;

import java.lang.ref.WeakReference;

/**
 *  Pops up confirmation dialog before continuing purchase process.
 *
 */
public class ShowConfirmationDialogOperation extends BaseOperation {
	
	/**
	 * Held weakly; destroy() checks for a collected dialog before dismissing it.
	 */
	private WeakReference<MessageDialog> dialogRef = null;
	boolean dialogShown = false;
	
	/**
	 * Creates new ShowConfirmationDialogOperation.
	 * 
	 * @param listener The listener to be used in the operation.
	 * @param transaction The state of the purchase.
	 */
	public ShowConfirmationDialogOperation(OperationContext listener, Transaction transaction){
		super(listener, transaction);
	}
	
	private MessageDialog createConfirmationDialog(){
		MessageDialog dialog = new MessageDialog(getTransaction().getContext());
		dialog.setTitle(ResourceLoader.getString(getTransaction().getContext(), "purchase_confirmation_title"));
		
		String message = ResourceLoader.getString(getTransaction().getContext(), "purchase_confirmation_message");
		// The message resource is a format string filled, in order, with the formatted price, an
		// empty string, the item name and the item amount.
		message = String.format(message, 
				CommonUtils.formatPriceOption(getTransaction().getPriceOption()), 
				"",
				getTransaction().getPurchaseResponse().getItemName(), 
				getTransaction().getPurchaseResponse().getItemAmount());
		dialog.setMessage(message);
		
		dialog.setLeftButton(ResourceLoader.getString(getTransaction().getContext(), "yes"), new YesButtonListener(this, dialog));
		dialog.setRightButton(ResourceLoader.getString(getTransaction().getContext(), "no"), new NoButtonListener(this, dialog));
		dialog.setOnCancelListener(new ConfirmationDialogCancelListener(this,dialog));
		return dialog;
	}
	
	
	//=================================================================
	// Overriden methods ----------------------------------------------
	//=================================================================
	
	@Override
	public void stop(){
		Logger.debug("Stopping.", "ShowConfirmationDialogOperation");
	};
	
	@Override
	public void destroy(){
		Logger.debug("Destroying.", "ShowConfirmationDialogOperation");
		if(dialogRef!=null && dialogRef.get()!=null){
			if(dialogRef.get().isShowing()){
				dialogRef.get().dismiss();
			}
			dialogRef.clear();
			dialogRef = null;
		}
	};
	
	@Override
	public void pause(){};
	@Override
	public void resume(){};
	@Override
	public void recreate(){
		Logger.debug("Recreating.", "ShowConfirmationDialogOperation");
		// Reads the flag that the button listeners clear, so a dialog the user has answered is not
		// shown again.
		if(dialogShown){
			dialogRef = new WeakReference<MessageDialog>(createConfirmationDialog());
			dialogRef.get().show();
		}
	};
	
	@Override
	public void run(){
		dialogRef = new WeakReference<MessageDialog>(createConfirmationDialog());
		dialogRef.get().show();
		// Set after show() so that recreate() knows the user has not answered yet.
		dialogShown = true;
	}
}
