/*
 * Reads ANDROID_ID from Settings.Secure through the stored Context on every call; nothing is
 * cached.
 */
package com.torvitix;

import android.content.Context;
import android.provider.Settings;

/**
 * What identifies this device to the server.
 */
public class SessionStore {
	private final Context context;

	public SessionStore(Context context) {
		this.context = context;
	}

	public String getDeviceId() {
		return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
	}
}
