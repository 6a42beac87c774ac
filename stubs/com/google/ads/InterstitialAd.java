/*
 * Stand-in for the legacy AdMob SDK's com.google.ads.InterstitialAd (not served). It never
 * receives an ad: every load reports NO_FILL to the listener.
 */
package com.google.ads;

import android.app.Activity;

public class InterstitialAd implements Ad {
	private AdListener adListener;

	public InterstitialAd(Activity activity, String adUnitId) {
	}

	@Override
	public boolean isReady() {
		return false;
	}

	@Override
	public void loadAd(AdRequest adRequest) {
		if (adListener != null) {
			adListener.onFailedToReceiveAd(this, AdRequest.ErrorCode.NO_FILL);
		}
	}

	@Override
	public void setAdListener(AdListener adListener) {
		this.adListener = adListener;
	}

	public void show() {
	}
}
