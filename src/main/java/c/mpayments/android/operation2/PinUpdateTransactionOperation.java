/*
 * Purchase-flow step that submits the user's PIN for a transaction on a worker thread and reports
 * completion, failure or cancellation to its listener. run() starts a thread running
 * PinUpdateRequestTask, which reports back through the PinUpdateHandler stored in handler. The
 * wait dialog's three listeners and that task share the package-visible fields worker, startTime,
 * waitDialogRef and waitDialogShown.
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

public class PinUpdateTransactionOperation extends BaseOperation {

	private static final String TAG = "PinUpdateTransactionOperation";
	
	private static final String TRANSACTION_PATH = "/api/payment/1_2/transaction/";
	
	private static final int MAX_RETRY_COUNT = 50;
	
	private static final int RETRY_DELAY_MS = 2000;
	
	/**
	 * 2 * 2000 * 5 = 20000 ms, the same wait PinUpdateRequestTask uses before asking for the
	 * dialog.
	 */
	private static final long WAIT_TIMEOUT_MS = 2 * RETRY_DELAY_MS * 5;
	
	private static final String CONTENT_TYPE_HEADER = "Content-Type";
	
	private static final String TRANSACTION_ID_KEY = "transactionid";
	
	private static final String PIN_KEY = "pin";
	
	Thread worker = null;

	long startTime;
	
	/**
	 * Set only by stop() when it interrupts a live worker; the handler reads it through
	 * isStopped().
	 */
	private boolean stopped = false;
	
	WeakReference<MessageDialog> waitDialogRef = null;
	
	/**
	 * recreate() rebuilds the dialog only while this is set; the dialog listeners clear it.
	 */
	boolean waitDialogShown = false;
	
	Handler handler = new PinUpdateHandler(this);
	
	public PinUpdateTransactionOperation(OperationContext listener, Transaction transaction) {

		super(listener, transaction);
	}

	final MessageDialog createWaitDialog() {
		Logger.debug("Construction wait dialog.", TAG);

		MessageDialog dialog = new MessageDialog(getTransaction().getContext());

		dialog.setLeftButton(ResourceLoader.getString(getTransaction().getContext(), "wait"),
				new WaitButtonListener(this, dialog));

		dialog.setRightButton(ResourceLoader.getString(getTransaction().getContext(),"cancel"),
				new CancelButtonListener(this, dialog));

		dialog.setOnCancelListener(new BackCancelListener(this));

		dialog.setTitle(ResourceLoader.getString(getTransaction().getContext(),
				"continue_waiting"));

		dialog.setMessage(ResourceLoader.getString(getTransaction().getContext(),
				"purchase_wait"));

		return dialog;

	}

	/**
	 * Interrupts a live worker and calls onCanceled right away; if the worker has already
	 * finished, nothing happens and no callback is made.
	 */
	@Override
	public void stop() {
		Logger.debug("Stopping.", TAG);
		
		if (worker != null && worker.isAlive()) {
			worker.interrupt();
			
			stopped = true;
			getListener().onCanceled();
		}
		
	}

	/**
	 * Dismisses a showing dialog and drops its reference, but leaves a running worker alone.
	 */
	@Override
	public void destroy() {
		
		Logger.debug("Destroying.", TAG);

		if (waitDialogRef != null && waitDialogRef.get() != null) {
			
			Logger.debug("Wait dialog is shown. Dismissing it...");

			if (waitDialogRef.get().isShowing()) 
				waitDialogRef.get().dismiss();

			waitDialogRef.clear();
			waitDialogRef = null;

		}


	}

	@Override
	public void pause() {
		
		
	}

	@Override
	public void resume() {
		
		
	}

	/**
	 * The rebuilt dialog is new, with fresh listeners bound to this operation.
	 */
	@Override
	public void recreate() {
		Logger.debug("Recreating.", TAG);
		
		if (waitDialogShown) {
			
			Logger.debug("Wait dialog was shown. Recreating...", TAG);
			
			waitDialogRef = new WeakReference<MessageDialog>(createWaitDialog());
			
			waitDialogRef.get().show();

		}
		
	}

	public boolean isStopped() {
		return stopped;
	}

	/**
	 * Each call starts a new worker thread and replaces the worker field, so stop() reaches only
	 * the latest one.
	 */
	@Override
	public void run() {
		
		this.worker = new Thread(new PinUpdateRequestTask(this));
		this.worker.start();
	
	}
	
}
