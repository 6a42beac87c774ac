package com.ixrovel.cutpaper.util;

import android.content.Context;
import android.view.View;
import android.widget.TabHost;

/**
 * An empty tab body: the tabs' fragments are shown in realtabcontent instead.
 */
public class DummyTabContent implements TabHost.TabContentFactory {
	private Context context;

	public DummyTabContent(Context context) {
		this.context = context;
	}

	@Override
	public View createTabContent(String tag) {
		View v = new View(context);
		v.setMinimumWidth(0);
		v.setMinimumHeight(0);
		return v;
	}
}
