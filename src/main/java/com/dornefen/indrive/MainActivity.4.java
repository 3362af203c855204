/*
 * Builds and refreshes a driving dashboard screen that shows speed, street address, GPS
 * indicators, music controls and user-defined shortcut buttons, driven almost entirely by values
 * in the default SharedPreferences. onResume is the hub: it starts GPS updates, shows one-time
 * dialogs, chooses between player integration through the com.maxmpz.audioplayer package and
 * generic metadata broadcasts, restores shortcuts, applies car-mode services once per launch, sets
 * window flags and orientation, registers receivers, resets the indicators and binds to a
 * BackgroundService that is already running. The public static fields let other classes read the
 * mode, units and layout state without a reference to the activity. The views, mLocationManager,
 * mUiModeManager, mAudioManager, mResources and the listeners and receivers must already be
 * assigned before onResume runs, because it uses them without null checks.
 */
package com.dornefen.indrive;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.UiModeManager;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.format.Time;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.maxmpz.poweramp.player.RemoteTrackTime;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class MainActivity extends Activity implements View.OnClickListener, View.OnLongClickListener, View.OnTouchListener, SharedPreferences.OnSharedPreferenceChangeListener
{
	/**
	 * Text colour for shortcut buttons that hold a real target; empty and exit_to_launcher slots
	 * use Color.LTGRAY instead.
	 */
	public static final int WHITE = Color.rgb(238, 238, 238);
	/**
	 * Indexed by mSliderColor in day mode, so a stored sliderColor outside 0..5 would throw
	 * ArrayIndexOutOfBoundsException in onResume.
	 */
	public static final int SLIDER_COLORS[] = {Color.rgb(255, 68, 68), Color.rgb(0, 153, 204), Color.rgb(102, 153, 0), Color.rgb(204, 0, 0), Color.rgb(170, 102, 204), Color.rgb(255, 136, 0)};
	
	// Compatibility mode
	public static boolean mCompatMode;

	// Version code
	public static int mVersionCode;
	
	// UI state
	public static boolean mIsInNightMode;
	
	// Display mode
	public static int mDisplayMode;
	
	// Main labels 
	private TextView mSpeedValue, mSpeedUnits, mAddressLine0, mAddressLine1;
	
	// Actionbar
	private ActionBar mActionBar;
	
	// Display units
	public static int mDisplayUnits;
	
	// Car mode settings
	private boolean mDisableRotation;
	private boolean mOpenInFullScreen;
	private boolean mHideActionBar;
	private boolean mTurnOnBluetooth;
	private boolean mDisableWiFi;
	private boolean mSetMediaVolume;
	/**
	 * Defaults to the music stream volume read just before it in onResume, so a user who never
	 * picked a value causes no volume change.
	 */
	private int mMediaVolume;
	private boolean mSetBrightness;
	private int mDayBrightness;
	private int mNightBrightness;
	private boolean mKeepScreenOn;
	/**
	 * Parsed from the string preference screen_orientation; 0 portrait, 1 landscape, 2 reverse
	 * portrait, 3 reverse landscape, applied only when mDisableRotation is set.
	 */
	private int mScreenOrientation;
	private boolean mTurnOnSpeaker;
	private boolean mMuteNotifSounds;
	private boolean mVibrateOnPress;
	private boolean mShowStreetAddress;
	/**
	 * Read from a string preference with default "4", so a non-numeric stored value makes
	 * Integer.parseInt throw.
	 */
	private int mMinimumAccuracy;
	private boolean mFilterGPSSpeed;
	private boolean mRunInTheBackground;
	private boolean mEnableTrackLogging;
	private int mMinTimeBetweenPts;
	private int mMinDistBetweenPts;
	/**
	 * Index into SLIDER_COLORS, defaulting to 1.
	 */
	private int mSliderColor;
	private boolean mHasChosenTempScale;
	private int mTempScale;

	// Indicator fields
	private TextView mAccuracyValue, mNumberOfSats, mLatitudeValue, mLongitudeValue;
	
	// Playback buttons
	private ImageButton mSelectionButton, mPrevButton, mNextButton, mPlayButton;
	private SeekBar mTrackSeekBar;
	private RemoteTrackTime mRemoteTrackTime;
	
	// Indicator views
	private LinearLayout mScreenSlider;
	/**
	 * Position i in this list is tied to the preference keys shortcutTitle + i and shortcutData +
	 * i and to the private icon file i + ".png".
	 */
	private List<ShortcutButton> mShortcutButtons = new ArrayList<ShortcutButton>();

	// Editable indicators
	private int mMainIndicType;
	/**
	 * Default to 0, 1, 2 in slot order here and 3, 4, 5 on the next line when nothing is stored.
	 */
	private int mFirstIndicType, mSecondIndicType, mThirdIndicType;
	private int mFourthIndicType, mFifthIndicType, mSixthIndicType;
	
	// Metadata views
	private TextView mTrackTitle, mArtistName;
	private ImageView mAlbumArt, mSignalStrength;
	
	// First start and info flags
	private boolean mHasAskedForReview, mHasShownAppsInfo, mHasShownMusicInfo, mHasShownPampInfo, mFirstMusicSelection, mHasShownAutoInfo;
	/**
	 * Set true only when the stored currentVersion is 0; it stops onResume from overwriting the
	 * default shortcuts with empty stored ones.
	 */
	private boolean mFirstStart;
	private boolean mHasShownWeather;
	
	// Dialogs
	private AlertDialog mAlertGPSDialog;
	private AlertDialog mAlertNetworkDialog;
	private AlertDialog mTrialAlertDialog;
	private Dialog mFirstStartDialog;
	private Dialog mMinorUpdateDialog;
	
	// Extra space
	public static boolean mHasExtraSpace;
	
	// Misc fields
	private long mFirstFixTime;
	/**
	 * When mExitOnUndock is set, onResume registers mCarDockStateReceiver for dock events.
	 */
	private boolean mExitOnUndock, mCarModeInitEnabled;
	/**
	 * mHasNetworkAccess is true whenever any active network info exists, even before that network
	 * is connected.
	 */
	private boolean mHasNetworkAccess, mCheckGPSStatus, mIsGPSEnabled, mNotifiedAboutGPS, mNotifiedAboutNetwork;
	private String mSunriseTimeStr, mSunsetTimeStr;
	/**
	 * Trip totals are reloaded from preferences on every resume, defaulting to 0.
	 */
	private float mStoredDistance, mStoredMaxSpeed;
	private long mStoredDrivingTime, mStoredTotalTime;
	
	// Misc objects
	private AudioManager mAudioManager;
	private BluetoothAdapter mBluetoothAdapter;
	private WifiManager mWifiManager;
	private UiModeManager mUiModeManager;
	private Resources mResources;
	/**
	 * Restored from JSON under lastLocation and lastTrackLocation; mLastLocation also seeds the
	 * sunrise and sunset times.
	 */
	private Location mLastLocation, mLastTrackLocation;
	
    // Handler
    private static final Handler mHandler = new Handler();
	
	// For state management
	private boolean mIsPhoneRinging;
	/**
	 * Cleared on each resume so a press recorded before pausing does not carry over.
	 */
	private boolean mIsShortcutPressed = false;
	
	// Car mode state
	private boolean mIsInCarMode;

	// For location tracking
	private LocationListener mLocationListener;
	private LocationManager mLocationManager;
	private MyGPSStatusListener mGPSStatusListener;
	/**
	 * mHasGPSFix and mLastLocationTime are reset to false and 0 on every resume, so indicators
	 * wait for a fresh fix.
	 */
	private boolean mHasGPSFix;
	private long mLastLocationTime;
	
	// Poweramp integration and call receiver state
	private boolean mHasPowerampInit, mIsPowerampInst, mIsCallReceiverReg, mIntegrateWithPamp;
	
	// Shows that GPS is disabled in the address lines
	private final Runnable mGPSIsDisabled = new Runnable()
	{
		// Posted through mHandler whenever the GPS provider is off, replacing the address lines
		// with a prompt to open location settings.
		@Override
		public void run()
		{
			mAddressLine0.setText(R.string.gps_is_disabled);
			mAddressLine1.setText(R.string.tap_to_open_services);
		}
	};
	
	// Creates folder thumbnails off the UI thread
	private class FoldersThumbsTask extends AsyncTask<Void, Void, Void>
	{
		/**
		 * Runs createFoldersThumbs on a worker thread; onResume starts it only once, guarded by
		 * the hasCreatedThumbs preference.
		 */
		@Override
		protected Void doInBackground(Void... params)
		{
			createFoldersThumbs();
			return null;
		}
	}
	
	//--------------------------------------------------------------------------------------------//
	//----------------------------------------Event Handlers--------------------------------------//
	//--------------------------------------------------------------------------------------------//
	
	// Restores settings and state when the activity resumes
	@SuppressLint({ "NewApi", "DefaultLocale" })
	@Override
	public void onResume() 
	{
		// Must come first; Activity requires the superclass call before this method touches its
		// own state.
		super.onResume();
		
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
		// One editor is shared across the method; every commit writes all puts made on it so far.
		SharedPreferences.Editor editor = settings.edit();
		
		// Show trial alert dialog if we have never shown it
		boolean hasShownTrialDialog = settings.getBoolean("hasShownTrialDialog", false);
		// The hasShownTrialDialog flag is committed right after showing, so the dialog appears at
		// most once even if the activity is destroyed before it is closed.
		if(mTrialAlertDialog != null && !hasShownTrialDialog)
		{
			mTrialAlertDialog.show();
			editor.putBoolean("hasShownTrialDialog", true);
			editor.commit();
		}

		// Request GPS
		mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 0, mLocationListener);
		// Updates are requested every 1000 ms with no minimum distance; both registrations are
		// repeated on each resume.
		mLocationManager.addGpsStatusListener(mGPSStatusListener);

		// Check if we have Internet access
		ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE); 
		NetworkInfo ni = cm.getActiveNetworkInfo();
		// A null active network means no connectivity at all.
		mHasNetworkAccess = ni != null;
		
		// Stored display state
		mDisplayMode = settings.getInt("displayMode", 0);
		mIsInNightMode = settings.getBoolean("isInNightMode", false);
		mMainIndicType = settings.getInt("mainIndicType", 0);
		// Applied early because the indicator reset further down checks mMainIndicType == 2 for
		// the weather view.
		handleMainIndicSelection(mMainIndicType);
		
		// Start listening for preference changes
		settings.registerOnSharedPreferenceChangeListener(this);
		
		// Check GPS state
		mIsGPSEnabled = mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
		// When check_gps_status is set, a disabled GPS opens location settings directly instead of
		// showing the dialog.
		mCheckGPSStatus = settings.getBoolean("check_gps_status", false);
		mNotifiedAboutGPS = settings.getBoolean("notifiedAboutGPS", false);
		if(!mIsGPSEnabled) 
		{
			// Posting defers the address-line change to after onResume returns, after the views
			// have been laid out.
			mHandler.post(mGPSIsDisabled);
			if(mCheckGPSStatus)
			{
				startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
			} else if(!mNotifiedAboutGPS) {
				// Shown only while notifiedAboutGPS is false; Cancel leaves GPS off and explains
				// by toast that other features still work.
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle(R.string.gps_is_disabled).setMessage(R.string.please_turn_on_gps)
				.setCancelable(false).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(final DialogInterface dialog, final int id) {
						startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
					}
				}).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
					public void onClick(final DialogInterface dialog, final int id) {
						dialog.cancel();
						Toast.makeText(getApplicationContext(), R.string.gps_disabled_other_feat, 
								Toast.LENGTH_LONG).show();
					}
				});
				mAlertGPSDialog = builder.create();
				mAlertGPSDialog.show();
				// Only the in-memory flag is set here; the stored notifiedAboutGPS value is what
				// decides this check on the next resume.
				mNotifiedAboutGPS = true;
			}
		}		
		
		// Check if network is available
		mNotifiedAboutNetwork = settings.getBoolean("notifiedAboutNetwork", false);
		// Same once-only pattern as the GPS warning, keyed on notifiedAboutNetwork.
		if(!mHasNetworkAccess && !mNotifiedAboutNetwork)
		{
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.connection_warning).setMessage(R.string.no_internet_connection)
			.setCancelable(false).setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {
				public void onClick(final DialogInterface dialog, final int id) {
					dialog.cancel();
				}
			}).setPositiveButton(R.string.settings, new DialogInterface.OnClickListener() {
				public void onClick(final DialogInterface dialog, final int id) {
					startActivity(new Intent(Settings.ACTION_SETTINGS));
				}
			});
			mAlertNetworkDialog = builder.create();
			mAlertNetworkDialog.show();
			mNotifiedAboutNetwork = true;
		}
		
		// Car mode
		if(mUiModeManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_CAR)
		{
			// This method only ever sets car mode to true; the UI mode manager reporting
			// UI_MODE_TYPE_CAR is the sole trigger.
			mIsInCarMode = true;
		}
		
		// Set up music integration
		mIntegrateWithPamp = settings.getBoolean("integrate_with_poweramp", true);
		// Integration is on by default, and the player counts as installed only if its
		// PlayerUIActivity resolves.
		mIsPowerampInst = checkAppInstalled("com.maxmpz.audioplayer", "com.maxmpz.audioplayer.PlayerUIActivity");
		if(mIntegrateWithPamp)
		{
			// Check if user has installed and init Poweramp
			if(mIsPowerampInst)
			{
				String path = getApplicationInfo().dataDir;
				// Derives the player's data folder from this app's own: for dataDir
				// /data/data/com.dornefen.indrive the cut leaves /data/data/, then the next line
				// appends com.maxmpz.audioplayer/databases/folders.db.
				path = path.substring(0, path.indexOf("com.dornefen.indrive"));
				path += "com.maxmpz.audioplayer/databases/folders.db";

				// The player's folders.db existing is taken as the sign that it has been set up;
				// without it the controls are disabled and a setup prompt shown.
				if(new File(path).exists())
				{
					registerAndLoadStatus();
					// Both this activity and mRemoteTrackTime load the player's current status so
					// title, art and seek position start in sync.
					mRemoteTrackTime.registerAndLoadStatus();
					
					// Create folder thumbnails
					boolean hasCreatedThumbs = settings.getBoolean("hasCreatedThumbs", false);
					// Thumbnails are built only once per install; the flag is committed as soon as
					// the task is started, not when it finishes.
					if(!hasCreatedThumbs)
					{
						new FoldersThumbsTask().execute();
						editor.putBoolean("hasCreatedThumbs", true);
						editor.commit();
					}
					
					mSelectionButton.setVisibility(View.VISIBLE);
					mPlayButton.setEnabled(true);
					mNextButton.setEnabled(true);
					mPrevButton.setEnabled(true);
					mTrackSeekBar.setEnabled(true);
					// mHasPowerampInit records which of the two states below was chosen, for use
					// by other handlers.
					mHasPowerampInit = true;
				} else {
					// Player installed but never started: controls disabled and the folder picker
					// hidden.
					mTrackTitle.setText(R.string.poweramp_is_not_init);
					mArtistName.setText(R.string.start_to_finish_setup);
					mAlbumArt.setImageResource(R.drawable.no_album_art);
					mSelectionButton.setVisibility(View.GONE);
					mPlayButton.setEnabled(false);
					mNextButton.setEnabled(false);
					mPrevButton.setEnabled(false);
					mTrackSeekBar.setEnabled(false);
					mHasPowerampInit = false;
				}
			} else {
				// Player not installed: the text invites the user to find it in the store;
				// mHasPowerampInit is left unchanged in this branch.
				mTrackTitle.setText(R.string.poweramp_is_not_inst);
				mArtistName.setText(R.string.tap_to_find_on_play);
				mAlbumArt.setImageResource(R.drawable.no_album_art);
				mSelectionButton.setVisibility(View.GONE);
				mPlayButton.setEnabled(false);
				mNextButton.setEnabled(false);
				mPrevButton.setEnabled(false);
				mTrackSeekBar.setEnabled(false);
			}
		} else {
	        // Without integration, track info comes from the metachanged broadcasts of common
	        // players, received by mMusicCommandReceiver.
	        IntentFilter filter = new IntentFilter();
	        // Metadata change broadcasts of common music players
	        filter.addAction("com.android.music.metachanged");
	        filter.addAction("com.htc.music.metachanged");
	        filter.addAction("fm.last.android.metachanged");
	        filter.addAction("com.sec.android.app.music.metachanged");
	        filter.addAction("com.nullsoft.winamp.metachanged");
	        filter.addAction("com.amazon.mp3.metachanged");
	        filter.addAction("com.miui.player.metachanged");
	        filter.addAction("com.real.IMP.metachanged");
	        filter.addAction("com.sonyericsson.music.metachanged");
	        filter.addAction("com.rdio.android.metachanged");
	        filter.addAction("com.samsung.sec.android.MusicPlayer.metachanged");
	        filter.addAction("com.andrew.apollo.metachanged");
	        registerReceiver(mMusicCommandReceiver, filter);
	        mTrackTitle.setText(R.string.artist_name);
	        mArtistName.setText(R.string.track_title);
			mAlbumArt.setImageResource(R.drawable.no_album_art);
	        mSelectionButton.setVisibility(View.GONE);
	        mPlayButton.setEnabled(true);
	        mNextButton.setEnabled(true);
	        mPrevButton.setEnabled(true);
	        // The seek bar stays disabled here because these broadcasts carry no playback
	        // position.
	        mTrackSeekBar.setEnabled(false);
	        mTrackSeekBar.setProgress(0);
		}

		// Show welcome dialog on first start, or update dialog after an upgrade
		int currentVersion = settings.getInt("currentVersion", 0);
		// A stored version of 0 means first start; a lower non-zero version means an upgrade and
		// shows the update dialog instead.
		if(currentVersion == 0)
		{
			mFirstStart = true;
	        AlertDialog.Builder builder = new AlertDialog.Builder(this);
	        builder.setTitle(R.string.welcome_to_the_app).setMessage(R.string.please_exercise_caution)
	        .setCancelable(false).setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {
	        	public void onClick(final DialogInterface dialog, final int id) {
	        		dialog.cancel();
	        	}
	        });
	        mFirstStartDialog = builder.create();
	        mFirstStartDialog.show();

	        // For navigation
	        if(checkAppInstalled("com.google.android.apps.maps", "com.google.android.maps.driveabout.app.DestinationActivity"))
		    {
		        Intent navigation = new Intent();
		        navigation.setClassName("com.google.android.apps.maps", "com.google.android.maps.driveabout.app.DestinationActivity"); 
		        setShortcutButton(0, getString(R.string.navigation), null, navigation);
		    }
	        
	        // For calls
	        if(checkAppInstalled("com.android.contacts", "com.android.contacts.activities.DialtactsActivity"))
		    {
		        Intent dialPadShortcut = new Intent();
		        dialPadShortcut.setClassName("com.android.contacts", "com.android.contacts.activities.DialtactsActivity");
	        	setShortcutButton(1, getString(R.string.phone), null, dialPadShortcut);
	        } else if(checkAppInstalled("com.android.htcdialer", "com.android.htcdialer.Dialer")) {
		        Intent dialPadShortcut = new Intent();
		        dialPadShortcut.setClassName("com.android.htcdialer", "com.android.htcdialer.Dialer");
	        	setShortcutButton(1, getString(R.string.phone), null, dialPadShortcut);
	        }
	        
	        // For car mode exit
	        if(mIsInCarMode)
	        {
		        Drawable carModeDrawable = mResources.getDrawable(R.drawable.ic_exit_car_mode);
		        // exit_to_launcher is a plain string marker rather than an Intent; later restores
		        // give it the grey default style.
		        setShortcutButton(5, getString(R.string.exit_car_mode), carModeDrawable, "exit_to_launcher");
	        }
		} else if(currentVersion < mVersionCode) {
			// Neutral simply dismisses; the positive button opens the store page for the unlocker
			// package and closes this activity.
			mMinorUpdateDialog = new AlertDialog.Builder(this).setTitle(R.string.update_specific_title)
			.setMessage(R.string.update_specific_msg)
			.setNeutralButton(R.string.proceed, new DialogInterface.OnClickListener() {
				public void onClick(final DialogInterface dialog, final int whichButton) {
					dialog.dismiss();
				}
			}).setPositiveButton(R.string.buy_now, new DialogInterface.OnClickListener() {
				public void onClick(final DialogInterface dialog, final int whichButton) {
					Intent storeIntent = new Intent(Intent.ACTION_VIEW,
							Uri.parse("market://details?id=com.dornefen.indrive.unlocker"));
					storeIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(storeIntent);
					finish();
				}
			}).create();
			mMinorUpdateDialog.show();
		}

		// Load last location
		try {
			// The Location deserializer and serializer let Gson rebuild android.location.Location
			// from stored JSON.
			GsonBuilder builder = new GsonBuilder();
			builder.registerTypeAdapter(Location.class, new LocationDeserializer());
		    builder.registerTypeAdapter(Location.class, new LocationSerializer());
			Gson gson = builder.create();
		    String json = settings.getString("lastLocation", "");
		    mLastLocation = gson.fromJson(json, Location.class);
		    
		    // A second Gson from the same builder carries the same adapters; any exception in
		    // either parse is printed and leaves the fields at their previous values.
		    gson = builder.create();
		    json = settings.getString("lastTrackLocation", "");
		    mLastTrackLocation = gson.fromJson(json, Location.class);
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Compute sunrise and sunset times
		if(mLastLocation != null)
		{
	        // Sunrise and sunset use the last saved location, the device time zone and the current
	        // date; without a location both strings are null.
	        String timeZone = Time.getCurrentTimezone();
	        SunCalculator sunCalculator = new SunCalculator(mLastLocation, timeZone);
	        Calendar now = Calendar.getInstance();
	        double rise = sunCalculator.computeSunriseTime(90.8333, now);
	        double set = sunCalculator.computeSunsetTime(90.8333, now);
	        mSunriseTimeStr = SunCalculator.timeToString(rise, this);
	        mSunsetTimeStr = SunCalculator.timeToString(set, this);
		} else {
			mSunriseTimeStr = null;
			mSunsetTimeStr = null;
		}
		mStoredDistance = settings.getFloat("storedDistance", 0);
		mStoredMaxSpeed = settings.getFloat("storedMaxSpeed", 0);
		mStoredDrivingTime = settings.getLong("storedDrivingTime", 0);
		// Totals default to 0 when nothing has been stored yet.
		mStoredTotalTime = settings.getLong("storedTotalTime", 0);
		
		// Skipped on first start because the defaults were just set above and the stored titles
		// are still empty.
		if(!mFirstStart)
		{
			// Retrieve and set shortcut buttons
			for(int i = 0; i < mShortcutButtons.size(); i++)
			{
				ShortcutButton b = mShortcutButtons.get(i);
				b.title = settings.getString("shortcutTitle" + i, "");
				// An empty title marks an unused slot and leaves its view as it is.
				if(!b.title.equals(""))
				{					
					// An exit car mode shortcut is restored only while in car mode; outside it the
					// slot is cleared and its preferences blanked.
					if(mIsInCarMode || !b.title.equals(getString(R.string.exit_car_mode)))
					{
						b.view.setText(b.title);
						String data = settings.getString("shortcutData" + i, "");
						// Data containing #Intent is an Intent stored in URI form; a
						// URISyntaxException keeps an empty Intent as the tag.
						if(data.contains("#Intent")) // To store intent shortcuts
						{
							Intent intent = new Intent();
							try {
								intent = Intent.parseUri(data, 0);
							} catch (URISyntaxException e) {}
							b.data = intent;
							b.view.setTag(intent);
						} else {
							b.data = data;
							b.view.setTag(data);
						}
						
						// Real targets get white text and the shortcut_button background; the
						// exit_to_launcher marker gets grey text and the default background.
						if(!data.equals("exit_to_launcher"))
						{
							b.view.setTextColor(WHITE);
							setBackgroundDrawable(b.view, mResources.getDrawable(R.drawable.shortcut_button));
						} else {
							b.view.setTextColor(Color.LTGRAY);
							setBackgroundDrawable(b.view, mResources.getDrawable(R.drawable.shortcut_default));
						}
						
						try 
					    {
					        // A custom icon saved as i + ".png" in private storage is scaled to a
					        // thumbnail; a missing or unreadable file keeps the current icon.
					        FileInputStream fis = openFileInput(i + ".png");
					        Bitmap userIcon = BitmapFactory.decodeStream(fis);
					        fis.close();

					        Drawable userIconDrawable = new FastBitmapDrawable(DrawableUtils.createBitmapThumbnail(userIcon, this));
					        b.view.setCompoundDrawablesWithIntrinsicBounds(null, userIconDrawable, null, null);
					    }
					    catch (FileNotFoundException fnfe) {} 
					    catch (IOException ioe) {}
					} else {
						// Clearing resets the view to the add-shortcut look and commits empty
						// title and data for slot i.
						b.view.setText(R.string.add_shortcut);
						b.view.setTextColor(Color.LTGRAY);
						setBackgroundDrawable(b.view, mResources.getDrawable(R.drawable.shortcut_default));
						b.view.setCompoundDrawablesWithIntrinsicBounds(null, mResources.getDrawable(R.drawable.ic_add_shortcut), null, null);
						b.view.setTag(null);
						b.title = "";
						b.data = null;
						editor.putString("shortcutTitle" + i, "");
						editor.putString("shortcutData" + i, "");
						editor.commit();
					}
				}
			}
		}
		
		// Services
		mTurnOnBluetooth = settings.getBoolean("turn_on_bluetooth", false);
		mDisableWiFi = settings.getBoolean("disable_wifi", false);
		mSetMediaVolume = settings.getBoolean("set_media_volume", false);
		// The current volume is read first so it can serve as the default for media_volume and be
		// compared before changing anything.
		int currentMediaVol = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
		mMediaVolume = settings.getInt("media_volume", currentMediaVol);
		mSetBrightness = settings.getBoolean("set_screen_brightness", false);
		mDayBrightness = settings.getInt("day_brightness", 255);
		mNightBrightness = settings.getInt("night_brightness", 10);
		mKeepScreenOn = settings.getBoolean("keep_screen_on", true);
		mDisableRotation = settings.getBoolean("disable_auto_rotation", false);
		// These list preferences are stored as strings, so each is parsed with Integer.parseInt.
		mScreenOrientation = Integer.parseInt(settings.getString("screen_orientation", "0"));
		mOpenInFullScreen = settings.getBoolean("open_in_full_screen", false);
		mHideActionBar = settings.getBoolean("hide_action_bar", false);
		mTurnOnSpeaker = settings.getBoolean("turn_on_speakerphone", false);
		mMuteNotifSounds = settings.getBoolean("mute_notif_sounds", false);
		// Read now and used later to skip muting when notifications are already at 0.
		int currentNotifVol = mAudioManager.getStreamVolume(AudioManager.STREAM_NOTIFICATION);
		mVibrateOnPress = settings.getBoolean("vibrate_on_press", false);
		
		// Units
		mDisplayUnits = Integer.parseInt(settings.getString("display_units", "0"));
		mShowStreetAddress = settings.getBoolean("show_street_address", true);
		mMinimumAccuracy = Integer.parseInt(settings.getString("minimum_accuracy", "4"));
		mFilterGPSSpeed = settings.getBoolean("filter_gps_speed", true);
		mRunInTheBackground = settings.getBoolean("run_in_the_background", false);
		
		mEnableTrackLogging = settings.getBoolean("enable_track_logging", false);
		mMinTimeBetweenPts = Integer.parseInt(settings.getString("min_time_between_pts", "0"));
		mMinDistBetweenPts = Integer.parseInt(settings.getString("min_dist_between_pts", "4"));
		
		mExitOnUndock = settings.getBoolean("exit_on_undock", false);
		
		// Default 1 selects the second entry of SLIDER_COLORS.
		mSliderColor = settings.getInt("sliderColor", 1);
		
		mHasChosenTempScale = settings.getBoolean("hasChosenTempScale", false);
		mTempScale = settings.getInt("tempScale", 0);

		mFirstIndicType = settings.getInt("firstIndicType", 0);
		mSecondIndicType = settings.getInt("secondIndicType", 1);
		mThirdIndicType = settings.getInt("thirdIndicType", 2);
		mFourthIndicType = settings.getInt("fourthIndicType", 3);
		mFifthIndicType = settings.getInt("fifthIndicType", 4);
		
		// The sixth indicator defaults to type 5, completing the 0..5 default order.
		mSixthIndicType = settings.getInt("sixthIndicType", 5);
		
		mHasShownAppsInfo = settings.getBoolean("hasShownAppsInfo", false);
		mHasShownMusicInfo = settings.getBoolean("hasShownMusicInfo", false);
		mHasShownPampInfo = settings.getBoolean("hasShownPampInfo", false);
		mFirstMusicSelection = settings.getBoolean("firstMusicSelection", true);
		mHasShownAutoInfo = settings.getBoolean("hasShownAutoInfo", false);
		mHasAskedForReview = settings.getBoolean("hasAskedForReview", false);
		
		// When hasBeenRestarted is true, the one-time service changes and toast are skipped for
		// this resume and the flag is cleared instead.
		boolean hasBeenRestarted = settings.getBoolean("hasBeenRestarted", false);
		if(!hasBeenRestarted)
		{
			// Notify once that car mode has been turned on
			mCarModeInitEnabled = settings.getBoolean("carModeInitEnabled", false);
			boolean carModeActive = false;
			// The car mode toast appears only the first time car mode is seen, tracked by
			// carModeInitEnabled.
			if(mIsInCarMode && !mCarModeInitEnabled)
			{
				carModeActive = true;
				editor.putBoolean("carModeInitEnabled", true);
				editor.commit();
			}

			boolean bluetoothMessage = false;
			// mBluetoothAdapter is null on devices without Bluetooth, so the null check comes
			// before any call.
			if(mTurnOnBluetooth && mBluetoothAdapter != null)
			{
				if (!mBluetoothAdapter.isEnabled()) 
				{
					mBluetoothAdapter.enable();
					bluetoothMessage = true;
				}
			}

			boolean disabledWiFi = false;
			if(mDisableWiFi && mWifiManager.isWifiEnabled())
			{
				mWifiManager.setWifiEnabled(false);
				disabledWiFi = true;
			}
			
			// Flag value 1 is AudioManager.FLAG_SHOW_UI, so the system volume panel is shown.
			if(mSetMediaVolume && currentMediaVol != mMediaVolume)
				mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, mMediaVolume, 1);

			// Muting is skipped when the notification volume is already 0.
			if(mMuteNotifSounds && currentNotifVol != 0)
				mAudioManager.setStreamMute(AudioManager.STREAM_NOTIFICATION, true);
			
			// Show quick toast
			StringBuffer services = new StringBuffer();
			// With both changes the text reads Bluetooth plus the enabled string, then " | ", then
			// Wi-Fi plus the disabled string.
			if(bluetoothMessage)
				services.append("Bluetooth " + getString(R.string.enabled));
			if(disabledWiFi)
			{
				if(bluetoothMessage)
					services.append(" | ");
				services.append("Wi-Fi " + getString(R.string.disabled));
			}
			LayoutInflater inflater = getLayoutInflater();
			// A custom toast layout lets the car-mode state and service changes appear on separate
			// lines.
			View layout = inflater.inflate(R.layout.car_mode_toast, (ViewGroup) findViewById(R.id.toast_car_root));
			TextView carModeTextView = (TextView) layout.findViewById(R.id.toast_car_mode);
			TextView carStateTextView = (TextView) layout.findViewById(R.id.toast_car_state);
			TextView servicesTextView = (TextView) layout.findViewById(R.id.toast_services);
			if(carModeActive)
			{
				// The car mode label is replaced by uppercase text only in compat mode; otherwise
				// the layout's own text stays.
				if(mCompatMode)
					carModeTextView.setText(getString(R.string.car_mode).toUpperCase());
				carStateTextView.setText(getString(R.string.on).toUpperCase());
			} else {
				carModeTextView.setVisibility(View.GONE);
				carStateTextView.setVisibility(View.GONE);
				// With the car mode labels gone, the services line loses its margins so it is not
				// pushed down by empty space.
				RelativeLayout.LayoutParams params =
						(RelativeLayout.LayoutParams) servicesTextView.getLayoutParams();
				params.setMargins(0, 0, 0, 0);
			}
			if(services.length() > 0)
				servicesTextView.setText(services);
			else
				servicesTextView.setVisibility(View.GONE);
			Toast toast = new Toast(this);
			toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
			toast.setDuration(Toast.LENGTH_LONG);
			toast.setView(layout);
			// The toast shows only when at least one thing changed.
			if(carModeActive || bluetoothMessage || disabledWiFi)
				toast.show();
		} else {
			// Clears the marker so the next resume applies services again.
			editor.putBoolean("hasBeenRestarted", false);
			editor.commit();
		}
		
		// FLAG_KEEP_SCREEN_ON is set or cleared every time so a changed preference takes effect on
		// the next resume.
		if(mKeepScreenOn)
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
		        WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		else
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		
		if(mDisableRotation)
		{
			// Values outside 0..3 match no case and leave the requested orientation unchanged.
			switch(mScreenOrientation)
			{
			case 0:
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
				break;
			case 1:
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
				break;
			case 2:
				// Reverse portrait needs API level 9 or later; older devices fall back to plain
				// portrait.
				if(Build.VERSION.SDK_INT >= 9)
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
				else
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
				break;
			case 3:
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
				break;
			}
		} else {
			// Without the lock, orientation follows the sensor.
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
		}
		
		// The fullscreen bit is toggled in the window attributes and written back with
		// setAttributes.
		WindowManager.LayoutParams attrs = getWindow().getAttributes();
		if(mOpenInFullScreen)
			attrs.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
		else
			attrs.flags &= ~WindowManager.LayoutParams.FLAG_FULLSCREEN;
		getWindow().setAttributes(attrs);
		
		// In compat mode the action bar is not touched at all.
		if(!mCompatMode)
		{
			// The bar is hidden when the user asked for it or when mHasExtraSpace is false.
			if(mHideActionBar || !mHasExtraSpace)
				mActionBar.hide();
			else
				mActionBar.show();
		}
		
		// Any other units value leaves the label text as it was.
		switch(mDisplayUnits)
		{
		case 0:
			mSpeedUnits.setText(R.string.mph);
			break;
		case 1:
			mSpeedUnits.setText(R.string.kph);
			break;
		case 2:
			mSpeedUnits.setText(R.string.knots);
			break;
		}
		
		if(mExitOnUndock)
        {
			// Register car dock receiver
	        IntentFilter filter = new IntentFilter(Intent.ACTION_DOCK_EVENT);
	        // Lets the activity react to undocking when exit_on_undock is on.
	        registerReceiver(mCarDockStateReceiver, filter);
        }
		
		// Set slider color
		if(!mIsInNightMode)
			mScreenSlider.setBackgroundColor(SLIDER_COLORS[mSliderColor]);
		else
			mScreenSlider.setBackgroundColor(Color.DKGRAY);

		// Only try to create a receiver if we haven't done so before
		if(!mIsCallReceiverReg)
		{
	        // mIsCallReceiverReg keeps the phone state receiver from being registered twice by the
	        // same activity instance.
	        IntentFilter filter = new IntentFilter();
	        filter.addAction("android.intent.action.PHONE_STATE");
	        registerReceiver(mPhoneStateReceiver, filter);
	        mIsCallReceiverReg = true;
		}
	        
		// Ringing and shortcut-press state always start cleared after a resume.
		mIsPhoneRinging = false;
		mIsShortcutPressed = false;
		
		// Update indicators
		mHasGPSFix = false;
		// mFirstFixTime of 0 marks that no fix has arrived since this resume.
		mFirstFixTime = 0;
    	mLastLocationTime = 0;
		// Placeholder values appear only while GPS is on; with GPS off the address lines come from
		// mGPSIsDisabled.
		if(mIsGPSEnabled)
		{
	        mAddressLine0.setText(R.string.starting_the_gps_service);
	        mAddressLine1.setText(R.string.please_wait_a_moment);
	        mSignalStrength.setImageResource(R.drawable.ic_signal_none);
	        mNumberOfSats.setText(R.string.no_fix);
	        mSpeedValue.setText("---");
	        // The weather indicator is reset only when it is the main indicator (type 2), and
	        // mHasShownWeather is cleared so it loads again.
	        if(mMainIndicType == 2)
	        	resetWeatherIndic();
	    	mHasShownWeather = false;
	        mLatitudeValue.setText(R.string.not_available);
	        mLongitudeValue.setText(R.string.not_available);
	        mAccuracyValue.setText(R.string.accy);
		}

	    // 0 day, 1 night, 2 automatic; the false arguments are passed to each mode method, and
	    // other values match no case.
	    switch(mDisplayMode)
	    {
	    case 0:
			toggleDayMode(false, false);
	    	break;
	    case 1:
			toggleNightMode(false, false);
	    	break;
	    case 2:
	    	updateAutoMode(false);
	    	break;
	    }
	    
	    // Runs after the display mode so the indicator views pick up the current mode and
	    // indicator types.
	    updateIndicatorViews();
	    
	    // Rebinds to BackgroundService only if it is already running; flag 0 means bindService
	    // will not create it.
	    ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
	    for(ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE))
	    {
	        if(BackgroundService.class.getName().equals(service.service.getClassName())) 
	        {
	            Intent backgroundIntent = new Intent(this, BackgroundService.class);
	            bindService(backgroundIntent, mBackgroundConn, 0);
	        }
	    }
	}
}
