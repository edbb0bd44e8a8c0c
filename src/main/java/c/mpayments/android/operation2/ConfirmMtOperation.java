/*
 * Runs ConfirmMtTask on a worker thread to confirm the link received by SMS; the task reads
 * MAX_RETRY_COUNT and RETRY_DELAY_MS and posts results to handler, which ConfirmMtHandler turns
 * into listener callbacks. stop interrupts a live worker, marks stopped and calls onCanceled
 * directly, so the handler drops the cancel code the interrupted task posts later.
 */
package c.mpayments.android.operation2;

import android.os.Handler;

import c.mpayments.android.data.Transaction;
import c.mpayments.android.operation.BaseOperation;
import c.mpayments.android.operation.OperationContext;
import mpayments.android.util.Logger;

public class ConfirmMtOperation extends BaseOperation {
	/**
	 * Three attempts in all, with a 1000 ms pause only after an attempt that throws.
	 */
	static final int MAX_RETRY_COUNT = 3;
	static final int RETRY_DELAY_MS = 1000;
	private Thread worker = null;
	private boolean stopped = false;
	Handler handler;
	
	public ConfirmMtOperation(OperationContext listener, Transaction transaction) {
		super(listener, transaction);
		
		// Bound to the constructing thread's Looper, so listener callbacks run on that thread.
		handler = new ConfirmMtHandler(this);
	}

	@Override
	public void stop() {
		Logger.d("Stopping.", "ConfirmMTMessageOperation");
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
		Logger.d("Destroying.", "ConfirmMTMessageOperation");
	}

	@Override
	public void pause() {
	}

	@Override
	public void resume() {	
	}
	
	@Override
	public void recreate() {
		Logger.d("Recreating.", "ConfirmMTMessageOperation");
	}

	public boolean isStopped() {
		return stopped;
	}

	@Override
	public void run() {
		worker = new Thread(new ConfirmMtTask(this));
		worker.start();	
	}
}
