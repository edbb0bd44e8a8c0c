/*
 * Sends the user's confirmation or refusal to the payment server on a background thread and
 * reports the result to its listener. run() starts ConfirmationRequestTask, which polls and posts
 * codes to ConfirmationHandler. The handler calls the listener and, after a long wait, builds the
 * wait dialog through createWaitDialog(). The task reads confirmed and waitDialogRef and writes
 * requestStartTime, while stop() sets the flag that the handler checks to avoid a second cancel.
 */
package c.mpayments.android.operation2;

import android.os.Handler;

import c.mpayments.android.data.Transaction;
import mpayments.android.dialog.MessageDialog;
import c.mpayments.android.operation.BaseOperation;
import c.mpayments.android.operation.OperationContext;
import mpayments.android.util.Logger;
import mpayments.android.util.ResourceLoader;

import java.lang.ref.WeakReference;

public class SendConfirmationOperation extends BaseOperation {
	
	//*****************************************************************
	// Constants ------------------------------------------------------
	//*****************************************************************
	private final static long WAIT_DIALOG_DELAY_MS = 20*1000;
	private final static int MAX_RETRIES = 50;
	private final static int RETRY_DELAY_MS = 2000;
	
	private final static String API_KEY_PARAM = "apikey";
    private final static String USERNAME_PARAM = "username";
    private final static String PASSWORD_PARAM = "password";
    private final static String CONFIRMED_PARAM = "confirmed";
    private final static String ACCESS_CHANNEL_PARAM = "accesschannel";
	
	//*****************************************************************
    // Fields ---------------------------------------------------------
    //*****************************************************************
	
	// true when user confirms the purchase. false otherwise.
	boolean confirmed = false;
	
	// Thread used to send the confirmation request to the server.
	Thread thread = null;
	
	// This flag is set when stopped.
	private boolean stopped = false;
	
	// Holds the reference to the dialog that is shown if the processing takes more than 20 seconds.
	WeakReference<MessageDialog> waitDialogRef = null;
	
	// When set, the wait dialog is shown again on recreate.
	boolean waitDialogShown = false;
	
	// Handler to handle messages from the worker thread.
	Handler handler = new ConfirmationHandler(this);
	
	// Used to measure when request has started so we can calculate when to send OPERATION_SHOW_WAIT_DIALOG.
	long requestStartTime; // In milliseconds.
	
	//*****************************************************************
    // Path Constants -------------------------------------------------
    //*****************************************************************
	private final static String TRANSACTION_PATH = "/1/api/dmb/transaction/";
	
	//*****************************************************************
    // Constructors ---------------------------------------------------
    //*****************************************************************
	
	/**
	 * Creates new SendConfirmationOperation.
	 * After this is created, run() method can be called.
	 * 
	 * @param listener The listener to be used in the operation.
	 * @param transaction The state of the purchase.
	 * @param confirmed True, if user confirmed purchase.
	 */
	public SendConfirmationOperation(OperationContext listener, Transaction transaction, boolean confirmed){
		super(listener, transaction);
		this.confirmed = confirmed;
	}
	
	//*****************************************************************
	// (package local) methods ----------------------------------------
	//*****************************************************************
	
	final MessageDialog createWaitDialog(){
		Logger.debug("Construction wait dialog.", "SendConfirmationOperation");
		
		MessageDialog dialog = new MessageDialog(getTransaction().getContext());
		dialog.setLeftButton(ResourceLoader.getString(getTransaction().getContext(), "wait"), new ConfirmationWaitButtonListener(this, dialog));
		dialog.setRightButton(ResourceLoader.getString(getTransaction().getContext(), "cancel"), new ConfirmationCancelButtonListener(this, dialog));
		dialog.setOnCancelListener(new ConfirmationBackCancelListener(this));
		dialog.setTitle(ResourceLoader.getString(getTransaction().getContext(),"continue_waiting"));
		dialog.setMessage(ResourceLoader.getString(getTransaction().getContext(),"purchase_wait"));
		return dialog;
	}
	
	/**
	 * Stops the processing.
	 */
	@Override
	public void stop(){
		Logger.debug("Stopping.", "SendConfirmationOperation");
		if( thread!=null ){
			// Acts only while the worker is alive; once the worker has finished, stop() does
			// nothing and the listener is not called again.
			if( thread.isAlive() ){
				thread.interrupt();
				// The flag is set before onCanceled() is called, so the handler ignores the 4 that
				// the worker posts after interruption instead of canceling twice.
				stopped = true;
				
				getListener().onCanceled();
			}
		}
	};
	
	@Override
	public void destroy(){
		Logger.debug("Destroying.", "SendConfirmationOperation");
		// The reference is weak, so the dialog may already be collected; both null checks are
		// needed before touching it.
		if(waitDialogRef!=null && waitDialogRef.get()!=null){
			Logger.log("Wait dialog is shown. Dismissing it...");
			if(waitDialogRef.get().isShowing()){
				waitDialogRef.get().dismiss();
			}
			waitDialogRef.clear();
			// Clearing waitDialogRef also lets the worker request the wait dialog again if it is
			// still polling past 20000 ms.
			waitDialogRef = null;
		}
	};
	
	@Override
	public void pause(){};
	@Override
	public void resume(){};
	@Override
	public void recreate(){
		Logger.debug("Recreating.","SendConfirmationOperation");
		if(waitDialogShown){
			Logger.debug("Wait dialog was shown. Recreating...","SendConfirmationOperation");
			waitDialogRef = new WeakReference<MessageDialog>(createWaitDialog());
			waitDialogRef.get().show();
		}
	};
	
	/**
     * Returns true if this operation has been stopped.
     * 
     * @return True if operation is stopped. False otherwise.
     */
	public boolean isStopped(){
		return stopped;
	}
	
	//*****************************************************************
	// Implementation of parent ---------------------------------------
	//*****************************************************************
	
	@Override
	public void run(){
		// Each call starts a new thread and replaces the thread field, so stop() only interrupts
		// the most recent one.
		thread = new Thread(new ConfirmationRequestTask(this));
		thread.start();
	}
}
