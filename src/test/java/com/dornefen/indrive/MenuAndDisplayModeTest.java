/*
 * Tests for the options menu, the day, night and auto display modes, the rating prompt, and the
 * sun time calculator that auto mode relies on. Menu state is read from a fresh menu passed
 * through the activity's create and prepare callbacks, because item enabled and visible flags are
 * set there. Each click on the display mode item moves to the next mode in the order night, auto,
 * day. The result is checked through the logo drawable, the text color, the toast and the menu
 * icon. The sun tests pin rise and set times for known places and dates and check 12- and 24-hour
 * formatting.
 */
package com.dornefen.indrive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.location.Location;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;

import java.util.Calendar;
import java.util.TimeZone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MenuAndDisplayModeTest {
	/**
	 * Returns the resource id the logo drawable was created from, which is how the day and night
	 * logos are told apart.
	 */
	private static int logo(Dashboard d) {
		return shadowOf(((ImageView) d.activity.findViewById(R.id.app_logo)).getDrawable()).getCreatedFromResId();
	}

	/**
	 * A PopupMenu is used only to obtain a Menu instance anchored to the pager view; running both
	 * callbacks on it gives the flags as the activity would set them.
	 */
	private static Menu preparedMenu(Dashboard d) {
		Menu menu = new PopupMenu(d.activity, d.activity.findViewById(R.id.view_pager)).getMenu();
		d.activity.onCreateOptionsMenu(menu);
		d.activity.onPrepareOptionsMenu(menu);
		return menu;
	}

	@Test
	public void menuCyclesModesResetsDataAndOpensTheScreens() {
		Dashboard d = new Dashboard().gpsEnabled(true).start();
		Menu menu = preparedMenu(d);
		// Before any fix there is no data, so clearing and sharing are disabled and the
		// log-clearing item is hidden.
		assertFalse(menu.findItem(R.id.menu_clear_data).isEnabled());
		assertFalse(menu.findItem(R.id.clear_log_file).isVisible());
		assertFalse(menu.findItem(R.id.menu_share_location).isEnabled());
		assertTrue(menu.findItem(R.id.menu_buy_full_version).isVisible());

		shadowOf(d.activity).clickMenuItem(R.id.menu_display_mode);
		assertEquals(R.drawable.app_logo_night, logo(d));
		// White ANDed with the mask 0xffeeeeee gives 0xffeeeeee, which is the text color expected
		// in night mode.
		assertEquals(Color.WHITE & 0xffeeeeee, ((TextView) d.activity.findViewById(R.id.first_indic_value)).getCurrentTextColor());
		assertEquals("NIGHT", ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.toast_display_state)).getText());
		assertEquals(R.drawable.ic_display_mode_night, shadowOf(preparedMenu(d).findItem(R.id.menu_display_mode).getIcon()).getCreatedFromResId());

		shadowOf(d.activity).clickMenuItem(R.id.menu_display_mode);
		// Entering auto mode opens a dialog; dismissing it with no location yet leaves the day
		// logo.
		assertEquals("Auto display mode", shadowOf(d.latestDialog()).getTitle());
		d.latestDialog().dismiss();
		assertEquals(R.drawable.app_logo, logo(d)); // no location yet: day
		shadowOf(d.activity).clickMenuItem(R.id.menu_display_mode);
		assertEquals(R.drawable.app_logo, logo(d));
		assertEquals(R.drawable.ic_display_mode_day, shadowOf(preparedMenu(d).findItem(R.id.menu_display_mode).getIcon()).getCreatedFromResId());

		// After four fixes, each 0.0001 degrees of latitude apart, the menu must enable clearing
		// and sharing and show the reset-max item.
		for (int i = 0; i <= 3; i++) d.fix(51.5 + i * 0.0001, -0.1, 11.1f, 5);
		d.satellites(6, 5);
		menu = preparedMenu(d);
		assertTrue(menu.findItem(R.id.menu_clear_data).isEnabled());
		assertTrue(menu.findItem(R.id.menu_reset_max).isVisible());
		assertTrue(menu.findItem(R.id.menu_share_location).isEnabled());
		shadowOf(d.activity).clickMenuItem(R.id.menu_reset_max);
		// Confirming the reset dialog shows a toast and hides reset-max again.
		d.latestDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		d.idle();
		assertEquals("Maximum speed reset", ShadowToast.getTextOfLatestToast());
		assertFalse(preparedMenu(d).findItem(R.id.menu_reset_max).isVisible());

		shadowOf(d.activity).clickMenuItem(R.id.menu_about);
		Intent about = shadowOf(d.activity).getNextStartedActivity();
		// Robolectric records started activities but does not launch them, so the About screen is
		// built from the recorded intent.
		AboutActivity aboutScreen = Robolectric.buildActivity(AboutActivity.class, about).setup().get();
		assertEquals("Version 2.0 Trial", ((TextView) aboutScreen.findViewById(R.id.about_app_version)).getText().toString());
		// A fresh install is expected to report the trial build with 30 days remaining and a
		// visible buy button.
		assertEquals("30 days remaining", ((TextView) aboutScreen.findViewById(R.id.about_trial_days)).getText().toString());
		assertEquals(View.VISIBLE, aboutScreen.findViewById(R.id.about_buy_full).getVisibility());
		aboutScreen.findViewById(R.id.about_web_page).performClick();
		assertEquals("http://vendor.example/app/", shadowOf(aboutScreen).getNextStartedActivity().getDataString());

		shadowOf(d.activity).clickMenuItem(R.id.menu_help);
		HelpActivity help = Robolectric.buildActivity(HelpActivity.class, shadowOf(d.activity).getNextStartedActivity()).setup().get();
		((Button) help.findViewById(R.id.help_visit_blog)).performClick();
		assertTrue(shadowOf(help).getNextStartedActivity().getDataString().startsWith("http://blog.vendor.example/"));
		shadowOf(d.activity).clickMenuItem(R.id.menu_changelog);
		assertEquals(ChangelogActivity.class.getName(), shadowOf(d.activity).getNextStartedActivity().getComponent().getClassName());

		shadowOf(d.activity).clickMenuItem(R.id.menu_buy_full_version);
		assertEquals("market://details?id=com.dornefen.indrive.unlocker", shadowOf(d.activity).getNextStartedActivity().getDataString());
		// Opening the store for the full version also finishes the dashboard.
		assertTrue(d.activity.isFinishing());
	}

	@Test
	public void fifthStartAsksToRateTheAppOnAKeyPress() {
		// With startupCount already at 4, this launch is the fifth, and pressing the menu key must
		// bring up the rating prompt.
		android.preference.PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putInt("startupCount", 4).commit();
		Dashboard d = new Dashboard().gpsEnabled(true).start();
		d.activity.onKeyDown(android.view.KeyEvent.KEYCODE_MENU, new android.view.KeyEvent(0, android.view.KeyEvent.KEYCODE_MENU));
		assertEquals("Rate the app", shadowOf(d.latestDialog()).getTitle());
		d.latestDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		d.idle();
		assertEquals("market://details?id=com.dornefen.indrive", shadowOf(d.activity).getNextStartedActivity().getDataString());
		assertTrue(d.activity.isFinishing());
	}

	@Test
	public void autoModeChoosesNightWhenTheSunHasSet() {
		// UTC becomes the default zone so that the app's local clock matches the hour computed
		// here.
		TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
		Calendar now = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		// The hour is fractional, so 14:30 gives 14.5. The longitude moves 15 degrees per hour,
		// and adding 540 before the second modulus keeps Java's remainder positive. For hour 14.5:
		// 15*3.5+30 = 82.5, then (82.5+540) % 360 - 180 = 82.5 east, where solar time is 14.5+5.5
		// = 20:00.
		double hour = now.get(Calendar.HOUR_OF_DAY) + now.get(Calendar.MINUTE) / 60.0;
		// On the equator the sun sets about 18:00 local solar time; place the car where that was two hours ago.
		double longitude = ((15 * (18 - hour) + 30) % 360 + 540) % 360 - 180;
		Dashboard d = new Dashboard().gpsEnabled(true).start();
		d.fix(0, longitude, 0, 5);
		shadowOf(d.activity).clickMenuItem(R.id.menu_display_mode); // night
		shadowOf(d.activity).clickMenuItem(R.id.menu_display_mode); // auto
		d.latestDialog().dismiss();
		// A second fix is given after auto mode is on; the night assertions follow it.
		d.fix(0, longitude, 0, 5);
		// mIsInNightMode is a static field on MainActivity, so it is read straight from the class.
		assertTrue(MainActivity.mIsInNightMode);
		assertEquals(R.drawable.app_logo_night, logo(d));
	}

	@Test
	public void autoModeStillChoosesAfterTheClockSwitchesTo12Hours() {
		android.content.ContentResolver settings = RuntimeEnvironment.getApplication().getContentResolver();
		// Auto mode is entered first under the 24-hour setting; the clock then switches to 12
		// hours. Cycling back to auto must still succeed and show the AUTO toast.
		android.provider.Settings.System.putString(settings, android.provider.Settings.System.TIME_12_24, "24");
		Dashboard d = new Dashboard().gpsEnabled(true).start();
		d.fix(0, 0, 0, 5);
		shadowOf(d.activity).clickMenuItem(R.id.menu_display_mode); // night
		shadowOf(d.activity).clickMenuItem(R.id.menu_display_mode); // auto, sun times in the 24-hour clock
		android.provider.Settings.System.putString(settings, android.provider.Settings.System.TIME_12_24, "12");
		for (int i = 0; i < 3; i++) shadowOf(d.activity).clickMenuItem(R.id.menu_display_mode); // day, night, auto
		assertEquals("AUTO", ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.toast_display_state)).getText());
	}

	@Test
	public void sunCalculatorGivesKnownSunriseAndSunsetTimes() {
		Location london = new Location("test");
		london.setLatitude(51.5074);
		london.setLongitude(-0.1278);
		Calendar midsummer = Calendar.getInstance(TimeZone.getTimeZone("Europe/London"));
		midsummer.set(2024, Calendar.JUNE, 21, 12, 0);
		SunCalculator calculator = new SunCalculator(london, "Europe/London");
		// The delta of 2/60 hours allows two minutes either way around the listed local times.
		assertEquals(4 + 43 / 60.0, calculator.computeSunriseTime(90.8333, midsummer), 2 / 60.0); // 04:43 BST
		assertEquals(21 + 21 / 60.0, calculator.computeSunsetTime(90.8333, midsummer), 2 / 60.0); // 21:21 BST

		Location newYork = new Location("test");
		newYork.setLatitude(40.7128);
		newYork.setLongitude(-74.0060);
		Calendar midwinter = Calendar.getInstance(TimeZone.getTimeZone("America/New_York"));
		midwinter.set(2024, Calendar.DECEMBER, 21, 12, 0);
		calculator = new SunCalculator(newYork, "America/New_York");
		assertEquals(7 + 17 / 60.0, calculator.computeSunriseTime(90.8333, midwinter), 2 / 60.0); // 07:17 EST
		assertEquals(16 + 32 / 60.0, calculator.computeSunsetTime(90.8333, midwinter), 2 / 60.0); // 16:32 EST

		// Under the default configuration, times format on the 12-hour clock with AM or PM; 4 +
		// 43/60 hours is "4:43 AM".
		assertEquals("4:43 AM", SunCalculator.timeToString(4 + 43 / 60.0, RuntimeEnvironment.getApplication()));
	}

	@Test
	@Config(qualifiers = "")
	public void sunTimesFollowTheTwentyFourHourSetting() {
		android.provider.Settings.System.putString(RuntimeEnvironment.getApplication().getContentResolver(),
				android.provider.Settings.System.TIME_12_24, "24");
		// 21.35 hours is 21 hours and 0.35*60 = 21 minutes, so it prints as "21:21" once the
		// 24-hour setting is on.
		assertEquals("21:21", SunCalculator.timeToString(21.35, RuntimeEnvironment.getApplication()));
	}
}
