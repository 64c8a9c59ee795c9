package com.unionpay;

import android.content.Context;

/**
 * Stand-in for the UnionPay payment plug-in, which can't be had here. The plug-in is never
 * installed: startPay answers -1 and installUPPayPlugin does nothing, so no order is paid.
 */
public class UPPayAssistEx {

	public static int startPay(Context context, String spId, String sysProvider, String tn, String mode) {
		return -1;
	}

	public static void installUPPayPlugin(Context context) {
	}
}
