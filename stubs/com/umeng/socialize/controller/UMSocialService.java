package com.umeng.socialize.controller;

import android.app.Activity;
import android.content.Intent;

/**
 * Stands in for Umeng social's UMSocialService (the SDK is not served): openShare offers the share
 * content as plain text through the system's ACTION_SEND chooser.
 */
public class UMSocialService {

	private String shareContent;

	public void setShareContent(String shareContent) {
		this.shareContent = shareContent;
	}

	public void openShare(Activity activity, boolean forceStaticShare) {
		Intent send = new Intent(Intent.ACTION_SEND);
		send.setType("text/plain");
		send.putExtra(Intent.EXTRA_TEXT, shareContent);
		activity.startActivity(Intent.createChooser(send, null));
	}
}
