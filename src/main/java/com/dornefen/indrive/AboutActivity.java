/*
 * Builds the about screen. It applies the styled theme, then sets up either the platform action
 * bar or a bar inflated from the layout, depending on MainActivity's compat flag. It then reads
 * the default shared preferences to apply window settings: screen-on, orientation, full screen,
 * action bar visibility and brightness. Finally it fills version and trial text from
 * MainActivity's static fields and wires the purchase and web-page buttons. The only state the
 * activity keeps is the action bar reference.
 */
package com.dornefen.indrive;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

public class AboutActivity extends Activity {
	/**
	 * Set only outside compat mode, and every later use sits in a non-compat branch, so it is
	 * never dereferenced while null.
	 */
	private ActionBar mActionBar;

	@Override
	@SuppressLint("NewApi")
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Called before setContentView so the inflated views take StyledTheme's attributes.
		this.setTheme(R.style.StyledTheme);
		
		// Inflate the layout for this activity
		setContentView(R.layout.about);
		
		// Compat mode has no platform action bar, so a bar defined in the layout is inflated from
		// its ViewStub instead.
		if (MainActivity.mCompatMode) {
			ViewStub actionBarStub = (ViewStub)findViewById(R.id.action_bar_stub);
			actionBarStub.inflate();
		} else {
			mActionBar = getActionBar();
			mActionBar.setDisplayShowHomeEnabled(false);
		}
		
        // With extra space the bar shows the version; for example, version name 2.1 in trial gives
        // "v.2.1 Trial". Without extra space the bar is hidden, by view visibility in compat mode
        // or by ActionBar.hide otherwise.
        if (MainActivity.mHasExtraSpace) {
        	String appVersion = "v." + 
        			(MainActivity.mIsTrial ? MainActivity.mVersionName + " Trial" : MainActivity.mVersionName);
        	TextView appVersionView = (TextView)findViewById(R.id.app_version);
        	appVersionView.setText(appVersion);
		} else if (MainActivity.mCompatMode) {
			findViewById(R.id.action_bar).setVisibility(View.GONE);
		} else {
			mActionBar.hide();
		}
		
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
		
		if (settings.getBoolean("keep_screen_on", false))
	        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
	        		WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		else
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		
		if (settings.getBoolean("disable_auto_rotation", false)) {
			// The orientation preference is stored as a string index, parsed here and mapped to an
			// ActivityInfo constant by setScreenOrientation.
			int screenOrientation = Integer.parseInt(settings.getString("screen_orientation", "0"));
			setScreenOrientation(screenOrientation);
		} else {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
		}

		setFullScreenMode(settings.getBoolean("open_in_full_screen", false));
		
		// Gives the platform bar its final state: hidden when the preference asks or there is no
		// extra space, shown otherwise.
		if (!MainActivity.mCompatMode) {
			if (settings.getBoolean("hide_action_bar", false) || !MainActivity.mHasExtraSpace)
				mActionBar.hide();
			else
				mActionBar.show();
		}
		
		if (settings.getBoolean("set_screen_brightness", false)) {
			try {
				// The current system brightness is the fallback for both the day and night
				// preferences. If the system value cannot be read, brightness is left unchanged.
				int currentBrightness = Settings.System.getInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS);
				int brightness = currentBrightness;
				if (!MainActivity.mIsInNightMode)
					brightness = settings.getInt("day_brightness", currentBrightness);
				else
					brightness = settings.getInt("night_brightness", currentBrightness);
				setScreenBrightness(brightness);
			} catch (Settings.SettingNotFoundException e) {}
		}

        View screenTitle = findViewById(R.id.screen_title);
		int sliderColor = settings.getInt("sliderColor", 1);
		screenTitle.setBackgroundColor(MainActivity.SLIDER_COLORS[sliderColor]);
		
		TextView aboutAppVersion = (TextView) findViewById(R.id.about_app_version);
		aboutAppVersion.setText("Version " + MainActivity.mVersionName + (MainActivity.mIsTrial ? " Trial" : ""));
		TextView aboutTrialDays = (TextView) findViewById(R.id.about_trial_days);
		if (MainActivity.mIsTrial) {
			// The trial counts as 30 days, so 28 days passed shows "2" with the plural string and
			// 29 shows "1" with the singular one.
			aboutTrialDays.setText((30 - MainActivity.mTrialDaysPassed) + " " + 
					(MainActivity.mTrialDaysPassed < 29 ? 
							getString(R.string.days_remaining) : getString(R.string.day_remaining)));
			if (MainActivity.mCompatMode)
				aboutTrialDays.setTextSize(13f);
		} else {
			aboutTrialDays.setVisibility(View.GONE);
		}
		
		Button aboutBuyFull = (Button) findViewById(R.id.about_buy_full);
		if (MainActivity.mIsTrial) {
			aboutBuyFull.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Opens the market details page for the package named in the URI in a new
					// task, then closes this screen.
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(
							"market://details?id=com.dornefen.indrive.unlocker"));
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(intent);
					finish();
				}
			});
		} else {
			aboutBuyFull.setVisibility(View.GONE);
		}
		
		Button aboutWebPage = (Button) findViewById(R.id.about_web_page);
		aboutWebPage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Uri uri = Uri.parse("http://vendor.example/app/");
				startActivity(new Intent(Intent.ACTION_VIEW, uri));
			}
		});
	}
	
	@Override
	protected void onApplyThemeResource(Resources.Theme theme, int resid, boolean first) {
	    // Applies StyledTheme on top of whatever resid the framework passes, with force true so
	    // its attributes override existing ones.
	    theme.applyStyle(R.style.StyledTheme, true);
	}
	
	private void setFullScreenMode(boolean openFullScreen) {
		// Edits the window's own LayoutParams flag, then writes them back with setAttributes,
		// which makes the change take effect.
		WindowManager.LayoutParams attrs = getWindow().getAttributes();
		if (openFullScreen)
			attrs.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
		else
			attrs.flags &= ~WindowManager.LayoutParams.FLAG_FULLSCREEN;
		getWindow().setAttributes(attrs);
	}
	
	
	@SuppressLint("InlinedApi")
	private void setScreenOrientation(int orientationIndex) {
		// An index that matches none of the four cases requests nothing, so the current
		// orientation stays. Reverse portrait falls back to plain portrait before Gingerbread.
		switch (orientationIndex) {
		case MainActivity.PORTRAIT:
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			break;
		case MainActivity.LANDSCAPE:
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			break;
		case MainActivity.REVERSE_PORTRAIT:
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD)
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
			else
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			break;
		case MainActivity.REVERSE_LANDSCAPE:
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
			break;
		}
	}
	
	@SuppressWarnings("deprecation")
	private void setScreenBrightness(int brightness) {
		try {
	        // Switches the system brightness mode from automatic to manual if needed, then sets
	        // only this window's brightness, scaled from 0–255 to 0–1; for example, 128 gives
	        // about 0.50.
	        int brightnessMode = Settings.System.getInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE);
	        if (brightnessMode == Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC)
	        	Settings.System.putInt(getContentResolver(),
	        			Settings.System.SCREEN_BRIGHTNESS_MODE,
	        			Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);

	        WindowManager.LayoutParams layout = getWindow().getAttributes();
			layout.screenBrightness = brightness / 255f;
			getWindow().setAttributes(layout);
		} catch (Settings.SettingNotFoundException e) {}
	}
}
