package com.dornefen.indrive;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * The preference screen for every setting the dashboard reads on resume.
 */
public class SettingsActivity extends PreferenceActivity {
	@Override
	@SuppressWarnings("deprecation")
	public void onCreate(Bundle savedInstanceState) {
		setTheme(R.style.StyledTheme);
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences);
	}
}
