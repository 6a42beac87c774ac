package com.alipay.sdk.app;

import android.app.Activity;

/**
 * Stand-in for the Alipay SDK's PayTask (the billing library; not served). It reaches no payment
 * service and never takes money: every order answers unpaid, resultStatus 4000.
 */
public class PayTask {

	public PayTask(Activity activity) {
	}

	/**
	 * Pays the order; blocks, so call it off the main thread as the real one.
	 * @return "resultStatus={4000};memo={...};result={}"
	 */
	public String pay(String orderInfo) {
		return "resultStatus={4000};memo={未支付};result={}";
	}
}
