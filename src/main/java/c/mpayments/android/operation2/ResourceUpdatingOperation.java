/*
 * Refreshes localized resources for one locale. run() reads the cached timestamp from shared
 * preferences and either reports completion at once or starts ResourceDownloadTask on a new
 * thread. The task and the operation share the locale and handler fields, and every posted result
 * reaches the listener through ResourceHandler as onCompleted().
 */
package c.mpayments.android.operation2;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.text.format.DateUtils;

import c.mpayments.android.data.Transaction;
import c.mpayments.android.operation.BaseOperation;
import c.mpayments.android.operation.OperationContext;
import mpayments.android.util.Logger;
import mpayments.android.util.ResourceLoader;

import java.util.Date;

public class ResourceUpdatingOperation extends BaseOperation {
	
	//=================================================================
	// Constants ------------------------------------------------------
	//=================================================================
	private final static int MAX_RETRIES = 5;
	private final static int RETRY_DELAY_MS = 2000;
	
	//=================================================================
    // Fields ---------------------------------------------------------
    //=================================================================
	private Thread updateThread = null;
	/**
	 * Package-visible so that the download task can build the localization URL from it.
	 */
	String locale = null;
	/**
	 * Created with the operation, so it is bound to the looper of the thread that constructs the
	 * operation.
	 */
	Handler handler = new ResourceHandler(this);
	
	//=================================================================
    // Path constants -------------------------------------------------
    //=================================================================
    
    private static final String LOCALIZATION_PATH = "/1/api/android/localization/"; 
	
	//=================================================================
    // Constructors ---------------------------------------------------
    //=================================================================

	public ResourceUpdatingOperation(String locale, OperationContext listener, Transaction transaction) {
		super(listener, transaction);
		this.locale = locale;
	}
	
	//=================================================================
    // Overriden methods ----------------------------------------------
    //=================================================================
	
	@Override
	public void stop(){
		Logger.debug("Stopping.", "ResourceUpdatingOperation");
		// Only interrupts the worker; if the interrupt lands in the task's sleep, the task posts 4
		// and the listener still receives onCompleted() through the handler.
		if( updateThread!=null ){
			if( updateThread.isAlive() ){
				updateThread.interrupt();
			}
		}
	};
	
	@Override
	public void destroy(){};
	@Override
	public void pause(){};
	@Override
	public void resume(){};
	@Override
	public void recreate(){};
	
	@Override
	public void run(){
		
		SharedPreferences sharedPreferences = getTransaction().getContext().getSharedPreferences(ResourceLoader.UPDATED_RESOURCES_PREFS, Context.MODE_PRIVATE);
		// The keys include the locale, so each locale has its own cached JSON and timestamp, for
		// example 'resources-de' and 'resources-timestamp-de'.
		String resKey = "resources-"+locale;
		String resTsKey = "resources-timestamp-"+locale;
		// A missing timestamp defaults to 0, so the first run for a locale always downloads.
		long lastUpdate = sharedPreferences.getLong(resTsKey, 0);
		// Resources are refreshed at most once a day.
		if(System.currentTimeMillis()-lastUpdate<DateUtils.DAY_IN_MILLIS){
			Logger.debug("Resources for locale: '"+locale+"' don't need to be updated. Last update performed on: "+new Date(lastUpdate).toString(), "ResourceUpdatingOperation");
				
			Logger.debug("Sending 'OPERATION_COMPLETED' message.", "ResourceUpdatingOperation");
			handler.sendEmptyMessage(1);
			return;
		}
		
		// updateThread is set only here, so stop() does nothing when the cached copy was fresh.
		updateThread = new Thread(new ResourceDownloadTask(this, sharedPreferences, resKey, resTsKey));
		updateThread.start();
	}
}
