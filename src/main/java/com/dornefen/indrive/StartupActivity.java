package com.dornefen.indrive;

import android.app.Activity;
import android.app.UiModeManager;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;

/**
 * Launcher entry and target of the background service's notification: turns car mode on when
 * the user asked for it, opens the dashboard and finishes.
 */
public class StartupActivity extends Activity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean(MainActivity.PREF_ENABLE_CAR_MODE, false))
			((UiModeManager) getSystemService(UI_MODE_SERVICE)).enableCarMode(0);

		startActivity(new Intent(this, MainActivity.class));
		finish();
	}
}
