/*
 * Shows at most one OK dialog on the Login screen, with the stored parameter appended to the
 * message on its own line.
 */
package com.torvitix.gui;

import android.app.AlertDialog;

/**
 * Tells the user that the app was started with parameters it can't use: a bad
 * link, or a configuration naming a server.
 */
public class WrongStartParameters {
	private static String parameter;
	private static AlertDialog dialog;

	public static void setParameter(String value) {
		parameter = value;
	}

	public static void show(String message) {
		closeDialog();
		// Without a Login screen nothing is shown, though any earlier dialog has already been
		// closed.
		if (Login.instance == null) return;
		// With parameter "x" and message "Bad link" the text is "Bad link\nx"; the parameter stays
		// until replaced.
		String text = parameter == null || parameter.length() == 0 ? message : message + "\n" + parameter;
		dialog = new AlertDialog.Builder(Login.instance).setMessage(text).setPositiveButton(android.R.string.ok, null).show();
	}

	public static void showConfig(String config) {
		setParameter(config);
		show("");
	}

	public static void closeDialog() {
		if (dialog != null) dialog.dismiss();
		dialog = null;
	}
}
