/*
 * Reports a finished payment to the flow without doing any network work. run posts one task to the
 * main thread, and that task calls onPending (unless turned off) and then onCompleted. stop and
 * destroy only set a flag that the posted task checks on entry. Calling either before the task
 * runs therefore suppresses both callbacks, and calling either afterwards changes nothing. pause,
 * resume and recreate are empty because nothing is in progress to hold or rebuild.
 */
package c.mpayments.android.operation2;

import android.os.Handler;
import android.os.Looper;

import c.mpayments.android.data.Transaction;
import c.mpayments.android.operation.BaseOperation;
import c.mpayments.android.operation.PurchaseFlow;
import mpayments.android.util.Logger;

/**
 * The payment of test mode: nothing is sent and no server is asked. It reports to its
 * PurchaseFlow what a real payment does, pending first (where the flow has a pending state) and
 * then success.
 */
public class TestPaymentOperation extends BaseOperation {

	private static final String TAG = "TestPaymentOperation";

	private final PurchaseFlow flow;

	private final boolean reportPending;

	/**
	 * Bound to the main Looper, so the callbacks reach the flow on the UI thread whichever thread
	 * calls run.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper());

	/**
	 * Read once, at the start of the posted task. Nothing in this class sets it back to false, so
	 * a stopped operation never reports.
	 */
	private boolean stopped = false;

	public TestPaymentOperation(PurchaseFlow listener, Transaction transaction) {
		// Defaults to reporting the pending state before success.
		this(listener, transaction, true);
	}

	public TestPaymentOperation(PurchaseFlow listener, Transaction transaction, boolean reportPending) {
		super(listener, transaction);
		this.flow = listener;
		this.reportPending = reportPending;
	}

	@Override
	public void run() {
		Logger.debug("Test payment.", TAG);
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (stopped) {
					return;
				}
				if (reportPending) {
					flow.onPending();
				}
				flow.onCompleted();
			}
		});
	}

	@Override
	public void stop() {
		stopped = true;
	}

	@Override
	public void destroy() {
		stopped = true;
	}

	@Override
	public void pause() {
	}

	@Override
	public void resume() {
	}

	@Override
	public void recreate() {
	}
}
