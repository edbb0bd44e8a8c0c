/*
 * Purchase-flow step that checks pending transactions on a worker thread while optionally showing
 * a wait dialog. run() starts a PendingTransactionChecker thread. That thread,
 * CheckPendingTransactionsHandler and the dialog button listeners share this object's
 * package-visible fields: worker, the dialog reference, the flags and the request. stop() and
 * destroy() both interrupt a live worker and dismiss any showing dialog. recreate() builds a new
 * dialog when one was marked as shown.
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

public class CheckPendingTransactionsOperation extends BaseOperation {

	private static final String LOG_TAG = "CheckPendingTransactionsOperation";

	private static final String TRANSACTION_PATH = "/api/payment/1_2/transaction/";

	private static final String PACKAGE_NAME = "c.mpayments.android";

	private static final String TRANSACTION_IDS_KEY = "centili.transaction.ids";

	private static final int STATE_IDLE = 0;

	private static final int STATE_ACTIVE = 1;

	private static final long TIMEOUT_MS = 45000;

	private PurchaseFlow purchaseFlow = null;

	/**
	 * Set to the current time on each setAllowWaitDialog call.
	 */
	long lastActivityTime;

	Thread worker = null;

	/**
	 * Weak, so every use checks both the reference and its referent for null.
	 */
	WeakReference<MessageDialog> waitDialogRef = null;

	/**
	 * recreate() rebuilds the dialog only while this is set; stop() clears it, destroy() does not.
	 */
	boolean waitDialogShown = false;

	boolean allowWaitDialog = true;

	private String message = null;

	/**
	 * Set when cleanup() or stop() interrupts a live worker, and read through isInterrupted().
	 */
	private boolean interrupted = false;

	HttpClient httpRequest;

	String url = null;

	Handler handler = new CheckPendingTransactionsHandler(this);

	public CheckPendingTransactionsOperation(PurchaseFlow listener, Transaction transaction,
			boolean allowWaitDialog, String message) {

		super(listener, transaction);

		this.purchaseFlow = listener;
		this.allowWaitDialog = allowWaitDialog;
		this.message = message;

		// Builds its own ApiRequest from the transaction's context; the other constructor takes
		// one from the caller instead.
		httpRequest = new ApiRequest(getTransaction().getContext(), url);
	}

	public CheckPendingTransactionsOperation(PurchaseFlow listener, 
			Transaction transaction, boolean allowWaitDialog, String message, 
			ApiRequest apiRequest) {

		super(listener, transaction);

		this.purchaseFlow = listener;
		this.allowWaitDialog = allowWaitDialog;
		this.message = message;

		this.httpRequest = apiRequest;

	}

	/**
	 * Builds a new dialog on each call, with the CheckPending button and back listeners bound to
	 * this operation.
	 */
	final MessageDialog createWaitDialog() {

		Logger.debug("Construction wait dialog.", "CheckPendingTransactionsOperation");

		MessageDialog dialog = new MessageDialog(getTransaction().getContext());

		dialog.setLeftButton(ResourceLoader.getString(getTransaction().getContext(),"wait"),
				new CheckPendingWaitButtonListener(this, dialog));

		dialog.setRightButton(ResourceLoader.getString(getTransaction().getContext(),"cancel"),
				new CheckPendingCancelButtonListener(this, dialog));

		dialog.setOnCancelListener(new CheckPendingBackCancelListener(this));

		dialog.setTitle(ResourceLoader.getString(getTransaction().getContext(),"continue_waiting"));

		dialog.setMessage(ResourceLoader.getString(getTransaction().getContext(),"purchase_wait"));

		dialog.setMessage(message);

		return dialog;

	}

	/**
	 * Does nothing for a finished worker or a missing dialog; it dismisses only a dialog that is
	 * showing, then nulls the reference so later checks see none.
	 */
	final void cleanup() {

		Logger.debug("Cleanup.", "CheckPendingTransactionsOperation");

		if (worker != null && worker.isAlive()) {

			worker.interrupt();

			interrupted = true;
		}

		if (waitDialogRef != null && waitDialogRef.get() != null) {

			Logger.debug("Wait dialog is shown. Dismissing it...");

			if (waitDialogRef.get().isShowing()) 
				waitDialogRef.get().dismiss();

			waitDialogRef.clear();
			waitDialogRef = null;

		}

	}

	@Override
	public void stop() {

		Logger.debug("Stopping.", "CheckPendingTransactionsOperation");

		cleanup();

		// Clearing the flag keeps a later recreate() from bringing the dialog back.
		waitDialogShown = false;

		if (worker != null && worker.isAlive()) {
			worker.interrupt();
			interrupted = true;
		}

	}

	/**
	 * Keeps purchaseFlow in step with the base listener: null clears it and a PurchaseFlow
	 * replaces it. Any other OperationContext changes only the base listener and leaves the old
	 * purchaseFlow in place.
	 */
	@Override
	public void setListener(OperationContext listener) {

		if (listener == null) {
			purchaseFlow = null;
		} else if (listener instanceof PurchaseFlow) {

			purchaseFlow = (PurchaseFlow) listener;
		}

		super.setListener(listener);

	}

	public void setAllowWaitDialog(boolean enable) {
		this.allowWaitDialog = enable;

		this.lastActivityTime = System.currentTimeMillis();

	}

	@Override
	public void destroy() {

		Logger.debug("Destroying.", "CheckPendingTransactionsOperation");

		cleanup();

	}

	@Override
	public void pause() { }

	@Override
	public void resume() { }

	@Override
	public void recreate() {

		Logger.debug("Recreating.", "CheckPendingTransactionsOperation");
		
		// The old dialog reference is replaced, not dismissed.
		if (waitDialogShown) {
			
			Logger.debug("Wait dialog was shown. Recreating...", "CheckPendingTransactionsOperation");
			
			waitDialogRef = new WeakReference<MessageDialog>(createWaitDialog());
			
			waitDialogRef.get().show();

		}
	}

	/**
	 * Returns purchaseFlow rather than the base listener, so after setListener with a
	 * non-PurchaseFlow context it still returns the previous flow.
	 */
	@Override
	public OperationContext getListener() {
		return getPurchaseFlow();
	}

	public PurchaseFlow getPurchaseFlow() {
		return purchaseFlow;
	}

	public boolean isAllowWaitDialog() {
		return allowWaitDialog;
	}

	public boolean isInterrupted() {
		return interrupted;
	}

	@Override
	public void run() {

		// Each call starts a new thread and overwrites worker, so only the latest thread can be
		// interrupted by stop() or cleanup().
		worker = new Thread(new PendingTransactionChecker(this));

		worker.start();

	}


}
