package mpayments.android.util;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Static helpers over the connectivity, Wi-Fi, telephony and settings services. Every method takes
 * a Context and uses it without a null check.
 */
public class NetworkUtils {
	/**
	 * Returns true if connected to wifi
	 * 
	 * @param context
	 *            context
	 * @return true if connected to wifi
	 */
	public static boolean isWifiConnected(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo wifiInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		return wifiInfo != null && wifiInfo.isConnected();
	}
	
	/**
	 * Set wifi enabled
	 * @param enabled
	 * @param context
	 * @return boolean
	 */
	public static boolean setWifiEnabled(boolean enabled, Context context) {
		// The application context is used so the WifiManager is not obtained through a short-lived
		// Activity context.
		WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		return wifiManager.setWifiEnabled(enabled);
	}

	/**
	 * Forces mobile connection either ON or OFF and uses reflection for that
	 * 
	 * @param mobileDataEnabled
	 *            - true to turn it On and false to Off
	 * @throws NoSuchFieldException
	 * @throws ClassNotFoundException
	 * @throws NoSuchMethodException
	 * @throws InvocationTargetException
	 * @throws IllegalAccessException
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public static void setMobileDataEnabled(boolean mobileDataEnabled,
			Context context) throws ClassNotFoundException, IllegalAccessException,
			NoSuchFieldException, NoSuchMethodException,
			InvocationTargetException {
		Logger.debug("Turning internet ON!");
		Logger.debug("Found version Gingerbread or higher (2.3+)");
		final ConnectivityManager conman = (ConnectivityManager) context
				.getApplicationContext().getSystemService(
						Context.CONNECTIVITY_SERVICE);
		// Reflection chain: read the private mService field of the ConnectivityManager, then call
		// setMobileDataEnabled(boolean) on that object. A missing name or denied access throws,
		// and the exception goes to the caller unchanged.
		final Class conmanClass = Class.forName(conman.getClass().getName());
		final Field iConnectivityManagerField = conmanClass
				.getDeclaredField("mService");
		// This must run before get(), or reading the private field throws IllegalAccessException.
		iConnectivityManagerField.setAccessible(true);
		final Object iConnectivityManager = iConnectivityManagerField
				.get(conman);
		final Class iConnectivityManagerClass = Class
				.forName(iConnectivityManager.getClass().getName());
		// The lookup uses the runtime class of the service object. Boolean.TYPE matches only a
		// primitive boolean parameter, not Boolean.
		final Method setMobileDataEnabledMethod = iConnectivityManagerClass
				.getDeclaredMethod("setMobileDataEnabled", Boolean.TYPE);
		setMobileDataEnabledMethod.setAccessible(true);
		setMobileDataEnabledMethod.invoke(iConnectivityManager,
				mobileDataEnabled);
	}

	/**
	 * Returns true if connected to mobile internet
	 * 
	 * @param context
	 *            context
	 * @return true if connected to mobile internet
	 */
	public static boolean isMobileConnected(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo mobileInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		return mobileInfo != null && mobileInfo.isConnected();
	}

	/**
	 * 
	 * Gets mobile data enabled
	 * 
	 * @param context
	 * @return mobile data true or false
	 */
	public static boolean isMobileDataEnabled(Context context) {
		boolean mobileDataEnabled = false;
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		try {
			Class cmClass = Class.forName(cm.getClass().getName());
			Method method;
			// Any failure here (missing method, access, invocation) is logged and the method
			// returns false. So false can also mean the state could not be read.
			method = cmClass.getDeclaredMethod("getMobileDataEnabled");

			method.setAccessible(true); // Make the method callable
			// get the setting for "mobile data"
			mobileDataEnabled = (Boolean) method.invoke(cm);
		} catch (Exception e) {
			Logger.error(e);
		}
		return mobileDataEnabled;
	}

	/**
	 * Returns true if there is change wifi permission
	 * 
	 * @param context
	 * @return true if there is permission
	 */
	public static boolean canChangeWifiState(Context context) {
		// This also counts as granted when the current IPC caller holds the permission, not only
		// this package.
		return context
				.checkCallingOrSelfPermission(Manifest.permission.CHANGE_WIFI_STATE) == PackageManager.PERMISSION_GRANTED;
	}

	/**
	 * Returns true if there is change network state permission
	 * 
	 * @param context
	 * @return true if there is permission
	 */
	public static boolean canChangeNetworkState(Context context) {
		return context
				.checkCallingOrSelfPermission(Manifest.permission.CHANGE_NETWORK_STATE) == PackageManager.PERMISSION_GRANTED;
	}
	
	/**
	 * Returns true if connected to wifi or mobile internet
	 * 
	 * @param context
	 *            context
	 * @return true if connected to network
	 */
	public static boolean isNetworkConnected(Context context) {
		// Wi-Fi is checked first. The mobile state is queried only when Wi-Fi is not connected.
		return (isWifiConnected(context) || isMobileConnected(context));
	}
	
	/**
	 * Checks if airplane mode is set
	 * 
	 * @param context - activity context used to access the content resolver
	 * @return true if airplane mode is set
	 */
	public static boolean isAirplaneModeOn(Context context) {
	    // A missing setting reads as 0, which reports airplane mode as off.
	    return Settings.System.getInt(context.getContentResolver(),
	            Settings.System.AIRPLANE_MODE_ON, 0) != 0;
	}

	/**
	 * Checks if a SIM card is present in the phone
	 * 
	 * @param context
	 * @return true unless the SIM state is absent
	 */
	public static boolean isSimReady(Context context) {
		TelephonyManager tm = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);
		int simState = tm.getSimState();
		// Every state except ABSENT counts as ready, including unknown, PIN-locked and not-ready
		// states.
		return (simState != TelephonyManager.SIM_STATE_ABSENT);
	}
	
    /**
     * Returns value of data_roaming settings
     *
     * @return {@code null} if there is no data roaming value,
     * {@code true} if data roaming is on, {@code false} otherwise.
     */
    public static Boolean isDataRoamingEnabled(Context context) {
        try {
            // Only a stored 1 means enabled; any other value returns false. Callers must
            // null-check before unboxing, because a missing setting returns null.
            return Settings.Secure.getInt(context.getContentResolver(),
                    Settings.Secure.DATA_ROAMING) == 1;
        } catch (Settings.SettingNotFoundException ex) {
            return null;
        }
    }
}
