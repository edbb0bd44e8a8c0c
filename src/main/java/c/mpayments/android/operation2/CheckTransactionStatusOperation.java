/*
 * Polls the payment server for the current transaction's status on a background thread and reports
 * the outcome to a PurchaseFlow listener. run starts a StatusPollTask worker, which builds
 * transactionUrl, drives httpConnection and posts numbered codes to handler. StatusHandler
 * receives those codes on the thread that built this operation, calls cleanup and the listener,
 * and shows the wait dialog when asked. The worker reads startTime, waitDialogRef and
 * allowWaitDialog directly, so these package fields are shared between threads. stop, destroy and
 * the handler's terminal codes all go through cleanup, which interrupts a live worker and
 * dismisses any dialog.
 */
package c.mpayments.android.operation2;

import android.os.Handler;

import c.mpayments.android.data.Transaction;
import mpayments.android.dialog.MessageDialog;
import c.mpayments.android.operation.BaseOperation;
import c.mpayments.android.operation.OperationContext;
import c.mpayments.android.operation.PurchaseFlow;
import mpayments.android.util.ApiRequest;
import mpayments.android.util.HttpClient;
import mpayments.android.util.Logger;
import mpayments.android.util.ResourceLoader;

import java.lang.ref.WeakReference;

public class CheckTransactionStatusOperation extends BaseOperation {
	private static final String TRANSACTION_PATH = "/api/payment/1_2/transaction/";

	private static final int MESSAGE_COMPLETE = 1;
	private static final int MESSAGE_FAILED = 2;
	private static final long WAIT_DIALOG_TIMEOUT_MS = 45000;
	
	/**
	 * Kept alongside the base listener so PurchaseFlow-only calls such as onPending can be made;
	 * setListener keeps it in step.
	 */
	private PurchaseFlow callback = null;
	Thread worker = null;
	WeakReference<MessageDialog> waitDialogRef = null;
	/**
	 * Records that the wait dialog is on screen so recreate can rebuild it; every terminal code
	 * and stop reset it to false.
	 */
	boolean waitDialogShown = false;
	/**
	 * Read by the poll task on every cycle; false suppresses the request for the wait dialog.
	 */
	boolean allowWaitDialog = true;
	private String purchaseWaitText = null;
	/**
	 * Set only when a live worker is interrupted; StatusHandler then ignores the cancel code the
	 * worker posts, so an explicit stop doesn't also fire onCanceled.
	 */
	private boolean stopped = false;
	/**
	 * Written by the poll task when it starts and reset by setAllowWaitDialog; the 45 000 ms
	 * dialog threshold is measured from it.
	 */
	long startTime;
	/**
	 * Filled by the poll task as the transaction base path plus the transaction id before the
	 * first request.
	 */
	String transactionUrl = null;
	Handler handler;
	HttpClient httpConnection;
	
	/**
	 * The injected request object is later given transactionUrl through setUrl by the poll task,
	 * so any URL it already holds is replaced.
	 */
	public CheckTransactionStatusOperation(PurchaseFlow listener, Transaction transaction, boolean allowWaitDialog, String purchaseWaitText, ApiRequest connection) {
		super(listener, transaction);

		// A Handler built with no Looper argument binds to the constructing thread's Looper, so
		// this object must be built on a thread that has one; dialog and listener calls then run
		// there.
		this.handler = new StatusHandler(this);
		this.callback = listener;
		this.allowWaitDialog = allowWaitDialog;
		this.purchaseWaitText = purchaseWaitText;
		this.httpConnection = connection;
	}
	
	public CheckTransactionStatusOperation(PurchaseFlow listener, Transaction transaction, boolean allowWaitDialog, String purchaseWaitText) {
		super(listener, transaction);
		
		this.handler = new StatusHandler(this);
		this.callback = listener;
		this.allowWaitDialog = allowWaitDialog;
		this.purchaseWaitText = purchaseWaitText;
		// transactionUrl is still null at this point; the poll task sets the real URL with setUrl
		// before any request.
		this.httpConnection = new ApiRequest(getTransaction().getContext(), transactionUrl);
	}

