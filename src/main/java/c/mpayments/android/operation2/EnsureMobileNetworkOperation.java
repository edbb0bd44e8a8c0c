package c.mpayments.android.operation2;

import android.os.Handler;

import c.mpayments.android.data.Transaction;
import c.mpayments.android.operation.BaseOperation;
import c.mpayments.android.operation.OperationContext;
import mpayments.android.util.CarrierInfo;
import mpayments.android.util.Logger;

public class EnsureMobileNetworkOperation extends BaseOperation {
	private Thread worker = null;
	
	Handler handler = new EnsureMobileNetworkHandler(this);

	
	public EnsureMobileNetworkOperation(OperationContext listener, Transaction transaction) {
		super(listener, transaction);
	}

	@Override
	public void pause() {
		// nothing to do here
	}

	@Override
	public void destroy() {
		// nothing to do here
	}
	
	@Override
	public void recreate() {
		// nothing to do here
	}

	@Override
	public void run() {
		worker = new Thread( new EnsureMobileNetworkRunnable(this) );
		
		// wallet payments do not need mobile network connectivity
		if(getTransaction().getPriceOption() != null
				&& getTransaction().getPriceOption().getPaymentMethod().equalsIgnoreCase("wallet")) {
			handler.sendEmptyMessage(1);
			return;
		}
		
		// no mobile network check for carrier code 440
		if(CarrierInfo.getMcc().equalsIgnoreCase("440")){
			handler.sendEmptyMessage(1);
			return;
		}
		// start worker thread
		worker.start();		
	}

	@Override
	public void resume() {
		// nothing to do here
	}

	@Override
	public void stop() {
		Logger.debug("Stopping.", "EnsureMobileNetworkConnectivityOperation");
		if(worker != null && worker.isAlive()) {
			worker.interrupt();
		}
	}

}
