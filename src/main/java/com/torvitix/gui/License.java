/*
 * Decides whether start-up may go on: with a link error it shows the message in an OK dialog and
 * returns false, otherwise shows nothing and returns true.
 */
package com.torvitix.gui;

import android.app.Activity;
import android.app.AlertDialog;

/**
 * Shows the user why a start link can't be used.
 */
public class License {
	/** Shows the message when the link is in error; true when there was nothing to show. */
	public static boolean displayLicense(Activity activity, boolean linkError, String message) {
		if (linkError) {
			new AlertDialog.Builder(activity).setMessage(message).setPositiveButton(android.R.string.ok, null).show();
		}
		return !linkError;
	}
}