	/**
	 * Called on the handler's thread from StatusHandler and recreate; both buttons and the cancel
	 * listener receive this operation, and the buttons also receive the dialog.
	 */
	final MessageDialog createWaitDialog() {
		Logger.d("Construction wait dialog.", "CheckTransactionStatusOperation");
		MessageDialog dialog = new MessageDialog(getTransaction().getContext());
		dialog.setLeftButton(ResourceLoader.getString(getTransaction().getContext(), "wait"), new WaitDialogOkListener(this, dialog));
		dialog.setRightButton(ResourceLoader.getString(getTransaction().getContext(), "cancel"), new WaitDialogCancelButtonListener(this, dialog));
		dialog.setOnCancelListener(new WaitDialogCancelListener(this));
		dialog.setTitle(ResourceLoader.getString(getTransaction().getContext(), "continue_waiting"));
		dialog.setMessage(ResourceLoader.getString(getTransaction().getContext(), "purchase_wait"));
		dialog.setMessage(purchaseWaitText);
		return dialog;
	}
	
	/**
	 * Interrupting the worker makes the poll loop exit through Thread.interrupted or an
	 * InterruptedException during its sleep, after which it posts code 4. When called for a
	 * terminal code the worker has usually returned already, so stopped stays false.
	 */
	final void cleanup() {
		Logger.d("Cleanup.", "CheckTransactionStatusOperation");
		
		if (worker != null) {
			if (worker.isAlive()) {
				worker.interrupt();
				stopped = true;
			}
		}

		// The reference is cleared and set to null, which lets the poll task request a dialog
		// again while it is still running.
		if (waitDialogRef != null) {
			if (waitDialogRef.get() != null) {
				Logger.d("Wait dialog is shown. Dismissing it...");
				if (waitDialogRef.get().isShowing()) {
					waitDialogRef.get().dismiss();
				}
				waitDialogRef.clear();
				waitDialogRef = null;
			}
		}
	}

	@Override
	public void stop() {
		Logger.d("Stopping.", "CheckTransactionStatusOperation");
		
		this.cleanup();
		// Reset so a later recreate does not bring the dialog back after a stop.
		waitDialogShown = false;

		if (worker != null) {
			if (worker.isAlive()) {
				worker.interrupt();
				stopped = true;
			}
		}
	}
	
	@Override
	public void setListener(OperationContext listener) {
		// A null listener clears callback; a listener that is not a PurchaseFlow leaves the
		// previous callback in place while the base class still receives it.
		if (listener == null) {
			this.callback = null;
		} else if (listener instanceof PurchaseFlow) {
			this.callback = (PurchaseFlow) listener;
		}
		super.setListener(listener);
	}

	public void setAllowWaitDialog(boolean allowWaitDialog) {
		this.allowWaitDialog = allowWaitDialog;
		// Restarting the clock means the next dialog request comes no sooner than 45 000 ms after
		// this call.
		startTime = System.currentTimeMillis();
	}

	@Override
	public void destroy() {
		Logger.d("Destroying.", "CheckTransactionStatusOperation");
		cleanup();
	}

	@Override
	public void pause() {}

	@Override
	public void resume() {}

	@Override
	public void recreate() {
		Logger.d("Recreating.", "CheckTransactionStatusOperation");

		// Builds a new dialog from the transaction's current context rather than reusing the old
		// reference.
		if (waitDialogShown) {
			Logger.d("Wait dialog was shown. Recreating...", "CheckTransactionStatusOperation");
			waitDialogRef = new WeakReference<MessageDialog>(createWaitDialog());
			waitDialogRef.get().show();
		}
	}

	@Override
	public OperationContext getListener() {
		return getTransactionListener();
	}

	public PurchaseFlow getTransactionListener() {
		return callback;
	}

	public boolean isAllowWaitDialog() {
		return allowWaitDialog;
	}

	public boolean isStopped() {
		return stopped;
	}

	@Override
	public void run() {
		// Each call starts a new thread and overwrites worker, so cleanup and stop reach only the
		// most recent one.
		worker = new Thread(new StatusPollTask(this));
		worker.start();
	}
}
