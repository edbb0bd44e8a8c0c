package c.mpayments.android.operation.purchase;

import android.os.Handler;

import c.mpayments.android.data.Transaction;
import mpayments.android.dialog.MessageDialog;
import c.mpayments.android.operation.BaseOperation;
import c.mpayments.android.operation.OperationContext;
import mpayments.android.util.Logger;
import mpayments.android.util.ResourceLoader;

import java.lang.ref.WeakReference;

/**
 * GetPurchaseInstructionOperation
 * 
 * Requests the purchase instructions on a worker thread.
 * A wait dialog lets the user keep waiting or cancel.
 */
public class GetPurchaseInstructionOperation extends BaseOperation {
	private static final String TRANSACTION_API_PATH = "/api/payment/1_2/transaction/";

	static final long TIMEOUT_MS = 60 * 1000;
	static final int MAX_POLL_COUNT = 50;
	static final int POLL_INTERVAL_MS = 2 * 1000;

	// worker thread
	Thread thread = null;
	// start time
	long startTime;

	boolean waitDialogShown = false;
	WeakReference<MessageDialog> waitDialogRef = null;

	// operation stopped
	private boolean stopped = false;
	// message handler
	Handler handler = new PurchaseMessageHandler(this);

	public GetPurchaseInstructionOperation(OperationContext listener, Transaction transaction) {
		super(listener, transaction);
	}

	@Override
	public void destroy() {
		Logger.debug("Destroying.", "GetPurchaseInstructionOperation");
		// dismiss wait dialog if showed
		if (waitDialogRef != null && waitDialogRef.get() != null) {
			Logger.debug("Wait dialog is shown. Dismissing it...");
			if (waitDialogRef.get().isShowing()) {
				waitDialogRef.get().dismiss();
			}
			waitDialogRef.clear();
			waitDialogRef = null;
		}
	}

	@Override
	public void pause() {
		// nothing to do here
	}

	@Override
	public void recreate() {
		Logger.debug("Recreating.", "GetPurchaseInstructionOperation");

		// re-create wait dialog
		if (waitDialogShown) {
			Logger.debug("Wait dialog was shown. Recreating...", "GetPurchaseInstructionOperation");
			waitDialogRef = new WeakReference<MessageDialog>(createWaitDialog());
			waitDialogRef.get().show();
		}
	}

	@Override
	public void resume() {
		// nothing to do here
	}

	@Override
	public void stop() {
		Logger.debug("Stopping.", "GetPurchaseInstructionOperation");
		// stop worker thread
		if (thread != null && thread.isAlive()) {
			thread.interrupt();
			stopped = true;
		}
	}

	public boolean isStopped() {
		return stopped;
	}

	final MessageDialog createWaitDialog() {
		Logger.debug("Construction wait dialog.", "GetPurchaseInstructionOperation");
		MessageDialog waitDialog = new MessageDialog(getTransaction().getContext());

		waitDialog.setLeftButton(ResourceLoader.getString(getTransaction().getContext(),
				"wait"), new WaitDialogPositiveListener(this, waitDialog));
		waitDialog.setRightButton(ResourceLoader.getString(getTransaction().getContext(),
				"cancel"), new WaitDialogNegativeListener(this, waitDialog));

		waitDialog.setOnCancelListener(new WaitDialogCancelListener(this));

		waitDialog.setTitle(ResourceLoader.getString(getTransaction().getContext(), "continue_waiting"));
		waitDialog.setMessage(ResourceLoader.getString(getTransaction().getContext(),
				"purchase_wait"));

		return waitDialog;
	}

	@Override
	public void run() {
		thread = new Thread(new GetPurchaseInstructionRunnable(this));
		thread.start();
	}
}
