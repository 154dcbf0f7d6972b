/*
 * Shows the preference screen from R.xml.settings. Android stores each change in the default
 * SharedPreferences, which UIUtils and NewsApplication read.
 */
package com.talvito.news.kuwait;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * The settings "keep the screen on" and "auto download", in the default SharedPreferences.
 */
public class SettingsActivity extends PreferenceActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.settings);
	}
}
