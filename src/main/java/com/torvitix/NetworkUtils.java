/*
 * Each check asks ConnectivityManager for the active network. It answers false when there is no
 * manager, no active network, or the network is not connected.
 */
package com.torvitix;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Whether the device has a network, and of which kind.
 */
public class NetworkUtils {
	/** The name of the mobile network's subtype last seen, e.g. LTE. */
	public static String lastSubtype = "";

	private static NetworkInfo active(Context context) {
		ConnectivityManager manager = context.getSystemService(ConnectivityManager.class);
		return manager == null ? null : manager.getActiveNetworkInfo();
	}

	public static boolean isNetworkConnected(Context context) {
		NetworkInfo info = active(context);
		return info != null && info.isConnected();
	}

	public static boolean isWifiConnected(Context context) {
		NetworkInfo info = active(context);
		// A connected network of another type, such as mobile, gives false here.
		return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
	}

	public static boolean isCellularConnected(Context context) {
		NetworkInfo info = active(context);
		boolean cellular = info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_MOBILE;
		// lastSubtype changes only when a cellular check succeeds; otherwise it keeps the previous
		// name.
		if (cellular) lastSubtype = info.getSubtypeName();
		return cellular;
	}
}
