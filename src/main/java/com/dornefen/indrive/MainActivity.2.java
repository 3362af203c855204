/*
 * Runs a full-screen dashboard that shows the playing track, the current street address and a
 * battery indicator, and reacts to dock and phone-call events. Each broadcast receiver either
 * writes straight into its views or stores the latest intent in a field and then calls a matching
 * update method, which reads that field. Address results reach the screen through the Runnables,
 * which are posted to the shared mHandler. mBlinkRunnable re-posts itself on mHandler, so it keeps
 * blinking until it is removed from the handler.
 */
package com.dornefen.indrive;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.location.Address;
import android.media.AudioManager;
import android.os.BatteryManager;
import android.os.Handler;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.TextView;

public class MainActivity extends Activity implements View.OnClickListener, View.OnLongClickListener,
        View.OnTouchListener, SharedPreferences.OnSharedPreferenceChangeListener {

	/** Colors */
	public static final int WHITE = Color.rgb(0xee, 0xee, 0xee);
	public static final int LIGHT_BLUE = Color.rgb(0x33, 0xb5, 0xe5);
	public static final int LIGHT_RED = Color.rgb(0xff, 0x44, 0x44);

	/**
	 * Because this Handler is static, one instance serves every MainActivity. Runnables posted to
	 * it stay queued until they are removed, even across activity instances.
	 */
	private static final Handler mHandler = new Handler();

	/** Main */
	private AudioManager mAudioManager;
	private TextView mTrackTitle;
	private TextView mArtistName;
	private TextView mTrackElapsed;
	private TextView mAddressLine0;
	private TextView mAddressLine1;
	private TextView mMainIndicUnits;
	private TextView mMainIndicValue;

	/**
	 * Records whether the speakerphone was already on, so the IDLE branch of mPhoneStateReceiver
	 * leaves it on after a call.
	 */
	private boolean mSpeakerInitEnabled;
	private boolean mIsPhoneRinging;
	private boolean mIsInCarMode;

	// Preferences
	private boolean mExitOnUndock;
	private boolean mTurnOnSpeaker;
	/**
	 * Public and static so other code can switch the theme. mBlinkRunnable reads it on every tick
	 * to choose the blink color.
	 */
	public static boolean mIsInNightMode = false;

	/** Cached intents. */
	private Intent mTrackIntent;
	private Intent mAlbumArtIntent;
	private Intent mStatusIntent;
	private Intent mPlayingModeIntent;

	/** Last album title, to avoid loading the same album art again. */
	private String mLastAlbumTitle;

	/** Address to display. */
	private Address mAddress;

	/** Address lines joined into one string. */
	private String mAddressString;

	/** Displays the address on the screen if it is available. */
	private final Runnable mAddressFound = new Runnable() {
		public void run() {
			if (mAddress != null) {
				final String addressLine0 = mAddress.getAddressLine(0);
				final String addressLine1 = mAddress.getAddressLine(1);
				final String addressLine2 = mAddress.getAddressLine(2);

				mAddressString = addressLine0 == null ? "" : addressLine0;

				String addrString1 = "";
				if (addressLine1 != null) {
					addrString1 = addressLine1;
					mAddressString = mAddressString + ", " + addressLine1;

					if (addressLine2 != null) {
						addrString1 += ", " + addressLine2;
						mAddressString = mAddressString + ", " + addressLine2;
					}
				}

				mAddressLine0.setText(addressLine0 == null ? "" : addressLine0);
				mAddressLine1.setText(addrString1);
			}
		}
	};

	/**
	 * Shows that the GPS is disabled.
	 */
	private final Runnable mGPSIsDisabled = new Runnable() {
		public void run() {
			mAddressLine0.setText(R.string.gps_is_disabled);
			mAddressLine1.setText(R.string.tap_to_open_services);
		}
	};

	/** Show network problem message. */
	private final Runnable mNetworkProblem = new Runnable() {
		public void run() {
			mAddressLine0.setText(R.string.network_problem);
			mAddressLine1.setText(R.string.unable_to_get_address);
		}
	};

	/**
	 * Shows that the address could not be determined.
	 */
	private final Runnable mUnableToGetAddress = new Runnable() {
		public void run() {
			mAddressLine0.setText(R.string.unable_to_get_address);
			mAddressLine1.setText(R.string.where_are_you);
		}
	};

	private BroadcastReceiver mTrackReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// The intent is stored before processing because processTrackIntent reads the cached
			// field, not the parameter. The same pattern holds for the other three receivers
			// below.
			mTrackIntent = intent;
			processTrackIntent();
		}
	};

	private BroadcastReceiver mAlbumArtReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			mAlbumArtIntent = intent;
			updateAlbumArt();
		}
	};

	private BroadcastReceiver mStatusReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			mStatusIntent = intent;
			updateStatusUI();
		}
	};

	private BroadcastReceiver mPlayingModeReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			mPlayingModeIntent = intent;
			updatePlayingModeUI();
		}
	};

	private final Runnable mBlinkRunnable = new Runnable() {
		public void run() {
			// Toggles between light grey and an accent color: the accent is grey #999999 in night
			// mode and LIGHT_BLUE otherwise. With a 500 ms repost, a full on-off cycle takes one
			// second.
			if (mTrackElapsed.getCurrentTextColor() == Color.LTGRAY) {
				if (mIsInNightMode) {
					mTrackElapsed.setTextColor(Color.parseColor("#999999"));
				} else {
					mTrackElapsed.setTextColor(LIGHT_BLUE);
				}
			} else {
				mTrackElapsed.setTextColor(Color.LTGRAY);
			}
			mHandler.postDelayed(mBlinkRunnable, 500);
		}
	};

	/**
	 * Runnable that hides the overlay.
	 */
	private final Runnable mOverlayRunnable = new Runnable() {
		public void run() {
			hideOverlay();
		}
	};

	/** Music Data Receiver. */
	private BroadcastReceiver mMusicCommandReceiver = new BroadcastReceiver() {
		// A counter kept by this receiver instance. It decides which broadcasts are handled and is
		// never reset from outside.
		int i = 0;

		@Override
		public void onReceive(Context context, Intent intent) {

			i++;
			// Only every other broadcast is handled.
			if (i == 1) {
				String artist = intent.getStringExtra("artist");
				String album = intent.getStringExtra("album");
				String track = intent.getStringExtra("track");

				mTrackTitle.setText(track == null ? getString(R.string.poweramp_is_not_inst) : track);
				mArtistName.setText(artist == null ? getString(R.string.tap_to_find_on_play) : artist);

				// Album art is fetched only when the album name changes. mLastAlbumTitle is set
				// right after the task starts, so repeated broadcasts for the same album start no
				// new task.
				if (album != null && !album.equals(mLastAlbumTitle)) {
					final String query = (artist + " " + album).replace(" ", "%20");
					new GetAlbumArtTask().execute(query);

					mLastAlbumTitle = album;
				}
			} else {
				i = 0;
			}
		}
	};

	/** InCarMode dock state broadcast receiver. */
	private BroadcastReceiver mCarDockStateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getExtras().containsKey(Intent.EXTRA_DOCK_STATE)) {
				// If the extra is present, the activity finishes only when three conditions all
				// hold: the device is undocked, it is in car mode, and the exit-on-undock
				// preference is set.
				int dockState = intent.getExtras().getInt(Intent.EXTRA_DOCK_STATE, Intent.EXTRA_DOCK_STATE_DESK);
				if (dockState == Intent.EXTRA_DOCK_STATE_UNDOCKED && mIsInCarMode && mExitOnUndock) finish();
			}
		}

	};

	/**
	 * Battery broadcast receiver. Shows the battery level and the charging source.
	 */
	private BroadcastReceiver mPowerConnReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			final int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
			final int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
			// For example, level 45 and scale 100 give 0.45, shown as "45%". The int cast
			// truncates, so 0.999 shows as "99%".
			final float batteryLevel = (float) level / scale;

			mMainIndicValue.setText(((int) (batteryLevel * 100)) + "%");

			final int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
			// A full battery counts as charging, so a plugged-in full battery shows the plug type
			// in white rather than "NC".
			final boolean isCharging = status == BatteryManager.BATTERY_STATUS_CHARGING || status == BatteryManager.BATTERY_STATUS_FULL;

			final int chargePlug = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
			if (isCharging) {
				// A plug value that matches none of these cases leaves the previous text in place,
				// but the text color still changes to white.
				switch (chargePlug) {
					case BatteryManager.BATTERY_PLUGGED_AC:
						mMainIndicUnits.setText("AC");
						break;
					case BatteryManager.BATTERY_PLUGGED_USB:
						mMainIndicUnits.setText("USB");
						break;
					case BatteryManager.BATTERY_PLUGGED_WIRELESS:
						mMainIndicUnits.setText("WI");
						break;
				}

				mMainIndicUnits.setTextColor(WHITE);
			} else {
				mMainIndicUnits.setText("NC");
				mMainIndicUnits.setTextColor(LIGHT_RED);
			}
		}
	};

	private BroadcastReceiver mPhoneStateReceiver = new BroadcastReceiver() {

		/**
		 * Phone state changed. Turns the speakerphone on when a call goes off hook and turns it
		 * back off when the phone is idle again, unless it was enabled initially.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			final String phoneState = intent.getStringExtra(TelephonyManager.EXTRA_STATE);

			if (phoneState.equals(TelephonyManager.EXTRA_STATE_RINGING)) {
				mIsPhoneRinging = true;
			} else if (phoneState.equals(TelephonyManager.EXTRA_STATE_OFFHOOK)) {
				if (mTurnOnSpeaker) mAudioManager.setSpeakerphoneOn(true);
			} else if (phoneState.equals(TelephonyManager.EXTRA_STATE_IDLE)) {
				mIsPhoneRinging = false;
				// The speaker is switched off only when this receiver could have turned it on,
				// meaning the preference is set and the speaker was not on to begin with.
				if (mTurnOnSpeaker) {
					if (!mSpeakerInitEnabled) {
						mAudioManager.setSpeakerphoneOn(false);
					}
				}
			}
		}
	};
}
