/*
 * Stand-in for the legacy AdMob SDK's com.google.ads.Ad (not served).
 */
package com.google.ads;

public interface Ad {
	boolean isReady();

	void loadAd(AdRequest adRequest);

	void setAdListener(AdListener adListener);
}
