package com.ixrovel.cutpaper.util;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * Gives the device's machine code: a random id made on first use and kept in the app's
 * preferences, so it stays the same across starts. Hex digits only, so it is URL-safe.
 */
public class MachineCodeCreater {

	public static String getMachineCode(Context context) {
		SharedPreferences pref = context.getSharedPreferences("machine_code", Context.MODE_PRIVATE);
		String code = pref.getString("MACHINE_CODE", null);
		if (code == null) {
			code = UUID.randomUUID().toString().replace("-", "");
			pref.edit().putString("MACHINE_CODE", code).commit();
		}
		return code;
	}
}
