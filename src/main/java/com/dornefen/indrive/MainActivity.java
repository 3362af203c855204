/*
 * Main screen of an in-car dashboard that shows GPS speed and trip metrics, music controls and
 * shortcut buttons. Most of the class is shared constants (preference keys, unit, screen, metric
 * and colour ids, selection lists) plus fields for views, dialogs and session state. When it binds
 * to BackgroundService, the connection copies the trip totals that service kept, refreshes the
 * indicators, has the service dump its current track, then unbinds and stops it. An orientation
 * sensor listener writes a compass heading into the main indicator, but only while the vehicle is
 * not reported as moving with a GPS fix.
 */
package com.dornefen.indrive;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.UiModeManager;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.CharArrayBuffer;
import android.graphics.drawable.Drawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.AudioManager;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Vibrator;
import android.view.GestureDetector;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import com.maxmpz.poweramp.player.RemoteTrackTime;
import java.io.File;
import java.io.FilenameFilter;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

public class MainActivity extends Activity implements View.OnClickListener, View.OnLongClickListener,
		View.OnTouchListener, SharedPreferences.OnSharedPreferenceChangeListener {
	/**
	 * Pairs a shortcut Button with its title and an untyped payload; instances are collected in
	 * mShortcutButtons so the buttons can be handled as a list.
	 */
	private class ShortcutButton {
		Button view;
		String title;
		Object data;

		ShortcutButton(Button view, String title, Object data) {
			this.view = view;
			this.title = title;
			this.data = data;
		}
	}

	public static final boolean DEBUG = false;

	public static final String LOG_TAG = "InDrive";
	/**
	 * These mutable statics belong to the class rather than to one activity instance, so every
	 * instance and any other class reads and writes the same values.
	 */
	public static boolean mIsTrial;
	public static int mTrialDaysPassed;
	public static boolean mHasExtraSpace;

	/**
	 * Version name and code are static so other classes can read them without holding this
	 * activity.
	 */
	public static String mVersionName;
	public static int mVersionCode;

	private static final String THUMB_FILENAME = "thumb.id";
	private static final String WWO_KEY = "YOUR_WWO_API_KEY";

	// Preference Constants
	public static final String PREF_INTEGRATE_WITH_PAMP = "integrate_with_poweramp";
	public static final String PREF_RUN_IN_BACKGROUND = "run_in_the_background";
	public static final String PREF_DISABLE_WIFI = "disable_wifi";
	public static final String PREF_DISABLE_ROTATION = "disable_auto_rotation";
	public static final String PREF_MEDIA_VOLUME = "media_volume";
	public static final String PREF_ENABLE_TRACK_LOG = "enable_track_logging";
	public static final String PREF_MUTE_NOTIF_SOUNDS = "mute_notif_sounds";
	public static final String PREF_CHECK_GPS_STATUS = "check_gps_status";
	public static final String PREF_SHOW_ADDRESS = "show_street_address";
	public static final String PREF_EXIT_ON_UNDOCK = "exit_on_undock";
	public static final String PREF_ENABLE_CAR_MODE = "enable_car_mode";
	public static final String PREF_SCREEN_ORIENTATION = "screen_orientation";
	public static final String PREF_SET_BRIGHTNESS = "set_screen_brightness";
	public static final String PREF_KEEP_SCREEN_ON = "keep_screen_on";
	public static final String PREF_SET_MEDIA_VOL = "set_media_volume";
	public static final String PREF_DISPLAY_UNITS = "display_units";
	public static final String PREF_VIBRATE_ON_PRESS = "vibrate_on_press";
	public static final String PREF_TURN_ON_BLUETOOTH = "turn_on_bluetooth";
	public static final String PREF_TURN_ON_SPEAKER = "turn_on_speakerphone";
	public static final String PREF_DAY_BRIGHTNESS = "day_brightness";
	public static final String PREF_NIGHT_BRIGHTNESS = "night_brightness";
	public static final String PREF_FILTER_GPS_SPEED = "filter_gps_speed";
	public static final String PREF_HIDE_ACTION_BAR = "hide_action_bar";
	public static final String PREF_OPEN_IN_FULL_SCREEN = "open_in_full_screen";
	public static final String PREF_MINIMUM_ACCURACY = "minimum_accuracy";
	public static final String PREF_MIN_TIME_BTWN_PTS = "min_time_between_pts";
	public static final String PREF_MIN_DIST_BTWN_PTS = "min_dist_between_pts";

	// Screen Resolution Constants
	public static final int SCREEN_RES_HIGH = 0;
	public static final int SCREEN_RES_MEDIUM = 1;
	public static final int SCREEN_RES_LOW = 2;

	// Brightness Constants
	public static final int DISPLAY_MODE_DAY = 0;
	public static final int DISPLAY_MODE_NIGHT = 1;
	public static final int DISPLAY_MODE_AUTO = 2;
	public static boolean mCompatMode;
	public static int mDisplayMode;
	public static boolean mIsInNightMode;

	// Measurement Unit Constants
	public static final int MPH = 0;
	public static final int KPH = 1;
	public static final int KNOTS = 2;
	public static final String[] UNITS_ARRAY = { "mph", "km/h", "knots" };
	public static int mDisplayUnits;

	// Screen Orientation Constants
	public static final int PORTRAIT = 0;
	public static final int LANDSCAPE = 1;
	public static final int REVERSE_PORTRAIT = 2;
	public static final int REVERSE_LANDSCAPE = 3;

	// Metric Constants
	public static final int ODOMETER = 0;
	public static final int TOTAL_TIME = 1;
	public static final int WEATHER = 2;
	public static final int BATTERY_LEVEL = 1;
	public static final int HEADING = 0;
	public static final int STOPPED_TIME = 3;
	public static final int OVERALL_AVG = 4;
	public static final int DRIVING_AVG = 5;
	public static final int DRIVING_TIME = 2;
	public static final int MAX_SPEED = 6;
	public static final int ELEVATION = 7;
	public static final int TIME_OF_DAY = 8;

	// Other Constants
	public static final int DEF_MIN_ACCURACY = 4;
	private static final int USER_SELECTED = -1;
	private static final int TAG_FILES = 0;
	private static final int TAG_FOLDERS = 1;
	private static final int TAG_FOLDERS_FILES = 2;
	private static final String TAG_EXIT = "exit_to_launcher";
	private static final int SEEK_THROTTLE = 500;
	private static final int TYPE_FOLDERS = 0;
	private static final int TYPE_ALBUMS = 1;

	// Temperature Units
	public static final int FAHRENHEIT = 0;
	public static final int CELSIUS = 1;

	// Screen Constants
	public static final int SCREEN_APPS = 0;
	public static final int SCREEN_GPS = 1;
	public static final int SCREEN_MUSIC = 2;

	// Colors
	public static final int LIGHT_GREY = 0xffcccccc;
	public static final int WHITE = 0xffeeeeee;
	public static final int LIGHT_BLUE = 0xff33b5e5;
	public static final int LIGHT_RED = 0xffff4444;
	public static final int GREY = 0xffaaaaaa;
	public static final int BLUE = 0xff0099cc;
	public static final int RED = 0xffcc0000;
	public static final int BLACK = 0xff222222;

	// Selection Lists
	public static final int[] ACCURACY_VALUES = new int[] { 10, 20, 50, 100, 200, 500, 1000, 2000, 5000 };
	public static final int[] MIN_TIME_VALUES = new int[] { 1, 2, 3, 4, 5, 10, 20, 30, 60, 120, 300, 600, 900, 1800 };
	public static final int[] MIN_DISTANCE_VALUES = new int[] { 1, 2, 3, 4, 5, 10, 100 };
	/**
	 * Six opaque ARGB colours available for the slider, one of which is held in mSliderColor.
	 */
	public static final int[] SLIDER_COLORS = new int[] { 0xffff4444, 0xff0099cc, 0xff669900, 0xffcc0000, 0xffaa66cc,
			0xffff8800 };
	/**
	 * N appears at both ends so that headings just below 360 degrees, which round up to index 8,
	 * still map to north.
	 */
	private static final String[] COMPASS_DIRECTIONS = new String[] { "N", "NE", "E", "SE", "S", "SW", "W", "NW", "N" };

	private static final int PICK_MENU = 0;
	private static final int PICK_APPLICATION = 1;
	private static final int PICK_SHORTCUT = 2;
	/**
	 * One Handler shared by every instance because the field is static.
	 */
	private static final Handler mHandler = new Handler();

	public static float mDisplayDensity;

	public static int mScreenResolution;

	// Preferences
	private Resources mResources;
	private ImageView mAppLogo;
	private ActionBar mActionBar;
	private PackageManager mPackageManager;
	private AudioManager mAudioManager;
	private WifiManager mWifiManager;
	private BluetoothAdapter mBluetoothAdapter;
	private UiModeManager mUiModeManager;
	private Vibrator mVibrator;
	private int mScreenBrtModeOnStart;
	private int mNotifVolOnStart;
	private int mMediaVolOnStart;
	private boolean mFirstStart;
	private boolean mRunInTheBackground;
	private boolean mDisableRotation;
	private boolean mTurnOnBluetooth;
	private boolean mTurnOnSpeaker;
	private boolean mIntegrateWithPamp;
	private boolean mDisableWiFi;
	private boolean mSetVolInitEnabled;
	private boolean mWiFiInitEnabled;
	private boolean mCarModeInitEnabled;
	private int mDayBrightness;
	private boolean mVibrateOnPress;
	private int mNightBrightness;
	private boolean mFilterGPSSpeed;
	private boolean mBluetoothInitEnabled;
	private boolean mSpeakerInitEnabled;
	private boolean mMuteVolInitEnabled;
	private boolean mSetBrtInitEnabled;
	private boolean mEnableTrackLogging;
	private int mStartupCount;
	private Dialog mRateAppDialog;
	private boolean mHasAskedForReview;
	private boolean mHasShownMusicInfo;
	private boolean mHasShownPampInfo;
	private boolean mHasShownAppsInfo;
	private boolean mHideActionBar;
	private boolean mOpenInFullScreen;
	private boolean mKeepScreenOn;
	private boolean mSetBrightness;
	private boolean mSetMediaVolume;
	private int mMediaVolume;
	private boolean mMuteNotifSounds;
	private int mScreenOrientation;
	private boolean mCheckGPSStatus;
	private boolean mNotifiedAboutGPS;
	private boolean mNotifiedAboutNetwork;
	private boolean mHasNetworkAccess;
	private boolean mIsGPSEnabled;
	private boolean mFirstMusicSelection;
	private boolean mShowStreetAddress;
	private boolean mExitOnUndock;
	private int mMinimumAccuracy;
	private int mMinTimeBetweenPts;
	private int mMinDistBetweenPts;
	private int mCurrentScreenId;

	// Measurements
	private Location mLocation;
	private String mSunriseTimeStr, mSunsetTimeStr;
	private long mSessionTotalTime, mSessionDrivingTime;
	private long mStoredTotalTime, mStoredDrivingTime;
	private float mStoredDistance;
	private float mStoredMaxSpeed;
	private String mStoredTempC;
	private String mStoredTempF;
	private Drawable mStoredWeatherIcon;
	private long mFirstFixTime;
	private long mFixTime;
	private long mLastLocationTime;
	private double mAltitude;
	private boolean mHasGPSFix;
	private int mSecondIndicType;
	private int mMainIndicType;
	private int mThirdIndicType;

	// Location/Address
	private LocationManager mLocationManager;
	private LocationListener mLocationListener;
	private Location mLastLocation;
	private SensorManager mSensorManager;

	private boolean mIsVehicleMoving;
	private Location mLastTrackLocation;

	// Music Controls
	private long mLastSeekSentTime;
	private boolean mIsShortcutPressed;

	// Service/Phone State
	private long mStateChangedTime;
	private boolean mIsPhoneRinging;
	private boolean mIsCallReceiverReg;
	private boolean mHasEnoughAccuracy;
	private int mAccuracy;
	private Address mAddress;
	private Location mLastAddress;
	private String mAddressString;

	private int mFifthIndicType;
	private int mSixthIndicType;
	private int mFourthIndicType;
	private int mSliderColor;
	private int mFirstIndicType;
	private int mTempScale;
	private boolean mHasChosenTempScale;
	private boolean mHasShownWeather;
	private boolean mHasShownAutoInfo;

	// Song Info
	private String mLastAlbumTitle;
	private boolean mIsShowingAlbumInfo;

	private int mShortcutPressed;
	private boolean mIsInCarMode;

	private ListView mListView;

	private RelativeLayout mSelectionHeader;
	private RelativeLayout mLowAccyWarning;
	private RelativeLayout mOverlayBar;

	private AlertDialog mClearDataDialog;
	private Dialog mFirstStartDialog;
	private Dialog mAppsInfoDialog;
	private Dialog mAutoInfoDialog;
	private Dialog mMusicInfoDialog;
	private Dialog mPampInfoDialog;

	private GestureDetector mGestureDetector;
	private View.OnTouchListener mGestureListener;
	private Dialog mTempScaleChooser;
	private Dialog mMinorUpdateDialog;
	private boolean mIsTrackingTouch;
	private RelativeLayout mNumOfSatsBody;
	private RelativeLayout mNumOfSatsHeader;
	private RelativeLayout mFifthIndicBody;
	private RelativeLayout mFifthIndicHeader;
	private RelativeLayout mFourthIndicBody;
	private RelativeLayout mFourthIndicHeader;
	private RelativeLayout mSixthIndicBody;
	private RelativeLayout mSixthIndicHeader;
	private TextView mNumberOfSats;
	private RelativeLayout mMainIndicLayout;
	private TextView mMainIndicValue;
	private TextView mMainIndicUnits;
	private ImageView mMainIndicLoader;
	private RelativeLayout mFirstIndicLayout;
	private TextView mFirstIndicTitle;
	private TextView mFirstIndicValue;
	private TextView mFirstIndicUnits;
	private RelativeLayout mSecondIndicLayout;
	private TextView mSecondIndicTitle;
	private TextView mSecondIndicValue;
	private ImageView mMainIndicIcon;
	private RelativeLayout mThirdIndicLayout;
	private RelativeLayout mAccuracyBody;
	private TextView mAccuracyValue;
	private TextView mSecondIndicUnits;
	private RelativeLayout mThirdIndicHeader;
	private TextView mThirdIndicTitle;
	private TextView mThirdIndicValue;
	private RelativeLayout mFirstIndicBody;
	private TextView mThirdIndicUnits;
	private RelativeLayout mThirdIndicBody;
	private RelativeLayout mFifthIndicLayout;
	private TextView mFifthIndicTitle;
	private TextView mFifthIndicValue;
	private RelativeLayout mLongitudeBody;
	private TextView mFifthIndicUnits;
	private TextView mLongitudeValue;
	private RelativeLayout mFourthIndicLayout;
	private TextView mFourthIndicTitle;
	private TextView mFourthIndicValue;
	private TextView mFourthIndicUnits;
	private RelativeLayout mSixthIndicLayout;
	private TextView mSixthIndicTitle;
	private TextView mSixthIndicValue;
	private TextView mCurrentScreen;
	private ImageView mSignalStrength;
	private RelativeLayout mCoordsAccuracy;
	private RelativeLayout mLatitudeBody;
	private TextView mLatitudeValue;
	private TextView mSixthIndicUnits;
	private RelativeLayout mSecondIndicBody;
	private AlertDialog mAlertGPSDialog;
	private AlertDialog mTrialAlertDialog;
	private AlertDialog mAlertNetworkDialog;

	private boolean mHasPowerampInit;

	private int mContextItemId;
	private RelativeLayout mTrackInfo;
	private TextView mTrackElapsed;
	private TextView mTrackDuration;
	private SeekBar mTrackSeekBar;
	private TextView mTrackTitle;
	private ImageView mAlbumArt;
	private RelativeLayout mSelectionScreen;
	private RelativeLayout mMusicScreen;
	private ImageButton mPrevButton;
	private ImageButton mNextButton;
	private ImageButton mPlayButton;
	private RelativeLayout mShortcutsScreen1;
	private Button mShortcutButton1;
	private RelativeLayout mShortcutsScreen2;
	private RelativeLayout mShortcutsScreen3;
	private RelativeLayout mShortcutsScreen4;
	private RelativeLayout mShortcutsScreen5;
	private LinearLayout mScreenSlider;
	private TextView mSpeedValue;
	private TextView mSpeedUnits;
	private ImageView mCurrentPage;
	private TextView mPrevScreen;
	private TextView mNextScreen;
	private ImageView mTopIndicMiddle;
	private ImageView mCtrIndicMiddle;
	private ImageView mCtrIndicDivider;
	private Button mShortcutButton2;
	private ImageView mBtmIndicMiddle;
	private RelativeLayout mSpeedLayout;
	private Button mShortcutButton3;
	private Button mShortcutButton4;
	private Button mShortcutButton5;
	private TextView mHeadAlbumArtist;
	private TextView mHeadAlbumTitle;
	private TextView mHeadAlbumCount;
	private ImageView mHeadAlbumCover;

	private Button mShortcutButton6;
	private Button mShortcutButton7;
	private Button mShortcutButton8;
	private Button mShortcutButton9;
	private Button mShortcutButton10;
	private Button mShortcutButton11;
	private Button mShortcutButton12;
	private Button mShortcutButton13;
	private Button mShortcutButton14;
	private Button mShortcutButton15;
	private ImageButton mShuffleButton;
	private ImageButton mRepeatButton;
	private Button mShortcutButton16;
	private Button mShortcutButton17;
	private Button mShortcutButton18;
	private Button mShortcutButton19;
	private Button mShortcutButton20;
	private TextView mPowerampButton;
	private Button mShortcutButton21;
	private Button mShortcutButton22;
	private Button mShortcutButton23;
	private Button mShortcutButton24;
	private Button mShortcutButton25;
	private Button mShortcutButton26;
	private Button mShortcutButton27;
	private Button mShortcutButton28;

	private Button mShortcutButton29;
	private Button mShortcutButton30;
	/**
	 * Filled with ShortcutButton entries; it starts empty and is created with the instance, so it
	 * is never null.
	 */
	private List<ShortcutButton> mShortcutButtons = new ArrayList<ShortcutButton>();

	private Geocoder mGeocoder;
	private RemoteTrackTime mRemoteTrackTime;
	private Dialog mMusicSelectionDialog;

	private Intent mStatusIntent;
	/**
	 * A reusable builder for track text, created once per activity.
	 */
	private StringBuilder mTrackBuffer = new StringBuilder();
	/**
	 * Starts true, so until something sets it false the music screen treats playback as paused.
	 */
	private boolean mIsPlaybackPaused = true;

	/**
	 * A reusable character buffer with an initial capacity of 16 chars; the field is final, so the
	 * same buffer is refilled rather than replaced.
	 */
	private final CharArrayBuffer mDurationBuffer = new CharArrayBuffer(16);

	/**
	 * Separate from mDurationBuffer so the elapsed time and the duration can be formatted without
	 * overwriting each other.
	 */
	private final CharArrayBuffer mElapsedBuffer = new CharArrayBuffer(16);
	private Intent mTrackIntent;
	private MyGPSStatusListener mGPSStatusListener;
	private Bundle mCurrentTrack;
	private RelativeLayout mAddressView;
	private TextView mAddressLine0;
	private TextView mAddressLine1;
	private Intent mPlayingModeIntent;
	private TextView mArtistName;
	private ImageButton mSelectionButton;
	private ImageView mTopIndicDivider;
	private Intent mAlbumArtIntent;
	private RelativeLayout mCoordsLayout;
	private FilenameFilter mLogExtensionFilter;

	private String[] mLogFilesList;

	private File mTrackLogFile;

	private SimpleDateFormat mTrackDateFmt;
	private SimpleDateFormat mTrackTimeFmt;

	private DecimalFormat mCoordFormat;
	private boolean mIsPowerampInst;

	// Takes over the trip data kept by the background service, then stops the service
	private ServiceConnection mBackgroundConn = new ServiceConnection() {
		// Steps run in a fixed order: the notification is cancelled, the four totals are copied,
		// the views are redrawn with them, and only after that does the service dump its track and
		// get stopped.
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			((BackgroundService.LocalBinder) service).cancelNotification();
			// Each total is read from the binder before the service is stopped, because nothing
			// can be read once it is gone; the service's moving time becomes mStoredDrivingTime.
			mStoredDistance = ((BackgroundService.LocalBinder) service).getStoredDistance();
			mStoredMaxSpeed = ((BackgroundService.LocalBinder) service).getStoredMaxSpeed();
			mStoredDrivingTime = ((BackgroundService.LocalBinder) service).getStoredMovingTime();
			mStoredTotalTime = ((BackgroundService.LocalBinder) service).getStoredTotalTime();
			// Redraws the indicators straight away so the copied totals appear without waiting for
			// the next location update.
			updateIndicatorViews();
			((BackgroundService.LocalBinder) service).dumpCurrentTrack();
			// Android throws IllegalArgumentException from unbindService when the connection is
			// not registered; catching it lets stopService still run.
			try {
				unbindService(mBackgroundConn);
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			}
			// A service that is both started and bound is only destroyed once it is stopped and
			// all bindings are gone, so unbinding first lets this call end it.
			stopService(new Intent(MainActivity.this, BackgroundService.class));
		}

		@Override
		public void onServiceDisconnected(ComponentName name) { /* Nothing to do */
		}
	};

	// Handle orientation sensor inputs
	private SensorEventListener mOrientationListener = new SensorEventListener() {
		@Override
		public void onSensorChanged(SensorEvent event) {
			// values[0] is the azimuth in degrees reported by the orientation sensor.
			float azimuth = event.values[0];
			// Above 1.34 m/s with a GPS fix the main indicator is left alone, so the sensor does
			// not overwrite it while the vehicle is moving; with no location or no fix the compass
			// heading is always shown.
			if (mLastLocation != null && mHasGPSFix && mLastLocation.getSpeed() > 1.34f)
				return;
			// Only a single wrap is applied: -30 becomes 330 and 370 becomes 10, but values more
			// than one full turn outside 0 to 360 stay out of range.
			if (azimuth < 0) {
				azimuth = 360 + azimuth;
			} else if (azimuth > 360) {
				azimuth = azimuth - 360;
			}
			// Each compass sector is 45 degrees wide, and adding 22.5 centres the sectors on their
			// directions. For example, 100 gives 122.5 / 45 = 2.72, which the cast truncates to 2
			// ("E"), and 350 gives 372.5 / 45 = 8.27, which truncates to 8 ("N").
			int ei = (int) ((azimuth + 22.5) / 45);
			// Keeps the index inside the nine-entry COMPASS_DIRECTIONS array; an index outside 0
			// to 8 skips the update and leaves the last shown text in place.
			if (ei >= 0 && ei <= 8) {
				// The main indicator shows the whole degrees followed by a degree sign, and its
				// units line shows the compass direction.
				mMainIndicValue.setText(String.valueOf((int) azimuth) + "\u00B0");
				mMainIndicUnits.setText(COMPASS_DIRECTIONS[(int) ((azimuth + 22.5) / 45)]);
			}
		}

		@Override
		public void onAccuracyChanged(Sensor sensor, int accuracy) { /* Nothing to do */
		}
	};

}
