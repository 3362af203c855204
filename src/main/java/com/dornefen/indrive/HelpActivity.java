/*
 * Shows the help screen and applies the app's shared display preferences to it. onCreate sets the
 * theme and layout, then uses static flags held by MainActivity to choose between a bundled action
 * bar layout and the platform action bar. It reads the default shared preferences to set
 * keep-screen-on, orientation, full screen, action bar visibility and a day or night brightness
 * level, and colors the title. Last, it wires two buttons that open web pages. The private helpers
 * each change either the window attributes or the requested orientation.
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

/**
 * Displays the help screen.
 */
public class HelpActivity extends Activity {
	/**
	 * Assigned only outside compatibility mode, and every use below sits on a path that needs that
	 * mode to be off.
	 */
	private ActionBar mActionBar;
	
	@SuppressLint("NewApi")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Set before setContentView so the inflated views pick up this style.
		setTheme(R.style.StyledTheme);

		setContentView(R.layout.help);
		
		// In compatibility mode inflate the bundled action bar layout, otherwise use the
		// platform action bar.
		if (MainActivity.mCompatMode) {
			final ViewStub actionBarStub = (ViewStub) findViewById(R.id.action_bar_stub);
			// Inflated first so that the action_bar view found further down exists.
			actionBarStub.inflate();
		} else {
			mActionBar = getActionBar();
			mActionBar.setDisplayShowHomeEnabled(false);
		}

		if (MainActivity.mHasExtraSpace) {
			// Builds "v." plus the version name, with a " Trial" suffix for trial builds.
			final String versionText = "v."
					+ ((MainActivity.mIsTrial) ? MainActivity.mVersionName + " Trial" : MainActivity.mVersionName);

			final TextView versionTextView = (TextView) findViewById(R.id.app_version);
			versionTextView.setText(versionText);
		// Hide the bundled action bar in compatibility mode
		} else if (MainActivity.mCompatMode) {
			final View actionBarView = findViewById(R.id.action_bar);
			actionBarView.setVisibility(View.GONE);
		// Hide the platform action bar when there is no extra space
		} else {
			mActionBar.hide();
		}


		// Same default preferences that BrightnessPreference writes the day and night levels into.
		final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);

		// Keep screen on
		if (settings.getBoolean("keep_screen_on", false)) {
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
					WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		} else {
			// Cleared explicitly so that turning the setting off takes effect.
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}

		// Screen orientation setting
        if (settings.getBoolean("disable_auto_rotation", false)) {
                // Stored as a string. A non-numeric value throws NumberFormatException, and
                // numbers matching no case leave the orientation unchanged.
                setScreenOrientation(Integer.parseInt(settings.getString("screen_orientation", "0")));
        } else {
        		setRequestedOrientation(4);
        }

		// Setting the default UI mode
		setFullScreenMode(settings.getBoolean("open_in_full_screen", false));

		// Show or hide action bar based on user preference
		if (!MainActivity.mCompatMode) {
			// Shown only when the user has not hidden it and MainActivity reports extra space.
			if (!settings.getBoolean("hide_action_bar", false) && MainActivity.mHasExtraSpace) {
				mActionBar.show();
			} else {
				mActionBar.hide();
			}
		}

		// Screen brightness
		if (settings.getBoolean("set_screen_brightness", false)) {
			try {
				// The current system level serves as the fallback when no day or night level is
				// saved. If this setting is missing, the catch skips brightness entirely.
				final int brightness = Settings.System.getInt(getContentResolver(),
						Settings.System.SCREEN_BRIGHTNESS);

				final int targetBrightness;
				// MainActivity's night-mode flag chooses which saved level is applied.
				if (!MainActivity.mIsInNightMode) {
					targetBrightness = settings.getInt("day_brightness", brightness);
				} else {
					targetBrightness = settings.getInt("night_brightness", brightness);
				}
				
				setScreenBrightness(targetBrightness);
			} catch (Settings.SettingNotFoundException snfe) {
				// Swallow
			}
		}
		
		// SET SLIDER COLOR
		findViewById(R.id.screen_title).setBackgroundColor(MainActivity.SLIDER_COLORS[settings.getInt("sliderColor", 1)]);

		// Both buttons must exist in the help layout, or the listener calls below throw.
		final Button helpSubmitTicket = (Button) findViewById(R.id.help_submit_ticket);
		final Button helpVisitBlog = (Button) findViewById(R.id.help_visit_blog);

		helpSubmitTicket.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				final Uri webpage = Uri.parse("http://support.vendor.example/index.php?/Tickets/Submit");
				// Hands the address to any app that handles ACTION_VIEW; if none can,
				// startActivity throws ActivityNotFoundException.
				startActivity(new Intent(Intent.ACTION_VIEW, webpage));
			}
		});

		helpVisitBlog.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				final Uri webpage = Uri.parse("http://blog.vendor.example/category/software/app/");
				startActivity(new Intent(Intent.ACTION_VIEW, webpage));
			}
		});

	}

	@Override
	protected void onApplyThemeResource(Resources.Theme theme, int resid, boolean first) {
		// Always use the styled theme regardless of what the user has selected
		theme.applyStyle(R.style.StyledTheme, true);
	}
	
	/**
	 * Sets full screen mode.
	 *
	 * @param fullScreen
	 */
	private void setFullScreenMode(boolean fullScreen) {
		// Read-modify-write: only the fullscreen bit changes, and the other flags keep their
		// values.
		final WindowManager.LayoutParams attrs = getWindow().getAttributes();

		if (fullScreen) {
			attrs.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
		} else {
			attrs.flags &= ~WindowManager.LayoutParams.FLAG_FULLSCREEN;
		}

		getWindow().setAttributes(attrs);
	}

	/* *
	 * Add Setting Screen orientation.
	 * -  0 = portrait
	 * -  1 = landscape
	 * -  2 = reverse portrait (portrait before API 9)
	 * -  3 = reverse landscape
	 * @param orientation to set
	 */
	@SuppressLint("InlinedApi")
	private void setScreenOrientation (int orientation) {
        // Cases use MainActivity's constants; any other value requests nothing.
        switch (orientation) {
	        case MainActivity.PORTRAIT:
	        		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	                break;
	        case MainActivity.LANDSCAPE:
	                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
	       
	                break;
	        case MainActivity.REVERSE_PORTRAIT: 
	        		// The reverse-portrait constant exists only from API 9, so older devices fall
	        		// back to plain portrait.
	        		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
	                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
	        		} else {
						setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
					}
	                break;
	        case MainActivity.REVERSE_LANDSCAPE: 
        			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
	                break;
        }
	}

	
	/* *
	 * @param level - int
	 */
    private void setScreenBrightness (int level) {
            try {
                    // Switch off automatic brightness so the manual value applies
                    int mode = Settings.System.getInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE);
                    if (mode == Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC) {
                            Settings.System.putInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE, Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
                    }
                    WindowManager.LayoutParams layoutParams = getWindow().getAttributes();
                    // Maps 0..255 onto the window's 0..1 scale: 128 gives about 0.50.
                    layoutParams.screenBrightness = level / 255f;
                    getWindow().setAttributes(layoutParams);
            } catch (Settings.SettingNotFoundException e) {

            }
    }
}
