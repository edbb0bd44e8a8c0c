package c.mpayments.android.operation2;

import mpayments.android.util.Logger;
import mpayments.android.util.NetworkUtils;

class EnsureMobileNetworkRunnable implements Runnable {
	final EnsureMobileNetworkOperation operation;
	
	EnsureMobileNetworkRunnable(EnsureMobileNetworkOperation operation) {
		this.operation = operation;
	}
	
	@Override
	public void run() {
		// already connected through the mobile network
		if(NetworkUtils.isMobileConnected( operation.getTransaction().getContext() ) ) {
			
			Logger.info("User is using mobile network for internet communication.", "EnsureMobileNetworkConnectivityOperation");
			
			
			// reply with success 
			Logger.debug("Sending 'OPERATION_COMPLETED' message.", "EnsureMobileNetworkConnectivityOperation");
			operation.handler.sendEmptyMessage(1);
			
			return;
		}
		
		Logger.debug("Mobile network is not connected.", "EnsureMobileNetworkConnectivityOperation");
		
		// if we can, lets close any Wifi connections
		if(NetworkUtils.canChangeWifiState( operation.getTransaction().getContext() ) ) {
			if( NetworkUtils.setWifiEnabled(false, operation.getTransaction().getContext() ) ) {
				Logger.debug("Wifi turned off.", "EnsureMobileNetworkConnectivityOperation");
			}
			// failed to turn off wifi
			else {
				Logger.debug("Failed to turn wifi off. Network config must be performed manually by user.");
				Logger.debug("Sending 'OPERATION_FAILED' message.", "EnsureMobileNetworkConnectivityOperation");
				operation.handler.sendEmptyMessage(2);
				return;
			}
		}
		// no permission to change wifi state
		else {
			Logger.error("Missing 'android.permission.CHANGE_WIFI_STATE' permission. Network config must be performed manually by user.");
			Logger.debug("Sending 'OPERATION_FAILED' message.", "EnsureMobileNetworkConnectivityOperation");
			operation.handler.sendEmptyMessage(2);
			return;
		}
		
		// (if) mobile network disabled
		if( !NetworkUtils.isMobileDataEnabled( operation.getTransaction().getContext() ) ) {
			Logger.debug("Mobile network disabled. Enabling...", "EnsureMobileNetworkConnectivityOperation");
			
			try {
				if(NetworkUtils.canChangeNetworkState( operation.getTransaction().getContext() )) {
					// enable Mobile Network
					NetworkUtils.setMobileDataEnabled( true, operation.getTransaction().getContext() );
					// do not break. continue.
				} 
				// fail - cant set mobile enabled
				else {
					Logger.error("Missing 'android.permission.CHANGE_NETWORK_STATE' permission. Network config must be performed manually by user.");
					Logger.debug("Sending 'OPERATION_FAILED' message.", "EnsureMobileNetworkConnectivityOperation");
					operation.handler.sendEmptyMessage(2);
					return;
				}
			} catch(Exception e) {
				Logger.debug("Failed to enable Mobile Network", "EnsureMobileNetworkConnectivityOperation" );
				Logger.logException(e);
				Logger.debug("Sending 'OPERATION_FAILED' message.", "EnsureMobileNetworkConnectivityOperation");
				operation.handler.sendEmptyMessage(2);
				return;
			}
		}
		
		// ensure that mobile network enabled & connected
		Logger.debug("Ensuring that Mobile network enabled and connected.", "EnsureMobileNetworkConnectivityOperation" );
		
		for(int i = 0; i < 10; i++) {
			Logger.debug("Check mobile network connectivity try #" + ( i + 1 ), "EnsureMobileNetworkConnectivityOperation");

			if( NetworkUtils.isMobileConnected( operation.getTransaction().getContext() ) )  {
				Logger.debug("Mobile network successfully connected", "EnsureMobileNetworkConnectivityOperation");
				// reply with success 
				Logger.debug("Sending 'OPERATION_COMPLETED' message.", "EnsureMobileNetworkConnectivityOperation");
				operation.handler.sendEmptyMessage(1);
				return;
			}
			else {
				try {
					Thread.sleep(1000);
				} catch (InterruptedException ex) {
					Logger.debug("Thread interrupted! Sending 'OPERATION_CANCELED' message.", "EnsureMobileNetworkConnectivityOperation" );
					operation.handler.sendEmptyMessage(4);
					return;
				}
			}
		}
		
		Logger.debug("Mobile network did not connect. Sending 'OPERATION_FAILED' message.", "EnsureMobileNetworkConnectivityOperation");
		operation.handler.sendEmptyMessage(2);
	}
}
