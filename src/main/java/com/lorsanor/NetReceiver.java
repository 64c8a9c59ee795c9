/*
 * Tracks whether a network is up: each connectivity broadcast calls getNetStatus, which asks
 * ConnectivityManager for the active network and stores the answer in a shared static flag that
 * other code reads.
 */
package com.lorsanor;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.lorsanor.utils.Logger;

/**
 * Keeps the network state: registered for android.net.conn.CONNECTIVITY_CHANGE, and read by
 * NotifyService, which skips its check while there is no network.
 */
public class NetReceiver extends BroadcastReceiver {

	private static final String TAG = "NetReceiver";

	/**
	 * Written from the broadcast and from direct getNetStatus calls, so it holds the last checked
	 * state; false until the first check.
	 */
	public static boolean available = false;

	@Override
	public void onReceive(Context context, Intent intent) {
		getNetStatus(context);
	}

	/**
	 * True when the active network is connected; the result is also kept in available.
	 */
	public static boolean getNetStatus(Context context) {
		boolean connected = false;
		try {
			ConnectivityManager cm = (ConnectivityManager) context
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo info = cm.getActiveNetworkInfo();
			connected = info != null && info.isConnected();
		} catch (Exception e) {
			Logger.e(TAG, "get net status fail.", e);
		}
		// Reached after a caught failure as well, so a failed check reads as no network.
		available = connected;
		return connected;
	}
}
