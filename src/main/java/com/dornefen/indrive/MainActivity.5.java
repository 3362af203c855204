/*
 * Runs the driving screen: it tracks location and GPS status, drives music controls either through
 * the RemoteTrackTime player integration or a plain command receiver, and changes device settings
 * such as car mode, Bluetooth, Wi-Fi, media volume, brightness mode and notification muting.
 * onPause stops all listeners, saves the track and preferences, and may hand the running totals to
 * BackgroundService through Intent extras. onDestroy dismisses every dialog. When the activity is
 * finishing it also restores the device settings captured at start, shows one toast summarising
 * what changed, and resets the start-up preferences. Options-menu state is rebuilt on each prepare
 * from the stored totals, the log files on external storage, the GPS fix and the trial flag.
 */
package com.dornefen.indrive;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.UiModeManager;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.hardware.SensorManager;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.AudioManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import com.maxmpz.poweramp.player.RemoteTrackTime;
import java.io.File;
import java.io.FilenameFilter;

public class MainActivity extends Activity
		implements View.OnClickListener, View.OnLongClickListener, View.OnTouchListener,
		SharedPreferences.OnSharedPreferenceChangeListener {
	private LocationManager mLocationManager;
	private SensorManager mSensorManager;
	private AudioManager mAudioManager;
	private BluetoothAdapter mBluetoothAdapter;
	private WifiManager mWifiManager;
	private UiModeManager mUiModeManager;
	private LocationListener mLocationListener;
	private MyGPSStatusListener mGPSStatusListener;
	private RemoteTrackTime mRemoteTrackTime;
	/**
	 * Every non-null dialog here is dismissed in onDestroy, except mMusicInfoDialog, which is
	 * dismissed only when mIsPowerampInst is false.
	 */
	private AlertDialog mAlertGPSDialog, mAlertNetworkDialog,
			mClearDataDialog, mTrialAlertDialog;
	private Dialog mFirstStartDialog, mMinorUpdateDialog, mAppsInfoDialog,
			mMusicInfoDialog, mPampInfoDialog, mRateAppDialog,
			mMusicSelectionDialog, mTempScaleChooser, mAutoInfoDialog;
	private FilenameFilter mLogExtensionFilter;
	private String[] mLogFilesList;
	/**
	 * Times are held as longs; the Stored values and the Session values are added together when
	 * they are passed to BackgroundService.
	 */
	private long mSessionDrivingTime, mSessionTotalTime, mStoredDrivingTime,
			mStoredTotalTime;
	/**
	 * mMainIndicType chooses the main indicator: 0 means mOrientationListener is the active sensor
	 * listener and 1 means mPowerConnReceiver is registered, so onPause unregisters only the
	 * matching one.
	 */
	private int mMainIndicType, mStartupCount, mCurrentScreenId,
			mMediaVolOnStart, mMediaVolume, mNotifVolOnStart,
			mScreenBrtModeOnStart, mMinTimeBetweenPts, mMinDistBetweenPts,
			mMinimumAccuracy;
	private float mStoredDistance, mStoredMaxSpeed;
	/**
	 * Each *InitEnabled flag is paired with a current preference such as mSetMediaVolume, and
	 * onDestroy restores a setting when either flag of the pair is true.
	 */
	private boolean mSetMediaVolume, mSetVolInitEnabled, mSetBrtInitEnabled,
			mBluetoothInitEnabled, mWiFiInitEnabled, mSetBrightness,
			mMuteNotifSounds, mMuteVolInitEnabled, mIsPowerampInst,
			mHasPowerampInit, mIntegrateWithPamp, mRunInTheBackground,
			mIsPhoneRinging, mExitOnUndock, mFilterGPSSpeed,
			mHasAskedForReview, mHasGPSFix, mIsGPSEnabled, mIsShortcutPressed,
			mEnableTrackLogging, mIsCallReceiverReg, mIsInCarMode;
	private RelativeLayout mSelectionHeader, mSelectionScreen;
	/**
	 * Static, so all instances of the activity share one Handler; onPause removes mBlinkRunnable
	 * from it so no blink step runs after the screen is paused.
	 */
	private static final Handler mHandler = new Handler();

	/**
	 * Public and static so that other classes can read the display mode, units, compatibility flag
	 * and trial flag without an instance of the activity.
	 */
	public static int mDisplayMode, mDisplayUnits;
	public static boolean mCompatMode, mIsTrial;

	/**
	 * Keeps the latest broadcast in mTrackIntent before processTrackIntent reads it, so the
	 * handler always works on the newest intent.
	 */
	private BroadcastReceiver mTrackReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			mTrackIntent = intent;
			processTrackIntent();
		}
	};

	/**
	 * Stores the intent in mStatusIntent first, because updateStatusUI reads the status from that
	 * field.
	 */
	private BroadcastReceiver mStatusReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			mStatusIntent = intent;
			updateStatusUI();
		}
	};

	/**
	 * Same pattern as the two receivers above: the field is set first, then updatePlayingModeUI
	 * refreshes the display from it.
	 */
	private BroadcastReceiver mPlayingModeReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			mPlayingModeIntent = intent;
			updatePlayingModeUI();
		}
	};

	@Override
	public void onPause() {
		super.onPause();
		// Location updates and GPS status callbacks stop on every pause, whether or not the
		// background service takes over afterwards.
		mLocationManager.removeUpdates(mLocationListener);
		mLocationManager.removeGpsStatusListener(mGPSStatusListener);

		if (mMainIndicType == 0) {
			mSensorManager.unregisterListener(mOrientationListener);
		}
		if (mMainIndicType == 1) {
			unregisterReceiver(mPowerConnReceiver);
		}

		// With the integration active, the music receivers and the track-time callback are
		// released. Without the integration, only mMusicCommandReceiver is unregistered. If the
		// integration is enabled but not installed or not initialised, neither branch runs.
		if (mIsPowerampInst && mIntegrateWithPamp && mHasPowerampInit) {
			unregMusicReceivers();

			mRemoteTrackTime.unregister();
		} else if (!mIntegrateWithPamp) {
			unregisterReceiver(mMusicCommandReceiver);
		}

		// mCarDockStateReceiver is unregistered only when exit-on-undock is enabled, so it is
		// expected to be registered only in that case.
		if (mExitOnUndock) {
			unregisterReceiver(mCarDockStateReceiver);
		}

		mHandler.removeCallbacks(mBlinkRunnable);

		// Save the list of locations recorded so far
		if (mEnableTrackLogging) {
			saveCurrentTrack();
		}

		// Preferences are written after the track is saved and before the service Intent reads the
		// stored totals.
		saveUserPreferences();

		// Only run the service if GPS is enabled, running in the background
		// is allowed and it was triggered by a call or a shortcut
		if (mIsGPSEnabled
				&& mRunInTheBackground
				&& (mIsShortcutPressed || mIsPhoneRinging)) {
			Intent startService = new Intent(this, BackgroundService.class);
			startService.putExtra("distance", mStoredDistance);
			startService.putExtra("max_speed", mStoredMaxSpeed);
			// The service receives cumulative totals. For example, a stored driving time of
			// 3600000 plus a session time of 600000 is sent as 4200000.
			startService.putExtra("driving_time", mStoredDrivingTime
					+ mSessionDrivingTime);
			startService.putExtra("total_time", mStoredTotalTime
					+ mSessionTotalTime);
			startService.putExtra("display_units", mDisplayUnits);
			startService.putExtra("minimum_accuracy", mMinimumAccuracy);
			startService.putExtra("filter_gps_speed", mFilterGPSSpeed);
			startService.putExtra("enable_track_logging", mEnableTrackLogging);
			startService.putExtra("min_time_between_pts", mMinTimeBetweenPts);
			startService.putExtra("min_dist_between_pts", mMinDistBetweenPts);
			startService(startService);
		}

		// The session counters start again from zero after each pause, so a later pause never adds
		// this session's time a second time.
		mSessionDrivingTime = 0;
		mSessionTotalTime = 0;
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@SuppressLint("DefaultLocale")
	@Override
	public void onDestroy() {
		super.onDestroy();

		if (mTrialAlertDialog != null) {
			mTrialAlertDialog.dismiss();
		}

		if (mAlertGPSDialog != null) {
			mAlertGPSDialog.dismiss();
		}

		if (mAlertNetworkDialog != null) {
			mAlertNetworkDialog.dismiss();
		}

		if (mClearDataDialog != null) {
			mClearDataDialog.dismiss();
		}

		if (mFirstStartDialog != null) {
			mFirstStartDialog.dismiss();
		}

		if (mMinorUpdateDialog != null) {
			mMinorUpdateDialog.dismiss();
		}

		if (mAppsInfoDialog != null) {
			mAppsInfoDialog.dismiss();
		}

		// The player callback and the three receivers are dropped only when the integration was
		// actually initialised; any exception from this teardown is swallowed, so the rest of
		// onDestroy still runs.
		if (mIsPowerampInst && mIntegrateWithPamp && mHasPowerampInit) {
			try {
				mRemoteTrackTime.setTrackTimeListener(null);
				mRemoteTrackTime = null;

				mTrackReceiver = null;
				mStatusReceiver = null;
				mPlayingModeReceiver = null;
			} catch (Exception ex) {
				// Ignored
			}
		} else if (!mIsPowerampInst) {
			if (mMusicInfoDialog != null) {
				mMusicInfoDialog.dismiss();
			}
		}

		if (mPampInfoDialog != null) {
			mPampInfoDialog.dismiss();
		}

		if (mMusicSelectionDialog != null) {
			mMusicSelectionDialog.dismiss();
		}

		if (mAutoInfoDialog != null) {
			mAutoInfoDialog.dismiss();
		}

		if (mRateAppDialog != null) {
			mRateAppDialog.dismiss();
		}

		if (mTempScaleChooser != null) {
			mTempScaleChooser.dismiss();
		}

		mCarDockStateReceiver = null;

		// The phone-state receiver is unregistered on every destroy, and the flag records that it
		// is no longer registered.
		unregisterReceiver(mPhoneStateReceiver);
		mPhoneStateReceiver = null;
		mIsCallReceiverReg = false;

		SharedPreferences settings = PreferenceManager
				.getDefaultSharedPreferences(this);
		SharedPreferences.Editor editor = settings.edit();

		// isFinishing separates a real exit from a recreation. Device settings are restored only
		// on a real exit; a recreation just sets hasBeenRestarted.
		if (isFinishing()) {
			// Export the recorded track if external storage is available
			if (mEnableTrackLogging) {
				if (Environment.MEDIA_MOUNTED.equals(Environment
						.getExternalStorageState())) {
					exportTrackFile();
				}
			}

			// Notify user @Toast that Car Mode and/or
			// BT and/or Wi-Fi have been changed
			boolean notifyCarModeState = false, notifyBluetoothState = false, notifyWiFiState = false;

			// Disable Car Mode if it is active
			if (mIsInCarMode) {
				// Leaving car mode with the go-home flag returns the user to the home screen, and
				// the toast will report car mode as off.
				mUiModeManager.disableCarMode(UiModeManager.DISABLE_CAR_MODE_GO_HOME);
				notifyCarModeState = true;
			}

			// Only disable BT if it was not initially enabled
			if (mBluetoothAdapter != null) {
				// Bluetooth is turned off only if it is on now and was off when the app started,
				// which leaves a user's own earlier setting untouched.
				if (mBluetoothAdapter.isEnabled()) {
					if (!mBluetoothInitEnabled) {
						mBluetoothAdapter.disable();
						notifyBluetoothState = true;
					}
				}
			}

			// Re-enable Wi-Fi if it was initially enabled
			if (!mWifiManager.isWifiEnabled()) {
				// Wi-Fi is turned back on only if it is off now and was on at start.
				if (mWiFiInitEnabled) {
					mWifiManager.setWifiEnabled(true);
					notifyWiFiState = true;
				}
			}

			// Restore the media volume level if it was changed
			if ((mSetVolInitEnabled && !mSetMediaVolume) || mSetMediaVolume) {
				// The outer test reduces to mSetVolInitEnabled || mSetMediaVolume. The volume is
				// reset only when it differs from the start value: start 7, now 11 means it is set
				// back to 7, with the system volume UI shown.
				if (!(mMediaVolume == mMediaVolOnStart)) {
					mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC,
							mMediaVolOnStart, AudioManager.FLAG_SHOW_UI);
				}
			}

			// Restore the automatic screen brightness mode if it was set on start
			if ((mSetBrtInitEnabled && !mSetBrightness) || mSetBrightness) {
				// Only the automatic brightness mode is put back; if the mode at start was manual,
				// nothing is written.
				if (mScreenBrtModeOnStart == Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC) {
					Settings.System.putInt(getContentResolver(),
							Settings.System.SCREEN_BRIGHTNESS_MODE,
							Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC);
				}
			}

			if ((mMuteVolInitEnabled && !mMuteNotifSounds) || mMuteNotifSounds) {
				// Notification sound is unmuted only if its volume was non-zero at start, so a
				// stream the user had already silenced stays silent.
				if (mNotifVolOnStart != 0) {
					mAudioManager.setStreamMute(AudioManager.STREAM_NOTIFICATION,
							false);
				}
			}

			// Show each applicable notification state
			StringBuffer notification = new StringBuffer();
			// The services line joins the parts with " | ". With both changes it reads "Bluetooth
			// <disabled> | Wi-Fi <enabled>"; with only Wi-Fi, just the Wi-Fi part appears.
			if (notifyBluetoothState) {
				notification.append("Bluetooth " + getString(R.string.disabled));
			}
			if (notifyWiFiState) {
				if (notifyBluetoothState) {
					notification.append(" | ");
				}
				notification.append("Wi-Fi " + getString(R.string.enabled));
			}

			// Show a custom Toast Layout notifying user
			// of the Car Mode services status
			LayoutInflater inflater = getLayoutInflater();
			// The toast layout is built on every finishing destroy, but the show call further down
			// depends on whether anything changed.
			View layout = inflater.inflate(R.layout.car_mode_toast,
					(ViewGroup) findViewById(R.id.toast_car_root));

			// Set UI elements
			TextView toastCarMode = (TextView) layout
					.findViewById(R.id.toast_car_mode);
			TextView toastState = (TextView) layout
					.findViewById(R.id.toast_car_state);
			TextView toastServices = (TextView) layout
					.findViewById(R.id.toast_services);

			if (notifyCarModeState) {
				// In Compatibility Mode the Car Mode label is set in upper case
				if (mCompatMode) {
					toastCarMode
							.setText(getString(R.string.car_mode).toUpperCase());
				}
				toastState.setText(getString(R.string.off).toUpperCase());
			} else {
				// When car mode did not change, both car-mode labels are hidden and the services
				// text loses its margins, so it sits alone in the centre.
				toastCarMode.setVisibility(View.GONE);
				toastState.setVisibility(View.GONE);

				// Toast Center it
				RelativeLayout.LayoutParams toastLayoutParams = (RelativeLayout.LayoutParams) toastServices
						.getLayoutParams();
				toastLayoutParams.setMargins(0, 0, 0, 0);
			}

			if (notification.length() > 0) {
				toastServices.setText(notification);
			} else {
				toastServices.setVisibility(View.GONE);
			}

			Toast toast = new Toast(this);
			toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
			toast.setDuration(Toast.LENGTH_LONG);
			toast.setView(layout);

			// The toast appears only if at least one of car mode, Bluetooth or Wi-Fi was changed
			// above.
			if (notifyCarModeState || notifyBluetoothState || notifyWiFiState) {
				toast.show();
			}

			// Set these preferences to false for the next app run
			editor.putBoolean("hasBeenRestarted", false);
			// The captured start-up states are cleared, so the next launch records fresh values
			// instead of restoring stale ones.
			editor.putBoolean("bluetoothInitEnabled", false);
			editor.putBoolean("wiFiInitEnabled", false);
			editor.putBoolean("setVolInitEnabled", false);
			editor.putInt("mediaVolOnStart", 0);
			editor.putBoolean("setBrtInitEnabled", false);
			editor.putInt("screenBrtModeOnStart", 0);
			editor.putBoolean("speakerInitEnabled", false);

			// Record the last seen screen
			editor.putInt("currentScreen", mCurrentScreenId);
		}
		else {
			// The activity is being recreated rather than finished
			editor.putBoolean("hasBeenRestarted", true);
		}

		// Reset the trial dialog flag
		editor.putBoolean("hasShownTrialDialog", false);

		// These flags are reset on every destroy, whether the activity is finishing or being
		// recreated.
		editor.putBoolean("hasCreatedThumbs", false);

		// commit writes synchronously, so the values are stored before the activity goes away.
		editor.commit();
	}

	// Instance state is intentionally neither saved nor restored
	@Override
	protected void onSaveInstanceState(Bundle outState) {
	}

	/**
	 * super is not called in either method, so the views' own hierarchy state is neither saved nor
	 * restored.
	 */
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
	}

	@Override
	protected void onApplyThemeResource(Resources.Theme theme, int resid, boolean first) {
		// Ignores resid and never calls super: every theme request applies StyledTheme, forcing
		// its values over the existing ones.
		theme.applyStyle(R.style.StyledTheme, true);
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
			String key) {

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// While the selection screen is shown any key steps back out of it;
		// in car mode the back and call keys are consumed
		boolean value = true;
		if (mSelectionScreen.getVisibility() == View.VISIBLE) {
			// The selection screen's tag records which list it is showing. Tags 0 and 1 fade the
			// screen out and go back to the music title. Tag 2 goes back from a nested list to the
			// folder list under the albums title. Every case returns false, so the key is not
			// consumed.
			switch ((Integer) mSelectionScreen.getTag()) {
			case 0:
			case 1:
				Animation fadeOut = AnimationUtils.loadAnimation(this,
						android.R.anim.fade_out);
				mSelectionScreen.startAnimation(fadeOut);
				mSelectionScreen.setVisibility(View.GONE);
				setScreenTitle(getString(R.string.music));
				value = false;
				break;
			case 2:
				mSelectionHeader.setVisibility(View.GONE);
				populateWithFolders();
				
				setScreenTitle(getString(R.string.albums));
				value = false;
				break;
			default:
				value = false;
				break;
			}
		} else if (mIsInCarMode
				&& (keyCode == KeyEvent.KEYCODE_BACK
						|| keyCode == KeyEvent.KEYCODE_CALL)) {
			// Consume the key while in car mode

		} else {
			if (!mIsInCarMode) {
				// Ask the user to rate the app after a number of startups
				if (mStartupCount == 5 && !mHasAskedForReview) {
					// The rate prompt appears only on a key press outside car mode, when
					// mStartupCount is exactly 5 and the user has not been asked before. Every
					// button in it finishes the activity.
					AlertDialog.Builder rateAppBuilder = new AlertDialog.Builder(
							this);
					rateAppBuilder
							.setTitle(R.string.rate_the_app)
							.setMessage(R.string.rate_the_app_text)
							.setCancelable(false)
							.setNegativeButton(getString(R.string.no_thanks),
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog, int id) {
											dialog.cancel();
											mHasAskedForReview = true;
											finish();
										}
									})
							.setNeutralButton(getString(R.string.later),
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog, int id) {
											dialog.cancel();
											// "Later" sets the count back to 0 and keeps the asked
											// flag false, so the exact test for 5 fails until the
											// count reaches 5 again.
											mStartupCount = 0;
											mHasAskedForReview = false;
											finish();
										}
									})
							.setPositiveButton(getString(R.string.rate_now),
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog, int id) {
											dialog.cancel();
											mHasAskedForReview = true;
											// Marking the review as asked before launching the
											// market page stops the prompt from appearing again on
											// a later run.
											Intent marketIntent = new Intent(
													Intent.ACTION_VIEW, Uri
															.parse("market://details?id=com.dornefen.indrive"));
											startActivity(marketIntent);
											finish();
										}
									});
					mRateAppDialog = rateAppBuilder.create();
					mRateAppDialog.show();
				}
			}
			// The rate prompt does not consume the key; the key still goes to the default Activity
			// handling, whose result becomes the return value.
			value = super.onKeyDown(keyCode, event);
		}
		return value;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.options_menu, menu);
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		int drawable;
		// The icon shows the display mode: 0 is day, 1 is night, 2 is auto. Any other value leaves
		// the icon unchanged.
		switch (mDisplayMode) {
		case 0:
			drawable = R.drawable.ic_display_mode_day;
			menu.findItem(R.id.menu_display_mode).setIcon(drawable);
			break;
		case 1:
			drawable = R.drawable.ic_display_mode_night;
			menu.findItem(R.id.menu_display_mode).setIcon(drawable);
			break;
		case 2:
			drawable = R.drawable.ic_display_mode_auto;
			menu.findItem(R.id.menu_display_mode).setIcon(drawable);
			break;
		}

		// Hide Clear Data Entry if everything is 0
		boolean isDataToReset = false;
		int numOfItems = 0;
		// The reset-distance item is visible when any of distance, driving time or total time is
		// non-zero. Each visible reset item adds one to numOfItems.
		if (mStoredDistance == 0 && mStoredDrivingTime == 0
				&& mStoredTotalTime == 0) {
			menu.findItem(R.id.menu_reset_distance).setVisible(false);
		} else {
			menu.findItem(R.id.menu_reset_distance).setVisible(true);
			isDataToReset = true;
			numOfItems++;
		}

		if (mStoredMaxSpeed != 0) {
			menu.findItem(R.id.menu_reset_max).setVisible(true);
			isDataToReset = true;
			numOfItems++;
		} else {
			menu.findItem(R.id.menu_reset_max).setVisible(false);
		}

		// Save the current track before the log files are listed
		saveCurrentTrack();

		boolean isDataToExport = false;
		File saveDir = new File(Environment.getExternalStorageDirectory()
				+ "/Android/data/com.dornefen.indrive/files/");
		if (saveDir.exists()) {
			// File.list returns null on an I/O error, which is why both the null check and the
			// length check are needed before the clear-log item is shown.
			mLogFilesList = saveDir.list(mLogExtensionFilter);

			if (mLogFilesList != null) {
				if (mLogFilesList.length > 0) {
					isDataToExport = true;
				}
			}
		}
		menu.findItem(R.id.clear_log_file).setVisible(isDataToExport);

		menu.findItem(R.id.menu_clear_data).setEnabled(isDataToReset);
		// Clear-all is shown only when both reset items are visible. For example, distance 12.5
		// with max speed 0 gives numOfItems 1, so Clear Data is enabled but Clear All is hidden.
		menu.findItem(R.id.menu_clear_all).setVisible(numOfItems > 1);

		// Sharing the location is enabled only after a GPS fix; the buy item is shown only in the
		// trial.
		menu.findItem(R.id.menu_share_location).setEnabled(mHasGPSFix);
		menu.findItem(R.id.menu_buy_full_version).setVisible(mIsTrial);

		return super.onPrepareOptionsMenu(menu);
	}
}
