package c.mpayments.android.operation;

import c.mpayments.android.data.Transaction;

/**
 * Base for one step of a purchase flow. It holds the listener to report to and the transaction the
 * step works on. Subclasses start their work in run().
 */
public abstract class BaseOperation implements Runnable {
	
	protected OperationContext listener = null;
	
	public Transaction transaction = null;
	
	
	public BaseOperation(OperationContext listener, Transaction transaction) {
		
		this.listener = listener;
		this.transaction = transaction;
		
	}
	
	public abstract void destroy();
	
	public abstract void pause();
	
	public abstract void resume();
	
	public abstract void recreate();
	
	public abstract void stop();

	/**
	 * Can be replaced while the operation runs. Subclasses may override it to keep a typed copy in
	 * step.
	 */
	public void setListener(OperationContext listener) {
		
		this.listener = listener;
		
	}

	public OperationContext getListener() {
		return listener;
	}
	
	public Transaction getTransaction() {
		return transaction;
	}

	@Override
	public abstract void run();
}
