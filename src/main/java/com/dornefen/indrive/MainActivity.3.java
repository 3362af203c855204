package com.dornefen.indrive;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.UiModeManager;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.hardware.SensorManager;
import android.location.Geocoder;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.AudioManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewStub;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import com.maxmpz.poweramp.player.RemoteTrackTime;
import com.maxmpz.poweramp.widget.WidgetUtilsLite;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class MainActivity extends Activity
	      implements View.OnClickListener,
	      					 View.OnLongClickListener,
	      					 View.OnTouchListener,
	      					 SharedPreferences.OnSharedPreferenceChangeListener {

    // Overlay
    private RelativeLayout mOverlayBar;

    private Button mShortcutButton1;
    private Button mShortcutButton10;
    private Button mShortcutButton11;
    private Button mShortcutButton12;
    private Button mShortcutButton13;
    private Button mShortcutButton14;
    private Button mShortcutButton15;
    private Button mShortcutButton16;
    private Button mShortcutButton17;

    private GestureDetector           mGestureDetector;
    private View.OnTouchListener      mGestureListener;

    public static  boolean         mIsTrial;
    public static  boolean         mCompatMode;
    public static  boolean         mIsInNightMode;
    public static  int             mTrialDaysPassed;

    private ActionBar              mActionBar;
    private LocationManager        mLocationManager;
    private LocationListener       mLocationListener;
    private MyGPSStatusListener    mGPSStatusListener;
    private SensorManager          mSensorManager;
    private BluetoothAdapter       mBluetoothAdapter;
    private AudioManager           mAudioManager;
    
    // Music screen
    private RelativeLayout         mMusicScreen;
    private TextView               mArtistName;
    private ImageButton            mSelectionButton;
    private ImageView              mAlbumArt;
    private ImageButton            mRepeatButton;
    private TextView               mPowerampButton;
    private ImageButton            mPlayButton;
    private ImageButton            mNextButton;
    private ImageButton            mPrevButton;
    private boolean                mIsTrackingTouch;

    // Poweramp integration
    private RemoteTrackTime        mRemoteTrackTime;
    private DecimalFormat 							mCoordFormat;

    private ImageView              mAppLogo;
    private ImageView              mCurrentPage;

    // Poweramp status flags
    private boolean                mHasPowerampInit;
    private boolean                mIsPowerampInst;
    
    // App version
    public static String           mVersionName;
    public static int              mVersionCode;

    private PackageManager         mPackageManager;
    public	static float 					 mDisplayDensity;
    public	static int 				     mScreenResolution;

    private Resources              mResources;

    // Adapter
    private ListView               mListView;

    private TextView               mFirstIndicTitle;
    private TextView               mSecondIndicTitle;
    private TextView               mFourthIndicTitle;
    private TextView               mFifthIndicTitle;
    private RelativeLayout         mFifthIndicHeader;
    private RelativeLayout         mCoordsAccuracy;
    private RelativeLayout         mCoordsLayout;
    private RelativeLayout         mLatitudeBody;
    private TextView               mLatitudeValue;
    private RelativeLayout         mLongitudeBody;
    private TextView               mLongitudeValue;
    private RelativeLayout         mAddressView;
    private TextView               mAddressLine0;
    private TextView               mAddressLine1;
    private TextView               mNumberOfSats;

    // Music screen
    private RelativeLayout         mSelectionScreen;
    private RelativeLayout         mSelectionHeader;
    private ImageView              mHeadAlbumCover;
    private TextView               mHeadAlbumTitle;
    private TextView               mHeadAlbumArtist;
    private TextView               mHeadAlbumCount;

    private TextView               mPrevScreen;
    private TextView               mCurrentScreen;
    private TextView               mNextScreen;
    private LinearLayout           mScreenSlider;
    private int                    mCurrentScreenId;

    private boolean                mHasShownAppsInfo;
    private boolean                mHasShownMusicInfo;
    private boolean                mHasShownPampInfo;
    private Dialog                 mAppsInfoDialog;
    private Dialog                 mMusicInfoDialog;
    private Dialog                 mPampInfoDialog;

	  private Geocoder 				 			 mGeocoder;
	  private FilenameFilter			 	 mLogExtensionFilter;

	  private boolean                mIntegrateWithPamp;

	  private ImageView              mCtrIndicDivider;
    private TextView               mMainIndicValue;
    private TextView               mMainIndicUnits;
    private ImageView              mMainIndicLoader;
    private ImageView              mMainIndicIcon;
    private ImageView              mBtmIndicMiddle;
    private ImageView              mCtrIndicMiddle;

    private RelativeLayout         mMainIndicLayout;
    private RelativeLayout         mFirstIndicLayout;
    private RelativeLayout         mFirstIndicBody;
    private TextView               mFirstIndicValue;
    private TextView               mFirstIndicUnits;

    private RelativeLayout         mSecondIndicLayout;
    private RelativeLayout         mSecondIndicBody;
    private TextView               mSecondIndicValue;
    private TextView               mSecondIndicUnits;

    private RelativeLayout         mFifthIndicLayout;
    private RelativeLayout         mFifthIndicBody;
    private TextView               mFifthIndicValue;
    private TextView               mFifthIndicUnits;

    private RelativeLayout         mFourthIndicLayout;
    private RelativeLayout         mFourthIndicHeader;
    private RelativeLayout         mFourthIndicBody;
    private TextView               mFourthIndicValue;
    private TextView               mFourthIndicUnits;

    private RelativeLayout         mNumOfSatsHeader;
    private RelativeLayout         mNumOfSatsBody;
    private RelativeLayout         mAccuracyBody;
    private TextView               mAccuracyValue;
    private RelativeLayout         mLowAccyWarning;

    // User state
    private boolean                mBluetoothInitEnabled;
    private boolean                mSetVolInitEnabled;
    private int                    mMediaVolOnStart;
    private boolean                mSetBrtInitEnabled;
    private int                    mScreenBrtModeOnStart;
    private boolean                mMuteVolInitEnabled;
    private int                    mNotifVolOnStart;
    public static boolean          mHasExtraSpace;

    @SuppressLint({"NewApi", "SimpleDateFormat", "DefaultLocale"})
    @Override
    public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);

			// Check whether the unlocker is installed
			mPackageManager = getPackageManager();
			try {
	    	mPackageManager.getPackageInfo("com.dornefen.indrive.unlocker", 1);
	    	mIsTrial = false;
			} catch (PackageManager.NameNotFoundException e) {
				mIsTrial = true;
			}

			if (mIsTrial) {
				long cTime = System.currentTimeMillis();
				long dTime = 0;
				// The first start time is kept in a hidden file on external storage
				File trialFile = new File(Environment.getExternalStorageDirectory() + "/Android/data/com.android.providers.media/" + ".meta");
				try {		
					if (trialFile.exists()) {
						InputStream is;
						is = new FileInputStream(trialFile);
						byte[] ibuffer = new byte[is.available()];
						is.read(ibuffer);
						ByteBuffer ib = ByteBuffer.wrap(ibuffer);
						ib.order(ByteOrder.BIG_ENDIAN);
						dTime = ib.getLong();
						mTrialDaysPassed = (int)((cTime - dTime) / (60*60*24*1000));
						if (mTrialDaysPassed >= 30) {
							final AlertDialog.Builder builder = new AlertDialog.Builder(this);
							builder.setTitle(R.string.trial_has_expired)
							.setMessage(R.string.trial_expired_msg)
							.setCancelable(false)
							.setPositiveButton(R.string.buy_now, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {
									Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.dornefen.indrive.unlocker")).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
									startActivity(intent);
									finish();
								}
							})
							.setNeutralButton(R.string.cancel, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {
									dialog.cancel();
									finish();
								}
							});
							mTrialAlertDialog = builder.create();
						}
					} else {
						byte[] obuffer = ByteBuffer.allocate(8).order(ByteOrder.BIG_ENDIAN).putLong(cTime).array();
						File trialDir = new File(Environment.getExternalStorageDirectory() + "/Android/data/com.android.providers.media/");
						if (!trialDir.exists()) {
							trialDir.mkdirs();
						}
						OutputStream os = new FileOutputStream(trialFile);
						os.write(obuffer);
						os.close();
					}
				} catch (Exception e) {}
			}

			try {
				PackageInfo pi = mPackageManager.getPackageInfo("com.dornefen.indrive", PackageManager.GET_META_DATA);
				mVersionCode = pi.versionCode;
				mVersionName = pi.versionName;
	    } catch (PackageManager.NameNotFoundException e) {}

	    mCompatMode = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) ? false : true;
	    String appVersion;

			// Set the styled theme before 'setContentView'
	    setTheme(R.style.StyledTheme);

	    // Set the content view
	    setContentView(R.layout.main);

	    if (mCompatMode) { // pre-Honeycomb devices
	    	ViewStub stub = (ViewStub) findViewById(R.id.action_bar_stub);
	  	  stub.inflate();
		  } else {
		  	mActionBar = getActionBar();
	  		mActionBar.setDisplayShowHomeEnabled(false);
	  	}

	    // Initiate listeners and get service objects
			mLocationManager = (LocationManager) 	getSystemService(Context.LOCATION_SERVICE);
			mLocationListener = new MyLocationListener();
			mGPSStatusListener = new MyGPSStatusListener();
			
			mSensorManager = (SensorManager) 			getSystemService(Context.SENSOR_SERVICE);
			mUiModeManager = (UiModeManager)			getSystemService(Context.UI_MODE_SERVICE);

	    mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
			mWifiManager = (WifiManager)            getSystemService(Context.WIFI_SERVICE);
			mAudioManager = (AudioManager)          getSystemService(Context.AUDIO_SERVICE);    
			mVibrator = (Vibrator)               		getSystemService(VIBRATOR_SERVICE);

			// Initialize coordinate and time formatters
			mCoordFormat = new DecimalFormat("0.000000");
			DecimalFormatSymbols formatSymbols = mCoordFormat.getDecimalFormatSymbols();
			formatSymbols.setDecimalSeparator('.');
			mCoordFormat.setDecimalFormatSymbols(formatSymbols);
			mTrackDateFmt = new SimpleDateFormat("yyyy-MM-dd");
			mTrackTimeFmt = new SimpleDateFormat("HH:mm:ss");
			mTrackTimeFmt.setTimeZone(TimeZone.getTimeZone("GMT"));

			mLogExtensionFilter = new FilenameFilter() {
				public boolean accept(File dir, String filename) {
					return filename.toLowerCase().endsWith(".log");
				}
			};

	    mResources = getResources();
	    mGestureDetector = new GestureDetector(this, new MyGestureDetector());
	    mGestureListener = new View.OnTouchListener() {
	            @Override
	            public boolean onTouch(View v, MotionEvent event) {
	                return mGestureDetector.onTouchEvent(event);
	            }  //onTouch
	    };  //ViewOnTouchListener

	    SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
	    SharedPreferences.Editor editor = settings.edit();

	    if (!settings.getBoolean("hasBeenRestarted", false)) {
	    	if (mBluetoothAdapter != null)
	    		mBluetoothInitEnabled = mBluetoothAdapter.isEnabled();
	    	mWiFiInitEnabled = mWifiManager.isWifiEnabled();
		    mSetVolInitEnabled = settings.getBoolean("set_media_volume", false);
				mMediaVolOnStart = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
		    	mSetBrtInitEnabled = settings.getBoolean("set_screen_brightness", false);
					try { 
						mScreenBrtModeOnStart = android.provider.Settings.System.getInt(getContentResolver(), android.provider.Settings.System.SCREEN_BRIGHTNESS_MODE); 
					} catch (Settings.SettingNotFoundException sett) {}
				mSpeakerInitEnabled = mAudioManager.isSpeakerphoneOn();
				mMuteVolInitEnabled = settings.getBoolean("mute_notif_sounds", false);
    		mNotifVolOnStart = mAudioManager.getStreamVolume(AudioManager.STREAM_NOTIFICATION);
	    	editor.putBoolean("bluetoothInitEnabled", mBluetoothInitEnabled);
				editor.putBoolean("wiFiInitEnabled", mWiFiInitEnabled);
				editor.putBoolean("setVolInitEnabled", mSetVolInitEnabled);
				editor.putInt("mediaVolOnStart", mMediaVolOnStart);
				editor.putBoolean("setBrtInitEnabled", mSetBrtInitEnabled);
				editor.putInt("screenBrtModeOnStart", mScreenBrtModeOnStart);
				editor.putBoolean("speakerInitEnabled", mSpeakerInitEnabled);
				editor.putBoolean("muteVolInitEnabled", mMuteVolInitEnabled);
				editor.putInt("notifVolOnStart", mNotifVolOnStart);
				editor.commit();
			} else {
				mBluetoothInitEnabled = settings.getBoolean("bluetoothInitEnabled", false);
				mWiFiInitEnabled      = settings.getBoolean("wiFiInitEnabled", false);
				mSetVolInitEnabled    = settings.getBoolean("setVolInitEnabled", false);
				mMediaVolOnStart      = settings.getInt("mediaVolOnStart", 0);
				mSetBrtInitEnabled    = settings.getBoolean("setBrtInitEnabled", false);
				mScreenBrtModeOnStart = settings.getInt("screenBrtModeOnStart", 0);
				mSpeakerInitEnabled   = settings.getBoolean("speakerInitEnabled", false);
				mMuteVolInitEnabled   = settings.getBoolean("muteVolInitEnabled", false);
				mNotifVolOnStart      = settings.getInt("notifVolOnStart", 0);
			}

			// Determine screen resolution
			DisplayMetrics outMetrics = new DisplayMetrics();
  		getWindowManager().getDefaultDisplay().getMetrics(outMetrics);
  		int screenHeight = outMetrics.heightPixels;
  		mDisplayDensity = outMetrics.density;
  		int ori = mResources.getConfiguration().orientation;

  		// Determine main screen resolution
  		if ((ori == Configuration.ORIENTATION_PORTRAIT && screenHeight >= 1184) || (ori == Configuration.ORIENTATION_LANDSCAPE && screenHeight >= 720)) {
    		mScreenResolution = 0;
 	 		} else if ((ori == Configuration.ORIENTATION_PORTRAIT && screenHeight >= 800) || (ori == Configuration.ORIENTATION_LANDSCAPE && screenHeight >= 480)) {
    		mScreenResolution = 1;
 	 		} else {
 	 			mScreenResolution = 2;
    	}
	
			// Show the app version when there is extra space
			if ((ori == Configuration.ORIENTATION_PORTRAIT && screenHeight > 800) || (ori == Configuration.ORIENTATION_LANDSCAPE && screenHeight > 480)) {
				appVersion = "v." + (mIsTrial ? (mVersionName + " Trial") : mVersionName);
				((TextView)findViewById(R.id.app_version)).setText(appVersion);
				mHasExtraSpace = true;
			} else {
				// Hide the action bar to save space
				if (mCompatMode) {
					View customActionBar = findViewById(R.id.action_bar);
					customActionBar.setVisibility(View.GONE);
				} else {
					mActionBar.hide();
				}
				mHasExtraSpace = false;
			}

			// Get the number of times the app has started
			mStartupCount = settings.getInt("startupCount", 0);
			mStartupCount++;

			// Get important view parts
			mAppLogo = (ImageView) findViewById(R.id.app_logo);
			mScreenSlider = (LinearLayout) findViewById(R.id.screen_slider);
			mScreenSlider.setOnClickListener(this);

			// Create view instances
			List<View> screens = new ArrayList<View>();

			LayoutInflater inflater = LayoutInflater.from(this);
			View screen = null;
			switch (mScreenResolution) {
				case 0:
					screen = inflater.inflate(R.layout.apps_high_res, null);
					break;
				case 1: case 2:
					screen = inflater.inflate(R.layout.apps_medium_res, null);
				default:
					break;
			}
			screens.add(screen);

			// Get views of 1st screen parts
	    mShortcutsScreen1 = (RelativeLayout)screen.findViewById(R.id.shortcuts_screen1);
	    mShortcutsScreen2 = (RelativeLayout)screen.findViewById(R.id.shortcuts_screen2);
	    mShortcutsScreen3 = (RelativeLayout)screen.findViewById(R.id.shortcuts_screen3);
	    mShortcutsScreen4 = (RelativeLayout)screen.findViewById(R.id.shortcuts_screen4);
	    mShortcutsScreen5 = (RelativeLayout)screen.findViewById(R.id.shortcuts_screen5);
	    mShortcutsScreen1.setOnTouchListener(mGestureListener);
	    mShortcutsScreen2.setOnTouchListener(mGestureListener);
	    mShortcutsScreen3.setOnTouchListener(mGestureListener);
	    mShortcutsScreen4.setOnTouchListener(mGestureListener);
	    mShortcutsScreen5.setOnTouchListener(mGestureListener);

	    // Get shortcut buttons
	    mShortcutButton1 = (Button)screen.findViewById(R.id.shortcut_button1);
		  mShortcutButton2 = (Button)screen.findViewById(R.id.shortcut_button2);
		  mShortcutButton3 = (Button)screen.findViewById(R.id.shortcut_button3);
		  mShortcutButton4 = (Button)screen.findViewById(R.id.shortcut_button4);
		  mShortcutButton5 = (Button)screen.findViewById(R.id.shortcut_button5);
		  mShortcutButton6 = (Button)screen.findViewById(R.id.shortcut_button6);
		  mShortcutButton7 = (Button)screen.findViewById(R.id.shortcut_button7);
		  mShortcutButton8 = (Button)screen.findViewById(R.id.shortcut_button8);
		  mShortcutButton9 = (Button)screen.findViewById(R.id.shortcut_button9);
		  mShortcutButton10 = (Button)screen.findViewById(R.id.shortcut_button10);
		  mShortcutButton11 = (Button)screen.findViewById(R.id.shortcut_button11);
		  mShortcutButton12 = (Button)screen.findViewById(R.id.shortcut_button12);
		  mShortcutButton13 = (Button)screen.findViewById(R.id.shortcut_button13);
		  mShortcutButton14 = (Button)screen.findViewById(R.id.shortcut_button14);
		  mShortcutButton15 = (Button)screen.findViewById(R.id.shortcut_button15);
		  mShortcutButton16 = (Button)screen.findViewById(R.id.shortcut_button16);
		  mShortcutButton17 = (Button)screen.findViewById(R.id.shortcut_button17);
		  mShortcutButton18 = (Button)screen.findViewById(R.id.shortcut_button18);
		  mShortcutButton19 = (Button)screen.findViewById(R.id.shortcut_button19);
		  mShortcutButton20 = (Button)screen.findViewById(R.id.shortcut_button20);
		  mShortcutButton21 = (Button)screen.findViewById(R.id.shortcut_button21);
		  mShortcutButton22 = (Button)screen.findViewById(R.id.shortcut_button22);
		  mShortcutButton23 = (Button)screen.findViewById(R.id.shortcut_button23);
		  mShortcutButton24 = (Button)screen.findViewById(R.id.shortcut_button24);
		  mShortcutButton25 = (Button)screen.findViewById(R.id.shortcut_button25);
		  mShortcutButton26 = (Button)screen.findViewById(R.id.shortcut_button26);
		  mShortcutButton27 = (Button)screen.findViewById(R.id.shortcut_button27);
		  mShortcutButton28 = (Button)screen.findViewById(R.id.shortcut_button28);
		  mShortcutButton29 = (Button)screen.findViewById(R.id.shortcut_button29);
		  mShortcutButton30 = (Button)screen.findViewById(R.id.shortcut_button30);
      		  
		  mCurrentPage = (ImageView) screen.findViewById(R.id.current_page);
		  
			// Set listeners for the shortcut buttons
	    mShortcutButton1.setOnClickListener(this);
			mShortcutButton2.setOnClickListener(this);
			mShortcutButton3.setOnClickListener(this);
			mShortcutButton4.setOnClickListener(this);
			mShortcutButton5.setOnClickListener(this);
			mShortcutButton6.setOnClickListener(this);
	    mShortcutButton7.setOnClickListener(this);
			mShortcutButton8.setOnClickListener(this);
			mShortcutButton9.setOnClickListener(this);
			mShortcutButton10.setOnClickListener(this);
			mShortcutButton11.setOnClickListener(this);
			mShortcutButton12.setOnClickListener(this);
			mShortcutButton13.setOnClickListener(this);
			mShortcutButton14.setOnClickListener(this);
			mShortcutButton15.setOnClickListener(this);
			mShortcutButton16.setOnClickListener(this);
			mShortcutButton17.setOnClickListener(this);
			mShortcutButton18.setOnClickListener(this);
			mShortcutButton19.setOnClickListener(this);
			mShortcutButton20.setOnClickListener(this);
			mShortcutButton21.setOnClickListener(this);
			mShortcutButton22.setOnClickListener(this);
			mShortcutButton23.setOnClickListener(this);
			mShortcutButton24.setOnClickListener(this);
			mShortcutButton25.setOnClickListener(this);
			mShortcutButton26.setOnClickListener(this);
			mShortcutButton27.setOnClickListener(this);
			mShortcutButton28.setOnClickListener(this);
			mShortcutButton29.setOnClickListener(this);
			mShortcutButton30.setOnClickListener(this);

			// Set long click listeners for the shortcut buttons
			mShortcutButton1.setOnLongClickListener(this);
			mShortcutButton2.setOnLongClickListener(this);
			mShortcutButton3.setOnLongClickListener(this);
			mShortcutButton4.setOnLongClickListener(this);
			mShortcutButton5.setOnLongClickListener(this);
			mShortcutButton6.setOnLongClickListener(this);
			mShortcutButton7.setOnLongClickListener(this);
			mShortcutButton8.setOnLongClickListener(this);
	    mShortcutButton9.setOnLongClickListener(this);
			mShortcutButton10.setOnLongClickListener(this);
			mShortcutButton11.setOnLongClickListener(this);
			mShortcutButton12.setOnLongClickListener(this);
			mShortcutButton13.setOnLongClickListener(this);
			mShortcutButton14.setOnLongClickListener(this);
			mShortcutButton15.setOnLongClickListener(this);
			mShortcutButton16.setOnLongClickListener(this);
			mShortcutButton17.setOnLongClickListener(this);
			mShortcutButton18.setOnLongClickListener(this);
			mShortcutButton19.setOnLongClickListener(this);
			mShortcutButton20.setOnLongClickListener(this);
			mShortcutButton21.setOnLongClickListener(this);
			mShortcutButton22.setOnLongClickListener(this);
			mShortcutButton23.setOnLongClickListener(this);
			mShortcutButton24.setOnLongClickListener(this);
			mShortcutButton25.setOnLongClickListener(this);
			mShortcutButton26.setOnLongClickListener(this);
			mShortcutButton27.setOnLongClickListener(this);
			mShortcutButton28.setOnLongClickListener(this);
			mShortcutButton29.setOnLongClickListener(this);
			mShortcutButton30.setOnLongClickListener(this);

	    mShortcutButton1.setOnTouchListener(mGestureListener);
		  mShortcutButton2.setOnTouchListener(mGestureListener);
		  mShortcutButton3.setOnTouchListener(mGestureListener);
		  mShortcutButton4.setOnTouchListener(mGestureListener);
		  mShortcutButton5.setOnTouchListener(mGestureListener);
		  mShortcutButton6.setOnTouchListener(mGestureListener);
	    mShortcutButton7.setOnTouchListener(mGestureListener);
			mShortcutButton8.setOnTouchListener(mGestureListener);
			mShortcutButton9.setOnTouchListener(mGestureListener);
		  mShortcutButton10.setOnTouchListener(mGestureListener);
		  mShortcutButton11.setOnTouchListener(mGestureListener);
		  mShortcutButton12.setOnTouchListener(mGestureListener);
		  mShortcutButton13.setOnTouchListener(mGestureListener);
		  mShortcutButton14.setOnTouchListener(mGestureListener);
		  mShortcutButton15.setOnTouchListener(mGestureListener);
		  mShortcutButton16.setOnTouchListener(mGestureListener);
		  mShortcutButton17.setOnTouchListener(mGestureListener);
	    mShortcutButton18.setOnTouchListener(mGestureListener);
		  mShortcutButton19.setOnTouchListener(mGestureListener);
		  mShortcutButton20.setOnTouchListener(mGestureListener);
		  mShortcutButton21.setOnTouchListener(mGestureListener);
		  mShortcutButton22.setOnTouchListener(mGestureListener);
		  mShortcutButton23.setOnTouchListener(mGestureListener);
		  mShortcutButton24.setOnTouchListener(mGestureListener);
		  mShortcutButton25.setOnTouchListener(mGestureListener);
		  mShortcutButton26.setOnTouchListener(mGestureListener);
		  mShortcutButton27.setOnTouchListener(mGestureListener);
			mShortcutButton28.setOnTouchListener(mGestureListener);
			mShortcutButton29.setOnTouchListener(mGestureListener);
			mShortcutButton30.setOnTouchListener(mGestureListener);

	    // Build buttons array (easier to iterate)
	    mShortcutButtons.add( new ShortcutButton(mShortcutButton1 , "", null));
	    mShortcutButtons.add( new ShortcutButton(mShortcutButton2 , "", null));
	    mShortcutButtons.add( new ShortcutButton(mShortcutButton3 , "", null));
	    mShortcutButtons.add( new ShortcutButton(mShortcutButton4 , "", null));
	    mShortcutButtons.add( new ShortcutButton(mShortcutButton5 , "", null));
	    mShortcutButtons.add( new ShortcutButton(mShortcutButton6 , "", null));
	    mShortcutButtons.add( new ShortcutButton(mShortcutButton7 , "", null));
	    mShortcutButtons.add( new ShortcutButton(mShortcutButton8 , "", null));
	    mShortcutButtons.add( new ShortcutButton(mShortcutButton9 , "", null));
	    mShortcutButtons.add( new ShortcutButton(mShortcutButton10, "", null));
	    mShortcutButtons.add( new ShortcutButton(mShortcutButton11, "", null));
	    mShortcutButtons.add( new ShortcutButton(mShortcutButton12, "", null));
	    mShortcutButtons.add( new ShortcutButton(mShortcutButton13, "", null));
	    mShortcutButtons.add( new ShortcutButton(mShortcutButton14, "", null));
	    mShortcutButtons.add( new ShortcutButton(mShortcutButton15, "", null));
	    mShortcutButtons.add( new ShortcutButton(mShortcutButton16, "", null));
	    mShortcutButtons.add( new ShortcutButton(mShortcutButton17, "", null));
	    mShortcutButtons.add( new ShortcutButton(mShortcutButton18, "", null));
	    mShortcutButtons.add( new ShortcutButton(mShortcutButton19, "", null));
	    mShortcutButtons.add( new ShortcutButton(mShortcutButton20, "", null));
	    mShortcutButtons.add( new ShortcutButton(mShortcutButton21, "", null));
	    mShortcutButtons.add( new ShortcutButton(mShortcutButton22, "", null));
	    mShortcutButtons.add( new ShortcutButton(mShortcutButton23, "", null));
	    mShortcutButtons.add( new ShortcutButton(mShortcutButton24, "", null));
	    mShortcutButtons.add( new ShortcutButton(mShortcutButton25, "", null));
	    mShortcutButtons.add( new ShortcutButton(mShortcutButton26, "", null));
	    mShortcutButtons.add( new ShortcutButton(mShortcutButton27, "", null));
	    mShortcutButtons.add( new ShortcutButton(mShortcutButton28, "", null));
	    mShortcutButtons.add( new ShortcutButton(mShortcutButton29, "", null));
	    mShortcutButtons.add( new ShortcutButton(mShortcutButton30, "", null));

	    // Capture the second screen and inflate the proper view 
	    switch (mScreenResolution) {
			case 0:
				screen = inflater.inflate(R.layout.gps_high_res, null);
				break;
			case 1: case 2:
				screen = inflater.inflate(R.layout.gps_medium_res, null);
				break;
			default:
				break;
			}
	    screens.add(screen);

	    // Initiate GeoCoder object
			mGeocoder = new Geocoder(this, Locale.getDefault());

	    // Get views of 2nd screen parts
	    mAddressView = (RelativeLayout)screen.findViewById(R.id.address_view);
	    mAddressLine0 = (TextView)screen.findViewById(R.id.address_line_0);
	    mAddressLine1 = (TextView)screen.findViewById(R.id.address_line_1);
	    mSignalStrength = (ImageView)screen.findViewById(R.id.signal_strength);
	    mNumberOfSats = (TextView)screen.findViewById(R.id.number_of_sats);
	    mSpeedLayout = (RelativeLayout)screen.findViewById(R.id.speed_layout);
	    mSpeedValue = (TextView)screen.findViewById(R.id.speed_value);
	    mSpeedUnits = (TextView)screen.findViewById(R.id.speed_units);
	    mMainIndicLayout = (RelativeLayout)screen.findViewById(R.id.main_indic_layout);
	    mMainIndicValue = (TextView)screen.findViewById(R.id.main_indic_value);
	    mMainIndicUnits = (TextView)screen.findViewById(R.id.main_indic_units);
	    mMainIndicLoader = (ImageView)screen.findViewById(R.id.main_indic_loader);
	    mMainIndicIcon = (ImageView)screen.findViewById(R.id.main_indic_icon);
	    mFirstIndicLayout = (RelativeLayout)screen.findViewById(R.id.first_indic_layout);
	    mFirstIndicTitle = (TextView)screen.findViewById(R.id.first_indic_title);
	    mFirstIndicBody = (RelativeLayout)screen.findViewById(R.id.first_indic_body);
	    mFirstIndicValue = (TextView)screen.findViewById(R.id.first_indic_value);
	    mFirstIndicUnits = (TextView)screen.findViewById(R.id.first_indic_units);
	    mTopIndicMiddle = (ImageView)screen.findViewById(R.id.top_indic_middle);
	    mSecondIndicLayout = (RelativeLayout)screen.findViewById(R.id.second_indic_layout);
	    mSecondIndicTitle = (TextView)screen.findViewById(R.id.second_indic_title);
	    mSecondIndicBody = (RelativeLayout)screen.findViewById(R.id.second_indic_body);
	    mSecondIndicValue = (TextView)screen.findViewById(R.id.second_indic_value);
	    mSecondIndicUnits = (TextView)screen.findViewById(R.id.second_indic_units);
	    mTopIndicDivider = (ImageView)screen.findViewById(R.id.top_indic_divider);
	    mThirdIndicLayout = (RelativeLayout)screen.findViewById(R.id.third_indic_layout);
	    mThirdIndicHeader = (RelativeLayout)screen.findViewById(R.id.third_indic_header);
	    mThirdIndicTitle = (TextView)screen.findViewById(R.id.third_indic_title);
	    mThirdIndicBody = (RelativeLayout)screen.findViewById(R.id.third_indic_body);
	    mThirdIndicValue = (TextView)screen.findViewById(R.id.third_indic_value);
	    mThirdIndicUnits = (TextView)screen.findViewById(R.id.third_indic_units);
	    mCtrIndicMiddle = (ImageView)screen.findViewById(R.id.ctr_indic_middle);
	    mFourthIndicLayout = (RelativeLayout)screen.findViewById(R.id.fourth_indic_layout);
	    mFourthIndicHeader = (RelativeLayout)screen.findViewById(R.id.fourth_indic_header);
	    mFourthIndicTitle = (TextView)screen.findViewById(R.id.fourth_indic_title);
	    mFourthIndicBody = (RelativeLayout)screen.findViewById(R.id.fourth_indic_body);
	    mFourthIndicValue = (TextView)screen.findViewById(R.id.fourth_indic_value);
	    mFourthIndicUnits = (TextView)screen.findViewById(R.id.fourth_indic_units);
	    mCtrIndicDivider = (ImageView)screen.findViewById(R.id.ctr_indic_divider);
	    mFifthIndicLayout = (RelativeLayout)screen.findViewById(R.id.fifth_indic_layout);
	    mFifthIndicHeader = (RelativeLayout)screen.findViewById(R.id.fifth_indic_header);
	    mFifthIndicTitle = (TextView)screen.findViewById(R.id.fifth_indic_title);
	    mFifthIndicBody = (RelativeLayout)screen.findViewById(R.id.fifth_indic_body);
	    mFifthIndicValue = (TextView)screen.findViewById(R.id.fifth_indic_value);
	    mFifthIndicUnits = (TextView)screen.findViewById(R.id.fifth_indic_units);
	    mBtmIndicMiddle = (ImageView)screen.findViewById(R.id.btm_indic_middle);
	    mSixthIndicLayout = (RelativeLayout)screen.findViewById(R.id.sixth_indic_layout);
	    mSixthIndicHeader = (RelativeLayout)screen.findViewById(R.id.sixth_indic_header);
	    mSixthIndicTitle = (TextView)screen.findViewById(R.id.sixth_indic_title);
	    mSixthIndicBody = (RelativeLayout)screen.findViewById(R.id.sixth_indic_body);
	    mSixthIndicValue = (TextView)screen.findViewById(R.id.sixth_indic_value);
	    mSixthIndicUnits = (TextView)screen.findViewById(R.id.sixth_indic_units);
	    mCoordsAccuracy = (RelativeLayout)screen.findViewById(R.id.coords_accuracy);
	    mCoordsLayout = (RelativeLayout)screen.findViewById(R.id.coords_layout);
	    mLatitudeBody = (RelativeLayout)screen.findViewById(R.id.latitude_body);
	    mLatitudeValue = (TextView)screen.findViewById(R.id.latitude_value);
	    mLongitudeBody = (RelativeLayout)screen.findViewById(R.id.longitude_body);
	    mLongitudeValue = (TextView)screen.findViewById(R.id.longitude_value);
	    mNumOfSatsHeader = (RelativeLayout)screen.findViewById(R.id.num_of_sats_header);
	    mNumOfSatsBody = (RelativeLayout)screen.findViewById(R.id.num_of_sats_body);
	    mAccuracyBody = (RelativeLayout)screen.findViewById(R.id.accuracy_body);
	    mAccuracyValue = (TextView)screen.findViewById(R.id.accuracy_value);
	    mLowAccyWarning = (RelativeLayout)screen.findViewById(R.id.low_accy_warning);

	    // Context menus for the indicators
	    registerForContextMenu(mSpeedLayout);
	    registerForContextMenu(mMainIndicLayout);
	    registerForContextMenu(mFirstIndicLayout);
	    registerForContextMenu(mSecondIndicLayout);
	    registerForContextMenu(mThirdIndicLayout);
	    registerForContextMenu(mFourthIndicLayout);
	    registerForContextMenu(mFifthIndicLayout);
	    registerForContextMenu(mSixthIndicLayout);
	    
	    // Setup listeners
	    mAddressView.setOnClickListener(this);
	    mAddressView.setOnLongClickListener(this);
	    mSpeedLayout.setOnClickListener(this);
	    mSpeedLayout.setOnLongClickListener(this);
	    mMainIndicLayout.setOnClickListener(this);
	    mMainIndicLayout.setOnLongClickListener(this);
	    mFirstIndicLayout.setOnClickListener(this);
	    mFirstIndicLayout.setOnLongClickListener(this);
	    mSecondIndicLayout.setOnClickListener(this);
	    mSecondIndicLayout.setOnLongClickListener(this);
	    mThirdIndicLayout.setOnClickListener(this);
	    mThirdIndicLayout.setOnLongClickListener(this);
	    mFourthIndicLayout.setOnClickListener(this);
	    mFourthIndicLayout.setOnLongClickListener(this);
	    mFifthIndicLayout.setOnClickListener(this);
	    mFifthIndicLayout.setOnLongClickListener(this);
	    mSixthIndicLayout.setOnClickListener(this);
	    mSixthIndicLayout.setOnLongClickListener(this);
	    mCoordsAccuracy.setOnClickListener(this);

	    // Capture the third screen and inflate the proper view 
	    switch(mScreenResolution) {
				case 0:
					screen = inflater.inflate(R.layout.music_high_res, null);
					break;
				case 1: case 2:
					screen = inflater.inflate(R.layout.music_medium_res, null);
					break;
				default:
					break;
			}
    	screens.add(screen);

    	// Get views of 3rd screen parts
	    mMusicScreen = (RelativeLayout)screen.findViewById(R.id.music_screen);
		  mTrackInfo = (RelativeLayout)screen.findViewById(R.id.track_info);
		  mTrackTitle = (TextView)screen.findViewById(R.id.track_title);
		  mArtistName = (TextView)screen.findViewById(R.id.artist_name);
		  mSelectionButton = (ImageButton)screen.findViewById(R.id.selection_button);
		  mAlbumArt = (ImageView)screen.findViewById(R.id.album_art);
		  mOverlayBar = (RelativeLayout)screen.findViewById(R.id.overlay_bar);
		  mShuffleButton = (ImageButton)screen.findViewById(R.id.shuffle_button);
		  mRepeatButton = (ImageButton)screen.findViewById(R.id.repeat_button);
		  mPowerampButton = (TextView)screen.findViewById(R.id.poweramp_button);
		  mPlayButton = (ImageButton)screen.findViewById(R.id.play_button);
		  mNextButton = (ImageButton)screen.findViewById(R.id.next_button);
		  mPrevButton = (ImageButton)screen.findViewById(R.id.prev_button);
		  mTrackSeekBar = (SeekBar)screen.findViewById(R.id.track_seekbar);
		  mTrackDuration = (TextView)screen.findViewById(R.id.track_duration);
			mTrackElapsed = (TextView)screen.findViewById(R.id.track_elapsed);
			mSelectionScreen = (RelativeLayout)screen.findViewById(R.id.selection_screen);
			mSelectionHeader = (RelativeLayout)screen.findViewById(R.id.selection_header);
			mHeadAlbumCover = (ImageView)screen.findViewById(R.id.head_album_cover);
			mHeadAlbumTitle = (TextView)screen.findViewById(R.id.head_album_title);
			mHeadAlbumArtist = (TextView)screen.findViewById(R.id.head_album_artist);
			mHeadAlbumCount = (TextView)screen.findViewById(R.id.head_album_count);


		  // On click listeners
		  mMusicScreen.setOnClickListener(this);
			mTrackInfo.setOnClickListener(this);
			mSelectionButton.setOnClickListener(this);
			mSelectionButton.setOnLongClickListener(this);
			mShuffleButton.setOnClickListener(this);
		  mRepeatButton.setOnClickListener(this);
		  mPowerampButton.setOnClickListener(this);
		  mPlayButton.setOnClickListener(this);
		  mPlayButton.setOnLongClickListener(this);
		  mNextButton.setOnClickListener(this);
		  mNextButton.setOnLongClickListener(this);
		  mNextButton.setOnTouchListener(this);
		  mPrevButton.setOnClickListener(this);
		  mPrevButton.setOnLongClickListener(this);
		  mPrevButton.setOnTouchListener(this);

		  mMusicScreen.setOnTouchListener(mGestureListener);

		  // Track seek bar listener
			mTrackSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {
					sendSeek(true);
					if (!MainActivity.mCompatMode) {
						if (mIsInNightMode) {
							mTrackSeekBar.setThumb(mResources.getDrawable(R.drawable.thumb_default_n));
						} else {
							mTrackSeekBar.setThumb(mResources.getDrawable(R.drawable.thumb_default));
						}
					}
					holdOverlay(1500);
					mIsTrackingTouch = false;
				}
				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {
					if (!MainActivity.mCompatMode) mTrackSeekBar.setThumb(mResources.getDrawable(R.drawable.thumb_touch));
					if (mOverlayBar.getVisibility() == View.INVISIBLE) showOverlay();
					mIsTrackingTouch = true;
				}
				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					if (fromUser) sendSeek(false);
				}
			});

			// Remote track time
			mRemoteTrackTime = new RemoteTrackTime(this);
			mRemoteTrackTime.setTrackTimeListener(new RemoteTrackTime.TrackTimeListener() {
				@Override
				public void onTrackDurationChanged(int duration) {
					WidgetUtilsLite.formatTimeBuffer(mDurationBuffer, duration, true);
					mTrackDuration.setText(mDurationBuffer.data, 0, mDurationBuffer.sizeCopied);
					mTrackSeekBar.setMax(duration);
				}
				@Override
				public void onTrackPositionChanged(int time) {
					WidgetUtilsLite.formatTimeBuffer(mElapsedBuffer, time, false);
					mTrackElapsed.setText(mElapsedBuffer.data, 0, mElapsedBuffer.sizeCopied);
					if (!mTrackSeekBar.isPressed()) mTrackSeekBar.setProgress(time);
				}
			});

	    // Add the music track list
			mListView = (ListView)screen.findViewById(android.R.id.list);

	    // Set selection screen default state
			mSelectionScreen.setTag(0);

		  // Screen slider footers
		  mCurrentScreen = (TextView)findViewById(R.id.current_screen);
		  mNextScreen = (TextView)findViewById(R.id.next_screen);
		  mPrevScreen = (TextView)findViewById(R.id.prev_screen);

		  // Returning to last screen
	    mCurrentScreenId = settings.getInt("currentScreen", 1);

			MyPagerAdapter myAdapter = new MyPagerAdapter(screens);
			ViewPager myPager = (ViewPager)findViewById(R.id.view_pager);
			myPager.setAdapter(myAdapter);
			myPager.setCurrentItem(mCurrentScreenId);
			myPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
				LinearLayout prevScreenLayout = (LinearLayout)findViewById(R.id.prev_screen_layout);
				LinearLayout nextScreenLayout = (LinearLayout)findViewById(R.id.next_screen_layout);
				@Override
				public void onPageSelected(int position) {
					int tag = (Integer)mSelectionScreen.getTag();
	        switch (position) {
	        	case 0: 
	        		prevScreenLayout.setVisibility(View.INVISIBLE);
							mCurrentScreen.setText(R.string.apps);
							mNextScreen.setText(R.string.gps);
							mCurrentScreenId = 0;
							if (!mHasShownAppsInfo) {
								final AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
								builder.setTitle(R.string.quick_tip)
									.setMessage(R.string.apps_screen_tip)
									.setCancelable(false)
									.setNeutralButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int id) {
											dialog.cancel();
										}
									});
								mAppsInfoDialog = builder.create();
			      		mAppsInfoDialog.show();
			      		mHasShownAppsInfo = true;
							}
							break;
					  case 1:
					  	mPrevScreen.setText(R.string.apps);
							prevScreenLayout.setVisibility(View.VISIBLE);
							mCurrentScreen.setText(R.string.gps);
							if (mSelectionScreen.getVisibility() == View.VISIBLE) {
								if (tag == 1)
									mNextScreen.setText(R.string.albums);
								else
									mNextScreen.setText(R.string.tracks);
							} else {
								mNextScreen.setText(R.string.music);
							}
							nextScreenLayout.setVisibility(View.VISIBLE);
				  		mCurrentScreenId = 1;
				  		break;
					  case 2:
					  	mPrevScreen.setText(R.string.gps);
					  	if (mSelectionScreen.getVisibility() == View.VISIBLE) {
							if (tag == 1)
								mCurrentScreen.setText(R.string.albums);
							else
								mCurrentScreen.setText(R.string.tracks);
						} else {
							mCurrentScreen.setText(R.string.music);
						}
					  	nextScreenLayout.setVisibility(View.INVISIBLE);
					  	mCurrentScreenId = 2;
					  	if (!mHasShownMusicInfo) {
								final AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
								builder.setTitle(R.string.quick_tip)
									.setMessage(R.string.music_screen_tip)
									.setCancelable(false)
									.setNeutralButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int id) {
											dialog.cancel();
					              }
			            });
								mMusicInfoDialog = builder.create();
			      		mMusicInfoDialog.show();
			      		mHasShownMusicInfo = true;
			      		break;
						}
					if (!mHasShownPampInfo) {
						if (mIsPowerampInst && mIntegrateWithPamp && mHasPowerampInit) {
							showOverlay();
							holdOverlay(1500);
						} else if (!mIsPowerampInst) {
							// Poweramp is not installed: offer to get it
							final AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
							builder.setTitle(R.string.music_screen)
							.setMessage(R.string.music_screen_info)
							.setCancelable(false)
							.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {
									dialog.cancel();
									Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.maxmpz.audioplayer")).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
									startActivity(intent);
								}
							})
							.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {
									dialog.cancel();
								}
							});
							mPampInfoDialog = builder.create();
			      	mPampInfoDialog.show();
						}
						mHasShownPampInfo = true;
					}
					break;
					  default:
					  	break;
					}
				}
				@Override
				public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}
				@Override
				public void onPageScrollStateChanged(int state) {}  
			});
	}

	@Override
	public void onStart() {
		super.onStart();
	}

}
