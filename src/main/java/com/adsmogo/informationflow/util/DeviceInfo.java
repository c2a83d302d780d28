/*
 * Gathers the device and app details that an audience record carries, mostly by delegating to
 * GetUserInfo and AdsMogoScreenCalc. Lookups that fail or return null become an empty string, or 0
 * for the version code, so callers can concatenate the results without null checks.
 */
package com.adsmogo.informationflow.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.provider.Settings;

import com.adsmogo.util.AdsMogoScreenCalc;
import com.adsmogo.util.GetUserInfo;

/**
 * The device's and the app's details that the audience record carries.
 */
public class DeviceInfo {

	public static String getUserId(Context context) {
		// ANDROID_ID can be null; a null becomes an empty string.
		final String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		return id == null ? "" : id;
	}

	public static String getPackageName(Context context) {
		return GetUserInfo.getPackageName(context);
	}

	public static String getVersionName(Context context) {
		final PackageInfo info = getPackageInfo(context);
		return info == null ? "" : info.versionName;
	}

	public static int getVersionCode(Context context) {
		final PackageInfo info = getPackageInfo(context);
		return info == null ? 0 : info.versionCode;
	}

	/**
	 * Looks up the app's own package; NameNotFoundException yields null, which the two version
	 * getters turn into "" or 0.
	 */
	private static PackageInfo getPackageInfo(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			return null;
		}
	}

	public static String getNetworkType(Context context) {
		return GetUserInfo.getNetworkType(context);
	}

	/**
	 * The mobile network's MCC and MNC.
	 */
	public static String getMobileNetwork(Context context) {
		// MCC followed by MNC: for example, operator "31026" gives "310" + "26" = "31026". With no
		// operator both parts are empty, and so is the result.
		return GetUserInfo.getMccInfo(context) + GetUserInfo.getMncInfo(context);
	}

	public static String getDeviceId(Context context) {
		return GetUserInfo.getImei(context);
	}

	/**
	 * Appended to the device id, it marks the id as coming from an Android device.
	 */
	public static String getIdSuffix() {
		return "_android";
	}

	public static String getScreenResolution(Context context) {
		final int[] widthAndHeight = AdsMogoScreenCalc.getWidthAndHeight(context);
		// Width before height: a 720 by 1280 pixel screen gives "720x1280".
		return widthAndHeight[0] + "x" + widthAndHeight[1];
	}
}
