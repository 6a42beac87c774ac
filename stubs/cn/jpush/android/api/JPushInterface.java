package cn.jpush.android.api;

import android.content.Context;

/**
 * Stand-in for the JPush push service's client, which is not served: it receives no pushes.
 * A push's "data" extra reaches MainActivity as an Intent extra instead.
 */
public class JPushInterface {

	public static void setDebugMode(boolean debug) {
	}

	public static void init(Context context) {
	}

	public static void onResume(Context context) {
	}

	public static void onPause(Context context) {
	}
}
