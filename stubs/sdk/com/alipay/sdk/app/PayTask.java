package com.alipay.sdk.app;

import android.app.Activity;

/**
 * Stand-in for the Alipay payment SDK, which can't be had here. No payment is ever made: pay
 * answers as the real SDK does when the user cancels (status 6001), so every order stays unpaid.
 */
public class PayTask {

	public PayTask(Activity activity) {
	}

	public String pay(String orderInfo) {
		return "resultStatus={6001};memo={用户取消支付，订单未支付};result={}";
	}
}
