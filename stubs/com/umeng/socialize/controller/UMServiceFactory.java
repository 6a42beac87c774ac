package com.umeng.socialize.controller;

/**
 * Stands in for Umeng social's UMServiceFactory (the SDK is not served): hands out a plain share
 * service.
 */
public class UMServiceFactory {

	public static UMSocialService getUMSocialService(String descriptor) {
		return new UMSocialService();
	}
}
