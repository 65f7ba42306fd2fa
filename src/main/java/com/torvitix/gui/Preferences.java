/*
 * Builds the settings screen from the preferences XML resource; the preference framework stores
 * the edited values in the app's default shared preferences.
 */
package com.torvitix.gui;

import android.os.Bundle;
import android.preference.PreferenceActivity;

import com.torvitix.R;

/**
 * The user's settings for the meeting screen.
 */
public class Preferences extends PreferenceActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences);
	}
}
