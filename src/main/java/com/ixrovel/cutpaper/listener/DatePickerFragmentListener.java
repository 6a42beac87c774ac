/*
 * Callback through which a date picker hands back the chosen date as a Calendar.
 */
package com.ixrovel.cutpaper.listener;

import java.util.Calendar;

public interface DatePickerFragmentListener {

	void datePickerFragmentDateSet(Calendar calendar);
}
