/*
 * Shows a dialog describing a Check condition that blocks the purchase. It has a Close button and,
 * when the condition has an action intent, a button that launches that intent. Close, Back and the
 * action button all end with onCompleted() on the listener. destroy() dismisses a showing dialog,
 * and recreate() builds and shows a new one unconditionally.
 */
package c.mpayments.android.operation2;

import android.app.Dialog;

import c.mpayments.android.check.Check;
import c.mpayments.android.data.Transaction;
import mpayments.android.dialog.MessageDialog;
import c.mpayments.android.operation.BaseOperation;
import c.mpayments.android.operation.OperationContext;
import mpayments.android.util.Logger;
import mpayments.android.util.ResourceLoader;

import java.lang.ref.WeakReference;

/**
 *  This operation is used when displaying condition (by pop-up) that is preventing purchase on this device to proceed.
 *
 */
public class ShowFailedPaymentConditionOperation extends BaseOperation {
	
	//=================================================================
	// Fields ---------------------------------------------------------
	//=================================================================
	// Condition to be shown to the user.
	Check condition = null;
	/**
	 * Held weakly; destroy() checks for a collected dialog before dismissing it.
	 */
	private WeakReference<Dialog> dialogRef = null;
	/**
	 * Creates the operation that shows the given condition.
	 * 
	 * @param condition The condition to be shown to the user.
	 * @param listener The listener to be used in the operation.
	 * @param transaction The state of the purchase.
	 */
	public ShowFailedPaymentConditionOperation(Check condition, OperationContext listener, Transaction transaction){
		super(listener, transaction);
		this.condition = condition;
	}
	
	private Dialog createDialog(){
		MessageDialog dialog = new MessageDialog(getTransaction().getContext());
		dialog.setTitle(condition.getTitle());
		dialog.setMessage(condition.getMessage());
		dialog.setRightButton(ResourceLoader.getString(getTransaction().getContext(),"close"), new FailedPaymentCloseListener(this,dialog));
		// Back is wired to the same outcome as Close.
		dialog.setOnCancelListener(new FailedPaymentCancelListener(this));
		
		// The action button is added only when the condition supplies an intent; otherwise Close
		// is the only button.
		if( condition.getActionIntent()!=null ){
			dialog.setFullButton(condition.getActionLabel(), new FailedPaymentFixListener(this, dialog));
		}
		return dialog;
	}
	
	//=================================================================
	// Overriden methods ----------------------------------------------
	//=================================================================
	
	@Override
	public void stop(){};
	
	@Override
	public void destroy(){
		Logger.debug("Destroying.", "ShowFailedPaymentConditionOperation");
		if( dialogRef!=null && dialogRef.get()!=null ){
			if( dialogRef.get().isShowing() ){
				dialogRef.get().dismiss();
				dialogRef.clear();
				dialogRef = null;
			}
		}
	};
	
	@Override
	public void pause(){};
	@Override
	public void resume(){};
	
	@Override
	public void recreate(){
		Logger.debug("Recreating.", "ShowFailedPaymentConditionOperation");
		// Shows a new dialog on every recreate, with no check of earlier state.
		dialogRef = new WeakReference<Dialog>(createDialog());
		dialogRef.get().show();
	};
	
	@Override
	public void run(){
		// Requires a non-null condition, because createDialog() reads its title, message and
		// intent.
		dialogRef = new WeakReference<Dialog>(createDialog());
		dialogRef.get().show();
	}
}
