/*
 * Reads device identifiers and network details from the telephony, connectivity and Wi-Fi services
 * and from the network interfaces. Nulls become empty strings through orEmpty, and refused or
 * failing lookups become empty strings through catch blocks. MCC and MNC are both cut from the
 * same operator string.
 */
package com.adsmogo.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;

/**
 * The device's details that ad requests carry; a value the device refuses is empty.
 */
public class GetUserInfo {

	public static String getImei(Context context) {
		try {
			// Reading the device id without the needed permission throws SecurityException, which
			// is answered with an empty string.
			return orEmpty(((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId());
		} catch (SecurityException e) {
			return "";
		}
	}

	public static String getMccInfo(Context context) {
		final String operator = getNetworkOperator(context);
		// The first three characters of the operator code are the MCC: "31026" gives "310".
		// Strings shorter than three characters give "".
		return operator.length() >= 3 ? operator.substring(0, 3) : "";
	}

	public static String getMncInfo(Context context) {
		final String operator = getNetworkOperator(context);
		// Everything after the MCC: "31026" gives "26". A string of exactly three characters, or
		// an empty one, gives "".
		return operator.length() > 3 ? operator.substring(3) : "";
	}

	/**
	 * getMccInfo and getMncInfo each call this, so a caller that wants both queries the operator
	 * twice.
	 */
	private static String getNetworkOperator(Context context) {
		return orEmpty(((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getNetworkOperator());
	}

	/**
	 * The first IPv4 address that isn't the loopback one.
	 */
	public static String getIpAddress() {
		try {
			// Interfaces and addresses are tried in the order the system lists them, and the first
			// match wins.
			for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
				for (InetAddress address : Collections.list(networkInterface.getInetAddresses())) {
					// A raw address of four bytes is IPv4, so IPv6 addresses are skipped.
					if (!address.isLoopbackAddress() && address.getAddress().length == 4) {
						return address.getHostAddress();
					}
				}
			}
		} catch (Exception e) {
		}
		// Reached when no address qualifies, or when the enumeration throws, for example because
		// there are no interfaces.
		return "";
	}

	/**
	 * "2" for Wi-Fi, "1" for a mobile network, "0" when there is no connection.
	 */
	public static String getNetworkType(Context context) {
		final NetworkInfo info = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
		// No active network, or an active network that is not connected, counts as no connection.
		if (info == null || !info.isConnected()) {
			return "0";
		}
		// Any connected type other than Wi-Fi, whether mobile or something else, is reported as
		// "1".
		return info.getType() == ConnectivityManager.TYPE_WIFI ? "2" : "1";
	}

	public static String getPackageName(Context context) {
		return context.getPackageName();
	}

	/**
	 * The Wi-Fi MAC address.
	 */
	public static String getIDByMAC(Context context) {
		try {
			// Uses the application context for the Wi-Fi service. Any failure, including null
			// connection info, gives an empty string.
			return orEmpty(((WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE)).getConnectionInfo().getMacAddress());
		} catch (Exception e) {
			return "";
		}
	}

	private static String orEmpty(String value) {
		return value == null ? "" : value;
	}
}
