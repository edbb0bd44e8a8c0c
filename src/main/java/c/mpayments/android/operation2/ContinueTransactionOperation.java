/*
 * Sends a continue request for the current transaction by running ContinueTransactionTask on a
 * worker thread and routes the codes it posts through ContinueTransactionHandler. The task shares
 * startTime and waitDialogRef with this object to decide when to ask for the wait dialog.
 * createWaitDialog and recreate build that dialog on the handler's thread, and waitDialogShown
 * records that it was on screen. stop interrupts a live worker, sets stopped and calls onCanceled
 * itself; destroy only dismisses the dialog and leaves the worker running.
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

public class ContinueTransactionOperation extends BaseOperation {
	private static final String CONTINUE_PATH = "/api/payment/1_2/transaction/continue";
	private static final int MAX_TRY_COUNT = 50;
	private static final int RETRY_DELAY_MS = 2000;
	private static final long WAIT_DIALOG_DELAY_MS = 20000L;
	private static final String CONTENT_TYPE_HEADER = "Content-Type";
	private static final String TRANSACTION_ID_PARAM = "transactionid";
	Thread worker = null;
	private boolean stopped = false;
	WeakReference<MessageDialog> waitDialogRef = null;
	boolean waitDialogShown = false;
	/**
	 * Set by the task when it starts; the 20 000 ms dialog threshold counts from it.
	 */
	long startTime;

	Handler handler;

	public ContinueTransactionOperation(OperationContext listener, Transaction transaction) {
		super(listener, transaction);
		// Bound to the constructing thread's Looper, so codes from the worker are handled on that
		// thread.
		this.handler = new ContinueTransactionHandler(this);
	}

	final MessageDialog createWaitDialog() {
		Logger.d("Construction wait dialog.", "ContinueTransactionOperation");

		MessageDialog dialog = new MessageDialog(getTransaction().getContext());

		dialog.setLeftButton(ResourceLoader.getString(getTransaction().getContext(), "wait"), new ContinueWaitOkListener(this, dialog));
		dialog.setRightButton(ResourceLoader.getString(getTransaction().getContext(), "cancel"), new ContinueWaitCancelButtonListener(this, dialog));
		dialog.setOnCancelListener(new ContinueWaitCancelListener(this));
		dialog.setTitle(ResourceLoader.getString(getTransaction().getContext(), "continue_waiting"));
		dialog.setMessage(ResourceLoader.getString(getTransaction().getContext(), "purchase_wait"));
		return dialog;
	}

	@Override
	public void stop() {
		Logger.d("Stopping.", "ContinueTransactionOperation");
		// Does nothing if the worker never started or has already finished, so onCanceled is not
		// called in those cases.
		if (worker != null) {
			if (worker.isAlive()) {
				worker.interrupt();
				stopped = true;
				getListener().onCanceled();
			}
		}
	}

	@Override
	public void destroy() {
		Logger.d("Destroying.", "ContinueTransactionOperation");

		// The reference is set to null, so a still-running task may request the dialog again.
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
	public void pause() {
	}

	@Override
	public void resume() {	
	}

	@Override
	public void recreate() {
		Logger.d("Recreating.", "ContinueTransactionOperation");
		// Rebuilds the dialog only while waitDialogShown is true, using the transaction's current
		// context.
		if (waitDialogShown) {
			Logger.d("Wait dialog was shown. Recreating...", "ContinueTransactionOperation");
			waitDialogRef = new WeakReference<MessageDialog>(createWaitDialog());
			waitDialogRef.get().show();
		}
	}

	public boolean isStopped() {
		return stopped;
	}

	@Override
	public void run() {
		// Send continue command to server
		worker = new Thread(new ContinueTransactionTask(this));
		worker.start();	
	}
}
