/*
 * Extends the support FragmentActivity with two device look-ups: the telephony service and the
 * Wi-Fi MAC address. The MAC look-up never throws and falls back to "unknown".
 */
package com.lorsanor.ui;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.support.v4.app.FragmentActivity;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.lorsanor.utils.Logger;

/**
 * Base of the app's screens: a support FragmentActivity (MainActivity hosts support fragments)
 * with the device look-ups that the sign-up needs.
 */
public class BaseActivity extends FragmentActivity {

	private static final String TAG = "BaseActivity";

	/**
	 * Returns the system service cast to TelephonyManager; callers use it to read device details.
	 */
	public TelephonyManager getTelephonyManager() {
		return (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
	}

	/**
	 * The Wi-Fi MAC address, or "unknown" when it can't be read.
	 */
	public String getLocalMacAddress() {
		String mac = "unknown";
		try {
			// The application context is used for WifiManager, so the look-up does not hold on to
			// this activity.
			WifiManager wifi = (WifiManager) getApplicationContext()
					.getSystemService(Context.WIFI_SERVICE);
			WifiInfo info = wifi.getConnectionInfo();
			// A null connection info or an empty address keeps "unknown", so callers always get a
			// non-empty string.
			if (info != null && !TextUtils.isEmpty(info.getMacAddress())) {
				mac = info.getMacAddress();
			}
		} catch (Exception e) {
			Logger.e(TAG, "get mac address fail.", e);
		}
		return mac;
	}
}
