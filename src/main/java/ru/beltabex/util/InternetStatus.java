/*
 * Wraps the system ConnectivityManager to tell whether the device has a usable network. The Wi-Fi
 * info is read once in the constructor, so isEnabledWifi reports that snapshot, while isOnline
 * asks for the active network on every call.
 */
package ru.beltabex.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

public class InternetStatus {
	private static final String TAG = "InternetStatus";

	private final ConnectivityManager connectivity;
	private final Context context;
	private NetworkInfo wifiInfo;
	private NetworkInfo mobileInfo;
	private NetworkInfo networkInfo;

	public InternetStatus(Context context) {
		this.context = context;
		connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

		if (connectivity != null) {
			wifiInfo = connectivity.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		} else {
			Log.d(TAG, "no connectivity");
		}
	}

	public boolean isEnabledWifi() {
		return wifiInfo != null && wifiInfo.isAvailable();
	}

	public boolean isOnline() {
		boolean online = false;

        if (connectivity != null) {
			NetworkInfo activeNetwork = connectivity.getActiveNetworkInfo();

            // An available network also has to be connected; without a connectivity service the
            // result is always false.
            online = (activeNetwork != null && activeNetwork.isAvailable() && activeNetwork.isConnected());

			if (!online) {
                Log.d(TAG, "online " + online);
            }

		}

		return online;
	}

}
