/*
 * Stand-in for the legacy AdMob SDK's com.google.ads.AdRequest (not served).
 */
package com.google.ads;

public class AdRequest {
	public enum ErrorCode {
		INVALID_REQUEST, NO_FILL, NETWORK_ERROR, INTERNAL_ERROR
	}
}
