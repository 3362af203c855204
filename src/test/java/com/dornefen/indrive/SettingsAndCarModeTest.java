/*
 * Tests car mode, the settings screen, and the brightness and volume sliders it offers. Before
 * each test the device is put in a known state: music volume 3, notification volume 5, Wi-Fi on
 * and Bluetooth off. Each test can then check what the dashboard changes when it starts and what
 * it restores when it is destroyed. carModeSettings switches on every car mode option with media
 * volume 7. Further tests cover the speakerphone during a call and finishing the dashboard on
 * undock.
 */
package com.dornefen.indrive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.UiModeManager;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.net.wifi.WifiManager;
import android.preference.ListPreference;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.WindowManager;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SettingsAndCarModeTest {
	/**
	 * Handles to the test application and its audio, Wi-Fi and Bluetooth services, set before each
	 * test and shared by the helpers and tests.
	 */
	private Context mApp;
	private AudioManager mAudio;
	private WifiManager mWifi;
	private BluetoothAdapter mBluetooth;

	@Before
	public void device() {
		mApp = RuntimeEnvironment.getApplication();
		mAudio = (AudioManager) mApp.getSystemService(Context.AUDIO_SERVICE);
		mWifi = (WifiManager) mApp.getSystemService(Context.WIFI_SERVICE);
		mBluetooth = BluetoothAdapter.getDefaultAdapter();
		// These baseline values are what the restoration assertions compare against after the
		// dashboard is destroyed.
		mAudio.setStreamVolume(AudioManager.STREAM_MUSIC, 3, 0);
		mAudio.setStreamVolume(AudioManager.STREAM_NOTIFICATION, 5, 0);
		mWifi.setWifiEnabled(true);
		mBluetooth.disable();
	}

	/**
	 * Stores every car mode preference; each test that uses it calls it before starting the
	 * Dashboard.
	 */
	private void carModeSettings() {
		PreferenceManager.getDefaultSharedPreferences(mApp).edit().putBoolean("enable_car_mode", true)
				.putBoolean("turn_on_bluetooth", true).putBoolean("disable_wifi", true)
				.putBoolean("set_media_volume", true).putInt("media_volume", 7).putBoolean("mute_notif_sounds", true)
				.putBoolean("turn_on_speakerphone", true).putBoolean("exit_on_undock", true).commit();
	}

	/**
	 * Reads a text view inside the custom layout of the latest toast.
	 */
	private static String toastText(int id) {
		return ((TextView) ShadowToast.getLatestToast().getView().findViewById(id)).getText().toString();
	}

	@Test
	public void settingsOpenAndCarModeChangesTheDeviceUntilTheDashboardFinishes() {
		carModeSettings();
		Dashboard d = new Dashboard().gpsEnabled(true).start();
		assertEquals(Configuration.UI_MODE_TYPE_CAR, ((UiModeManager) mApp.getSystemService(Context.UI_MODE_SERVICE)).getCurrentModeType());
		assertEquals("ON", toastText(R.id.toast_car_state));
		assertEquals("Bluetooth enabled | Wi-Fi disabled", toastText(R.id.toast_services));
		assertTrue(mBluetooth.isEnabled());
		assertFalse(mWifi.isWifiEnabled());
		assertEquals(7, mAudio.getStreamVolume(AudioManager.STREAM_MUSIC));
		assertTrue(mAudio.isStreamMute(AudioManager.STREAM_NOTIFICATION));
		assertTrue((d.activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
		// In car mode Back must be consumed, returning true, and must not finish the activity.
		assertTrue(d.activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertFalse(d.activity.isFinishing());

		shadowOf(d.activity).clickMenuItem(R.id.menu_settings);
		Intent open = shadowOf(d.activity).getNextStartedActivity();
		assertEquals(SettingsActivity.class.getName(), open.getComponent().getClassName());
		// A long press on the address view is a second way to open settings.
		d.activity.findViewById(R.id.address_view).performLongClick();
		assertEquals(SettingsActivity.class.getName(), shadowOf(d.activity).getNextStartedActivity().getComponent().getClassName());
		// The dashboard is paused and stopped while settings are open, as if the user had
		// navigated away.
		d.controller.pause().stop();
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, open).setup().get();
		for (String key : new String[] { "integrate_with_poweramp", "run_in_the_background", "show_street_address",
				"check_gps_status", "filter_gps_speed", "minimum_accuracy", "display_units", "enable_track_logging",
				"min_time_between_pts", "min_dist_between_pts", "keep_screen_on", "disable_auto_rotation",
				"screen_orientation", "open_in_full_screen", "hide_action_bar", "set_screen_brightness", "brightness",
				"set_media_volume", "media_volume", "mute_notif_sounds", "turn_on_bluetooth", "disable_wifi",
				"turn_on_speakerphone", "vibrate_on_press", "exit_on_undock", "enable_car_mode" })
			assertNotNull(key, settings.findPreference(key));
		// The units preference starts on mph; value "1" is km/h, which the dashboard must show
		// after it restarts.
		ListPreference units = (ListPreference) settings.findPreference("display_units");
		assertEquals("mph", units.getEntry().toString());
		units.setValue("1");
		d.controller.restart().start().resume();
		d.idle();
		assertEquals("km/h", d.text(R.id.speed_units));

		d.activity.finish();
		d.controller.pause().stop().destroy();
		// Finishing and destroying must undo every change: normal UI mode, Bluetooth off, Wi-Fi
		// on, music volume 3, notifications unmuted, and OFF toasts.
		assertEquals(Configuration.UI_MODE_TYPE_NORMAL, ((UiModeManager) mApp.getSystemService(Context.UI_MODE_SERVICE)).getCurrentModeType());
		assertFalse(mBluetooth.isEnabled());
		assertTrue(mWifi.isWifiEnabled());
		assertEquals(3, mAudio.getStreamVolume(AudioManager.STREAM_MUSIC));
		assertFalse(mAudio.isStreamMute(AudioManager.STREAM_NOTIFICATION));
		assertEquals("OFF", toastText(R.id.toast_car_state));
		assertEquals("Bluetooth disabled | Wi-Fi enabled", toastText(R.id.toast_services));
	}

	@Test
	public void brightnessAndVolumeSlidersSetWhatTheDashboardApplies() {
		// Automatic brightness is switched on so that the last assertion can check it is still
		// automatic after the dashboard is gone.
		android.provider.Settings.System.putInt(mApp.getContentResolver(), android.provider.Settings.System.SCREEN_BRIGHTNESS_MODE,
				android.provider.Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC);
		PreferenceManager.getDefaultSharedPreferences(mApp).edit().putBoolean("set_screen_brightness", true)
				.putBoolean("set_media_volume", true).commit();
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		for (String key : new String[] { "brightness", "media_volume" }) {
			android.widget.ListView list = settings.getListView();
			// Clicking the preference's row opens its dialog, because getDialog returns the dialog
			// only while it is shown.
			for (int i = 0; i < list.getAdapter().getCount(); i++) {
				Object item = list.getAdapter().getItem(i);
				if (item instanceof android.preference.Preference && key.equals(((android.preference.Preference) item).getKey()))
					shadowOf(list).performItemClick(i);
			}
			android.app.AlertDialog dialog = (android.app.AlertDialog) ((android.preference.DialogPreference) settings
					.findPreference(key)).getDialog();
			if (key.equals("brightness")) {
				((android.widget.SeekBar) dialog.findViewById(R.id.day_brt_seekbar)).setProgress(194); // level 204
				((android.widget.SeekBar) dialog.findViewById(R.id.night_brt_seekbar)).setProgress(41); // level 51
			} else {
				((android.widget.SeekBar) dialog.findViewById(R.id.volume_seekbar)).setProgress(5);
			}
			dialog.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
			// Idling lets the confirmed values be written before the next preference is opened.
			shadowOf(android.os.Looper.getMainLooper()).idle();
		}
		assertEquals(5, PreferenceManager.getDefaultSharedPreferences(mApp).getInt("media_volume", 0));

		Dashboard d = new Dashboard().gpsEnabled(true).start();
		assertEquals(5, mAudio.getStreamVolume(AudioManager.STREAM_MUSIC));
		// The day level 204 out of 255 gives a window brightness of 0.8; after switching to night,
		// 51/255 gives 0.2.
		assertEquals(0.8f, d.activity.getWindow().getAttributes().screenBrightness, 0.001f);
		shadowOf(d.activity).clickMenuItem(R.id.menu_display_mode);
		assertEquals(0.2f, d.activity.getWindow().getAttributes().screenBrightness, 0.001f);
		d.activity.finish();
		d.controller.pause().stop().destroy();
		// On destroy the music volume goes back from the saved 5 to the baseline 3.
		assertEquals(3, mAudio.getStreamVolume(AudioManager.STREAM_MUSIC));
		assertEquals(android.provider.Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC, android.provider.Settings.System.getInt(
				mApp.getContentResolver(), android.provider.Settings.System.SCREEN_BRIGHTNESS_MODE, -1));
	}

	@Test
	public void aCallTurnsTheSpeakerOnAndItsEndTurnsItOff() {
		carModeSettings();
		Dashboard d = new Dashboard().gpsEnabled(true).start();
		// With the car mode speakerphone option on, an off-hook phone state must turn the speaker
		// on, and an idle state must turn it off.
		d.app.sendBroadcast(new Intent("android.intent.action.PHONE_STATE").putExtra(TelephonyManager.EXTRA_STATE,
				TelephonyManager.EXTRA_STATE_OFFHOOK));
		d.idle();
		assertTrue(mAudio.isSpeakerphoneOn());
		d.app.sendBroadcast(new Intent("android.intent.action.PHONE_STATE").putExtra(TelephonyManager.EXTRA_STATE,
				TelephonyManager.EXTRA_STATE_IDLE));
		d.idle();
		assertFalse(mAudio.isSpeakerphoneOn());
	}

	@Test
	public void undockingFinishesTheDashboardInCarMode() {
		carModeSettings();
		Dashboard d = new Dashboard().gpsEnabled(true).start();
		// Docking into a car must not finish the dashboard; with exit_on_undock set, an undocked
		// event must finish it.
		d.app.sendBroadcast(new Intent(Intent.ACTION_DOCK_EVENT).putExtra(Intent.EXTRA_DOCK_STATE, Intent.EXTRA_DOCK_STATE_CAR));
		d.idle();
		assertFalse(d.activity.isFinishing());
		d.app.sendBroadcast(new Intent(Intent.ACTION_DOCK_EVENT).putExtra(Intent.EXTRA_DOCK_STATE, Intent.EXTRA_DOCK_STATE_UNDOCKED));
		d.idle();
		assertTrue(d.activity.isFinishing());
	}
}
