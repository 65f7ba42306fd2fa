/*
 * Prompts for a password in a dialog with a masked text field and passes what was typed to Login's
 * onActivityResult as if request 1 had returned RESULT_OK. Only one dialog exists at a time: each
 * new prompt closes the previous one first.
 */
package com.torvitix.gui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.InputType;
import android.widget.EditText;

import com.torvitix.R;

/**
 * Asks for a meeting's password and hands it to Login as the result of request 1.
 */
public class PasswordEntry {
	private static AlertDialog dialog;

	public static void displayMessage(final Login login, String message) {
		closeDialog();
		final EditText entry = new EditText(login);
		entry.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		dialog = new AlertDialog.Builder(login).setMessage(message).setView(entry)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface d, int which) {
						Intent data = new Intent();
						data.putExtra(R.insert("", 135), entry.getText().toString());
						// Called directly rather than through an activity result, so Login handles
						// it synchronously on the click. Cancel has no listener and never reaches
						// Login.
						login.onActivityResult(1, Activity.RESULT_OK, data);
					}
				}).setNegativeButton(android.R.string.cancel, null).show();
	}

	public static void closeDialog() {
		if (dialog != null) dialog.dismiss();
		dialog = null;
	}
}
