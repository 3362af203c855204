/*
 * Main screen of an in-car dashboard that shows GPS speed and trip metrics, music controls and
 * shortcut buttons. Most of the class is shared constants (preference keys, unit, screen, metric
 * and colour ids, selection lists) plus fields for views, dialogs and session state. When it binds
 * to BackgroundService, the connection copies the trip totals that service kept, refreshes the
 * indicators, has the service dump its current track, then unbinds and stops it. An orientation
 * sensor listener writes a compass heading into the main indicator, but only while the vehicle is
 * not reported as moving with a GPS fix.
 *
 * Runs a full-screen dashboard that shows the playing track, the current street address and a
 * battery indicator, and reacts to dock and phone-call events. Each broadcast receiver either
 * writes straight into its views or stores the latest intent in a field and then calls a matching
 * update method, which reads that field. Address results reach the screen through the Runnables,
 * which are posted to the shared mHandler. mBlinkRunnable re-posts itself on mHandler, so it keeps
 * blinking until it is removed from the handler.
 *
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
 *
 * Runs the driving screen: it tracks location and GPS status, drives music controls either through
 * the RemoteTrackTime player integration or a plain command receiver, and changes device settings
 * such as car mode, Bluetooth, Wi-Fi, media volume, brightness mode and notification muting.
 * onPause stops all listeners, saves the track and preferences, and may hand the running totals to
 * BackgroundService through Intent extras. onDestroy dismisses every dialog. When the activity is
 * finishing it also restores the device settings captured at start, shows one toast summarising
 * what changed, and resets the start-up preferences. Options-menu state is rebuilt on each prepare
 * from the stored totals, the log files on external storage, the GPS fix and the trial flag.
 *
 * Main screen of a driving dashboard that shows one main indicator, six configurable indicator
 * slots and a speed readout, and lets the user reset trip data, delete the log file and open other
 * screens. The options menu cycles the display mode, starts other activities and asks for
 * confirmation before zeroing stored and session distance, time and maximum speed. A long-press
 * context menu is built per view in onCreateContextMenu, which records the pressed view's id so
 * onContextItemSelected can apply the chosen entry to the right slot, to the speed units or to the
 * main indicator.
 *
 * Routes taps, long presses and finger releases on the dashboard views to their actions by view
 * id. These actions are location sharing and maps, indicator menus and resets, slider colour
 * cycling, music playback, a music selection panel, and user-assigned shortcut slots. Which branch
 * runs depends on flags and values held in fields and set elsewhere: player install, integration
 * and init flags, GPS state, car mode and the current track. onClick runs its id checks in
 * sequence rather than as one switch, so a single tap can pass through several blocks, such as the
 * overlay handling and then a playback command. Empty shortcut slots open PickerActivity for a
 * result with request code 0, and the slot's view id is kept in mShortcutPressed.
 *
 * Switches a dashboard screen between a day theme, a night theme and an automatic mode that picks
 * one from sunrise and sunset times for the last known location. updateAutoMode works out and
 * caches those times once, compares the current time with them, and calls toggleDayMode or
 * toggleNightMode with isAuto true. It then records mode 2 itself. Each toggle restyles the logo,
 * shortcut icons, pagination dot, GPS indicators and media controls for the current orientation,
 * sets mIsInNightMode, optionally reapplies brightness and refreshes the options menu. The static
 * fields carry display state that other code can read.
 *
 * Runs a car-mode dashboard screen with a switchable main indicator (orientation, battery or
 * weather), a row of user-assigned shortcut buttons and day or night window brightness. A shortcut
 * is assigned through chained activity results: request 0 returns a chosen action name, which may
 * open the app picker (request 1) or a shortcut configuration activity (request 2). Each path ends
 * in setShortcutButton with -1, which finds the button whose view id equals mShortcutPressed, so
 * that field must be set before the results arrive. The chosen icon is saved as "<index>.png" in
 * private storage, and the title and data go into default SharedPreferences under
 * "shortcutTitle<index>" and "shortcutData<index>".
 *
 * Keeps a driver's running totals (distance in meters, top speed in m/s, total and driving time in
 * milliseconds) and shows them in six configurable indicator slots beside a main indicator, in
 * miles, kilometres or nautical units. Stored totals from earlier runs are always added to the
 * current session's times, both when shown and when written back by saveUserPreferences in one
 * commit. Address lookups run on a worker thread and report back by posting Runnables through the
 * shared Handler. Track text piles up in a buffer that saveCurrentTrack appends to a log file on
 * external storage, and exportTrackFile flushes that buffer before it picks the newest log.
 *
 * Runs a remote-control screen for an external music player. Four broadcast receivers each store
 * the latest track, album-art, status or playing-mode intent in a field and call a matching update
 * method, which redraws the title, artwork, play, shuffle and repeat buttons and the seek bar.
 * registerAndLoadStatus must run before the update methods have anything to show, and
 * unregMusicReceivers undoes it. A static Handler drives the overlay auto-hide and the paused
 * blink, and sendSeek throttles seek commands to the player service. The class also exports a
 * pipe-separated track log as GPX and builds a folder list, with 100x100 JPEG thumbnails, from the
 * player's folders provider.
 *
 * Builds a car-oriented music screen: it lists the tracks of a Poweramp folder, starts playback of
 * a tapped track through Poweramp service intents, and fills header and indicator views with album
 * art and the current temperature. populateWithFiles reads folders, artists, albums and files
 * through the Poweramp content provider and binds rows to mListView. GetAlbumArtTask and
 * GetWeatherInfoTask do their network work in doInBackground and touch views only in onPostExecute
 * on the UI thread. The weather task reads mLocation and the file listing may read mCurrentTrack,
 * so both must be set before those calls. DrawableUtils and FastBitmapDrawable supply icon-sized
 * bitmaps and a plain bitmap drawable.
 *
 * Shows live GPS readings on a paged screen and turns each location fix into speed, heading,
 * signal quality, coordinates, trip totals and optional track-log lines. The location listener is
 * the main path: it may drop a fix as an implausible speed jump, then checks accuracy against the
 * chosen limit, updates views and accumulates distance, maximum speed and driving time. The
 * listener shares state with the activity through its fields. Preference-driven indices into the
 * public value tables choose its thresholds.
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
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.CharArrayBuffer;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.GpsSatellite;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Parcelable;
import android.os.SystemClock;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.text.format.Time;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.ContextMenu;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.maxmpz.poweramp.player.PowerampAPI;
import com.maxmpz.poweramp.player.RemoteTrackTime;
import com.maxmpz.poweramp.widget.WidgetUtilsLite;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class MainActivity extends Activity implements View.OnClickListener, View.OnLongClickListener,
		View.OnTouchListener, SharedPreferences.OnSharedPreferenceChangeListener {

	/**
	 * Pairs a shortcut Button with its title and an untyped payload; instances are collected in
	 * mShortcutButtons so the buttons can be handled as a list.
	 *
	 * Pairs a button with its title and payload; the title alone decides whether the theme toggles
	 * recolor the button's icon.
	 *
	 * Pairs a button with its title and its action, where data is either the String marker
	 * "exit_to_launcher" or an Intent; setShortcutButton relies on those two types when it
	 * persists data.
	 *
	 * Pairs a shortcut Button with its label and its target, which is a String, an Intent or null.
	 *
	 * Pairs a button with a title and an arbitrary data object.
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
	 *
	 * Sent in the User-Agent header of the image downloads in both network tasks.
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

	/**
	 * When true, the mode toasts also set the mode label text and invalidateOptionsMenu is
	 * skipped.
	 */
	public static boolean mCompatMode;

	/**
	 * Public and static so that other classes can read the display mode, units, compatibility flag
	 * and trial flag without an instance of the activity.
	 *
	 * Values assigned here: 0 after a manual day switch, 1 after a manual night switch, 2 after
	 * updateAutoMode.
	 *
	 * mDisplayUnits picks the unit system everywhere in this class: 0 gives miles, mph and feet, 1
	 * gives kilometres, kph and metres, 2 gives nautical miles, knots and feet; any other value
	 * leaves unit text blank and speeds at 0.
	 */
	public static int mDisplayMode;

	/**
	 * Public and static so other code can switch the theme. mBlinkRunnable reads it on every tick
	 * to choose the blink color.
	 *
	 * Public and static, so it is shared across instances; onClick reads it only to stop the
	 * slider colour from cycling while it is true.
	 *
	 * Static, so every instance of this activity shares it; setScreenBrightness reads it to choose
	 * between the night and day levels.
	 */
	public static boolean mIsInNightMode;

	// Measurement Unit Constants
	public static final int MPH = 0;
	public static final int KPH = 1;
	public static final int KNOTS = 2;

	/**
	 * Indexed by mDisplayUnits, so that field must stay in 0..2; the GPX export appends the chosen
	 * unit to each point's speed text.
	 */
	public static final String[] UNITS_ARRAY = { "mph", "km/h", "knots" };

	/**
	 * Static, so the chosen unit is shared by every instance and readable by other classes; only
	 * values 0 to 2 change the speed label.
	 */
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

	/**
	 * Colors
	 *
	 * Text colour for shortcut buttons that hold a real target; empty and exit_to_launcher slots
	 * use Color.LTGRAY instead.
	 *
	 * Day mode uses WHITE for panel backgrounds and BLACK for text; night mode uses WHITE for
	 * text. BLUE fills the speed layout only in day mode.
	 *
	 * Off-white used for the text of active shortcuts and indicator units; inactive shortcuts use
	 * light grey instead.
	 */
	public static final int WHITE = 0xffeeeeee;

	/**
	 * Colour of the elapsed-time text while playing.
	 */
	public static final int LIGHT_BLUE = 0xff33b5e5;
	public static final int LIGHT_RED = 0xffff4444;
	public static final int GREY = 0xffaaaaaa;
	public static final int BLUE = 0xff0099cc;
	public static final int RED = 0xffcc0000;
	public static final int BLACK = 0xff222222;

	// Selection Lists
	/**
	 * The accuracy, point-interval and point-distance settings store an index into these tables,
	 * not the value itself; for example, index 2 in this table means 50 m.
	 */
	public static final int[] ACCURACY_VALUES = new int[] { 10, 20, 50, 100, 200, 500, 1000, 2000, 5000 };

	public static final int[] MIN_TIME_VALUES = new int[] { 1, 2, 3, 4, 5, 10, 20, 30, 60, 120, 300, 600, 900, 1800 };

	public static final int[] MIN_DISTANCE_VALUES = new int[] { 1, 2, 3, 4, 5, 10, 100 };

	/**
	 * Six opaque ARGB colours available for the slider, one of which is held in mSliderColor.
	 *
	 * Six entries, matching the wrap bound of 5 in onClick; adding a colour means changing that
	 * bound too.
	 *
	 * Indexed by mSliderColor in day mode only, so that index must stay between 0 and 5 or
	 * setBackgroundColor is never reached because the array access throws; night mode ignores it
	 * and uses dark gray.
	 *
	 * Indexed by mSliderColor in day mode, so a stored sliderColor outside 0..5 would throw
	 * ArrayIndexOutOfBoundsException in onResume.
	 */
	public static final int[] SLIDER_COLORS = new int[] { 0xffff4444, 0xff0099cc, 0xff669900, 0xffcc0000, 0xffaa66cc,
			0xffff8800 };

	/**
	 * N appears at both ends so that headings just below 360 degrees, which round up to index 8,
	 * still map to north.
	 *
	 * The second "N" handles bearings from 337.5 up to 360, whose rounded sector index is 8.
	 */
	private static final String[] COMPASS_DIRECTIONS = new String[] { "N", "NE", "E", "SE", "S", "SW", "W", "NW", "N" };

	private static final int PICK_MENU = 0;
	private static final int PICK_APPLICATION = 1;
	private static final int PICK_SHORTCUT = 2;

	/**
	 * One Handler shared by every instance because the field is static.
	 *
	 * Because this Handler is static, one instance serves every MainActivity. Runnables posted to
	 * it stay queued until they are removed, even across activity instances.
	 *
	 * Static, so all instances of the activity share one Handler; onPause removes mBlinkRunnable
	 * from it so no blink step runs after the screen is paused.
	 *
	 * Worker threads post the address Runnables here so the TextViews are changed on the Handler's
	 * looper thread and not on the geocoding thread.
	 *
	 * Static, so every instance of the activity shares one queue; the overlay and blink runnables
	 * are removed before being posted so only one copy of each is pending.
	 */
	private static final Handler mHandler = new Handler();

	/**
	 * Scale factor from dp to pixels; margins below are written as dp times this value, so 4 dp on
	 * a 2.0 density screen gives an 8 pixel margin.
	 *
	 * Screen density, multiplied with dp values below to get pixel margins.
	 */
	public static float mDisplayDensity;

	/**
	 * Zero selects the "_h" landscape center divider images; any other value selects the "_m"
	 * ones.
	 */
	public static int mScreenResolution;

	// Preferences
	/**
	 * Supplies the orientation that picks portrait or landscape images, and the seek bar progress
	 * drawables.
	 */
	private Resources mResources;
	private ImageView mAppLogo;
	private ActionBar mActionBar;
	private PackageManager mPackageManager;

	/** Main */
	private AudioManager mAudioManager;
	private WifiManager mWifiManager;
	private BluetoothAdapter mBluetoothAdapter;
	private UiModeManager mUiModeManager;
	private Vibrator mVibrator;
	private int mScreenBrtModeOnStart;
	private int mNotifVolOnStart;
	private int mMediaVolOnStart;

	/**
	 * Set true only when the stored currentVersion is 0; it stops onResume from overwriting the
	 * default shortcuts with empty stored ones.
	 */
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

	/**
	 * Brightness levels on a 0 to 255 scale; setScreenBrightness divides them by 255 to get the
	 * window's 0.0 to 1.0 fraction.
	 */
	private int mNightBrightness;
	private boolean mFilterGPSSpeed;
	private boolean mBluetoothInitEnabled;

	/**
	 * Records whether the speakerphone was already on, so the IDLE branch of mPhoneStateReceiver
	 * leaves it on after a call.
	 */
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

	/**
	 * Each *InitEnabled flag is paired with a current preference such as mSetMediaVolume, and
	 * onDestroy restores a setting when either flag of the pair is true.
	 */
	private boolean mSetMediaVolume;

	/**
	 * Defaults to the music stream volume read just before it in onResume, so a user who never
	 * picked a value causes no volume change.
	 */
	private int mMediaVolume;
	private boolean mMuteNotifSounds;

	/**
	 * Parsed from the string preference screen_orientation; 0 portrait, 1 landscape, 2 reverse
	 * portrait, 3 reverse landscape, applied only when mDisableRotation is set.
	 */
	private int mScreenOrientation;
	private boolean mCheckGPSStatus;
	private boolean mNotifiedAboutGPS;
	private boolean mNotifiedAboutNetwork;

	/**
	 * mHasNetworkAccess is true whenever any active network info exists, even before that network
	 * is connected.
	 */
	private boolean mHasNetworkAccess;
	private boolean mIsGPSEnabled;
	private boolean mFirstMusicSelection;
	private boolean mShowStreetAddress;

	/**
	 * When mExitOnUndock is set, onResume registers mCarDockStateReceiver for dock events.
	 */
	private boolean mExitOnUndock;

	/**
	 * Read from a string preference with default "4", so a non-numeric stored value makes
	 * Integer.parseInt throw.
	 */
	private int mMinimumAccuracy;
	private int mMinTimeBetweenPts;
	private int mMinDistBetweenPts;
	private int mCurrentScreenId;

	// Measurements
	/**
	 * Must be non-null when GetWeatherInfoTask runs; its coordinates form the weather query.
	 */
	private Location mLocation;

	/**
	 * Cached once both are computed; they are parsed with the pattern chosen from the 12/24-hour
	 * setting, so they are expected in that same form.
	 */
	private String mSunriseTimeStr, mSunsetTimeStr;

	/**
	 * Times are held as longs; the Stored values and the Session values are added together when
	 * they are passed to BackgroundService.
	 *
	 * All four are milliseconds; a shown or saved total is always stored plus session, and stopped
	 * time is total minus driving.
	 */
	private long mSessionTotalTime, mSessionDrivingTime;
	private long mStoredTotalTime, mStoredDrivingTime;

	/**
	 * Trip totals are reloaded from preferences on every resume, defaulting to 0.
	 *
	 * The divisors 1609.344, 1000 and 1852 show mStoredDistance is in metres, and the speed
	 * factors in getDisplaySpeed show mStoredMaxSpeed is in metres per second.
	 */
	private float mStoredDistance;
	private float mStoredMaxSpeed;
	private String mStoredTempC;

	/**
	 * Written by GetWeatherInfoTask on its background thread, together with mStoredTempC and
	 * mStoredWeatherIcon.
	 */
	private String mStoredTempF;
	private Drawable mStoredWeatherIcon;

	/**
	 * Stays 0 until the first fix that meets the accuracy limit; trip timing and distance start
	 * only after it is set. It uses fix timestamps in milliseconds, not the elapsedRealtime clock
	 * used for mLastLocationTime.
	 */
	private long mFirstFixTime;
	private long mFixTime;
	private long mLastLocationTime;
	private double mAltitude;

	/**
	 * mHasGPSFix and mLastLocationTime are reset to false and 0 on every resume, so indicators
	 * wait for a fresh fix.
	 *
	 * The signal icon is only re-themed while this is true; otherwise the icon already shown is
	 * left alone.
	 */
	private boolean mHasGPSFix;
	private int mSecondIndicType;

	/**
	 * mMainIndicType chooses the main indicator: 0 means mOrientationListener is the active sensor
	 * listener and 1 means mPowerConnReceiver is registered, so onPause unregisters only the
	 * matching one.
	 *
	 * Index of the data type shown by the main indicator; 0 and 1 have a sensor listener or
	 * broadcast receiver registered, which must be released before the type changes.
	 *
	 * Last indicator type passed to handleMainIndicSelection, recorded even for types that fall
	 * through to default.
	 *
	 * Each slot type is a code from 0 to 8 that setIndicatorView maps to a statistic; other codes
	 * leave that slot's views as they were.
	 */
	private int mMainIndicType;
	private int mThirdIndicType;

	// Location/Address
	private LocationManager mLocationManager;
	private LocationListener mLocationListener;

	/**
	 * Restored from JSON under lastLocation and lastTrackLocation; mLastLocation also seeds the
	 * sunrise and sunset times.
	 *
	 * Read only while the sunrise and sunset strings are not yet cached.
	 *
	 * Both are saved to preferences as JSON through LocationSerializer.
	 */
	private Location mLastLocation;
	private SensorManager mSensorManager;

	private boolean mIsVehicleMoving;
	private Location mLastTrackLocation;

	// Music Controls
	/**
	 * Time of the last seek command sent, in wall-clock milliseconds; 0 means none has been sent
	 * yet, so the first seek always goes out.
	 */
	private long mLastSeekSentTime;

	/**
	 * Cleared on each resume so a press recorded before pausing does not carry over.
	 */
	private boolean mIsShortcutPressed;

	// Service/Phone State
	private long mStateChangedTime;
	private boolean mIsPhoneRinging;
	private boolean mIsCallReceiverReg;
	private boolean mHasEnoughAccuracy;

	/**
	 * Compared against 10 and 50 to choose the excellent, good or poor signal icon.
	 */
	private int mAccuracy;

	/** Address to display. */
	private Address mAddress;
	private Location mLastAddress;

	/** Address lines joined into one string. */
	private String mAddressString;

	/**
	 * The indicator type values are passed to resetIndicator on long press. mSliderColor indexes
	 * SLIDER_COLORS and stays in 0..5. mShortcutPressed holds the view id of the last shortcut
	 * slot tapped or long-pressed.
	 */
	private int mFifthIndicType;
	private int mSixthIndicType;
	private int mFourthIndicType;

	/**
	 * Index into SLIDER_COLORS, defaulting to 1.
	 */
	private int mSliderColor;

	/**
	 * Default to 0, 1, 2 in slot order here and 3, 4, 5 on the next line when nothing is stored.
	 *
	 * Per-slot data types, each an index into the indic_data_types array chosen from the context
	 * menu and passed to setIndicatorView with that slot's three views.
	 */
	private int mFirstIndicType;

	/**
	 * 0 selects Fahrenheit, any other value Celsius.
	 *
	 * 0 shows Fahrenheit in the main indicator placeholder; any other value shows Celsius.
	 *
	 * Chooses the displayed unit: 0 shows Fahrenheit, any other value shows Celsius.
	 */
	private int mTempScale;
	private boolean mHasChosenTempScale;

	/**
	 * Set to true only after a weather result has been shown successfully.
	 */
	private boolean mHasShownWeather;

	/**
	 * Flags kept in memory only, set once the auto-mode explanation has been shown or a
	 * temperature scale has been picked.
	 */
	private boolean mHasShownAutoInfo;

	// Song Info
	/** Last album title, to avoid loading the same album art again. */
	private String mLastAlbumTitle;

	/**
	 * When true, updateTrackUI shows the album and the folder path instead of the title and
	 * artist.
	 */
	private boolean mIsShowingAlbumInfo;

	/**
	 * Holds a view id, not a list index; it is matched against each button's getId() to find the
	 * button being edited.
	 */
	private int mShortcutPressed;

	/**
	 * mIsShortcutPressed becomes true only after a shortcut intent starts without throwing, and
	 * false when the exit_to_launcher tag finishes the activity.
	 */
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

	/**
	 * True while the user drags the seek bar; hideOverlay checks it so the bar does not fade out
	 * under the finger.
	 */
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

	/**
	 * Every non-null dialog here is dismissed in onDestroy, except mMusicInfoDialog, which is
	 * dismissed only when mIsPowerampInst is false.
	 */
	private AlertDialog mAlertGPSDialog;
	private AlertDialog mTrialAlertDialog;
	private AlertDialog mAlertNetworkDialog;

	private boolean mHasPowerampInit;

	/**
	 * View id of the widget whose context menu was opened last, read back when an item is
	 * selected.
	 */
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
	 *
	 * Position i in this list is tied to the preference keys shortcutTitle + i and shortcutData +
	 * i and to the private icon file i + ".png".
	 *
	 * Scanned by title to see whether an exit-car-mode shortcut already exists, so the picker does
	 * not offer that entry twice.
	 *
	 * Both toggles walk this list; entries with an empty title are skipped, and every other entry
	 * must have a top compound drawable or the recolor step fails.
	 *
	 * List order is the shortcut index i, which also forms the preference keys and icon file
	 * names, so entries must stay in a stable order.
	 */
	private List<ShortcutButton> mShortcutButtons = new ArrayList<ShortcutButton>();

	private Geocoder mGeocoder;

	/**
	 * Keeps the elapsed time moving locally between status broadcasts.
	 */
	private RemoteTrackTime mRemoteTrackTime;
	private Dialog mMusicSelectionDialog;

	private Intent mStatusIntent;

	/**
	 * A reusable builder for track text, created once per activity.
	 *
	 * Holds track text not yet on disk; saveCurrentTrack appends it to mTrackLogFile and empties
	 * it only after the write succeeds.
	 *
	 * Holds logged track lines until the length check in the listener calls saveCurrentTrack.
	 */
	private StringBuilder mTrackBuffer = new StringBuilder();

	/**
	 * Starts true, so until something sets it false the music screen treats playback as paused.
	 *
	 * Starts true so the screen treats the player as paused until a status broadcast says
	 * otherwise.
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

	/** Cached intents. */
	private Intent mTrackIntent;
	private MyGPSStatusListener mGPSStatusListener;

	/**
	 * When this is null, the selection button opens the player's list screen with no data.
	 * Otherwise its "catUri" parcelable decides what the selection panel shows.
	 *
	 * The "track" bundle from the latest track broadcast; null when there is no broadcast or no
	 * bundle, which makes updateTrackUI show the placeholder strings.
	 *
	 * Read for its "album" and "artist" strings when populateWithFiles is called with source 1.
	 */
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

	/**
	 * Both log pruning and export list the folder through this filter, so only names it accepts
	 * are ever deleted or exported.
	 */
	private FilenameFilter mLogExtensionFilter;

	/**
	 * Holds the result of the most recent filtered listing of the log folder; null when that
	 * listing failed.
	 *
	 * After exportTrackFile runs, this holds the log names sorted newest-name-first.
	 */
	private String[] mLogFilesList;

	/**
	 * Stays null until the first non-empty flush, which creates the file; later flushes append to
	 * that same file.
	 *
	 * Set by performTrackExport to the log file it reads from the app's external files folder.
	 */
	private File mTrackLogFile;

	private SimpleDateFormat mTrackDateFmt;
	private SimpleDateFormat mTrackTimeFmt;

	private DecimalFormat mCoordFormat;

	/**
	 * The first three flags must all be true before commands go to the com.maxmpz.audioplayer
	 * service. mIsShowingAlbumInfo flips on each track_info tap, and mFirstMusicSelection gates
	 * the one-time tip dialog.
	 */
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

	/**
	 * Show network problem message.
	 *
	 * Posted when the geocoder call throws.
	 */
	private final Runnable mNetworkProblem = new Runnable() {
		public void run() {
			mAddressLine0.setText(R.string.network_problem);
			mAddressLine1.setText(R.string.unable_to_get_address);
		}
	};

	/**
	 * Shows that the address could not be determined.
	 *
	 * Posted when the geocoder succeeds but returns no address.
	 */
	private final Runnable mUnableToGetAddress = new Runnable() {
		public void run() {
			mAddressLine0.setText(R.string.unable_to_get_address);
			mAddressLine1.setText(R.string.where_are_you);
		}
	};

	/**
	 * Keeps the latest broadcast in mTrackIntent before processTrackIntent reads it, so the
	 * handler always works on the newest intent.
	 *
	 * Each receiver saves its intent before updating, so the update methods and later redraws
	 * always read the latest broadcast from the fields.
	 */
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
	 *
	 * Posted by holdOverlay; when it fires during a drag, hideOverlay does nothing and the overlay
	 * stays until another hide is scheduled.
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
					final String query = Uri.encode(artist == null ? album : artist + " " + album);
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
			mTrackTimeFmt = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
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
    		mScreenResolution = SCREEN_RES_HIGH;
 	 		} else if ((ori == Configuration.ORIENTATION_PORTRAIT && screenHeight >= 800) || (ori == Configuration.ORIENTATION_LANDSCAPE && screenHeight >= 480)) {
    		mScreenResolution = SCREEN_RES_MEDIUM;
 	 		} else {
 	 			mScreenResolution = SCREEN_RES_LOW;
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
				case SCREEN_RES_HIGH:
					screen = inflater.inflate(R.layout.apps_high_res, null);
					break;
				case SCREEN_RES_MEDIUM: case SCREEN_RES_LOW:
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
			case SCREEN_RES_HIGH:
				screen = inflater.inflate(R.layout.gps_high_res, null);
				break;
			case SCREEN_RES_MEDIUM: case SCREEN_RES_LOW:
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
				case SCREEN_RES_HIGH:
					screen = inflater.inflate(R.layout.music_high_res, null);
					break;
				case SCREEN_RES_MEDIUM: case SCREEN_RES_LOW:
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
			mSelectionScreen.setTag(TAG_FILES);

		  // Screen slider footers
		  mCurrentScreen = (TextView)findViewById(R.id.current_screen);
		  mNextScreen = (TextView)findViewById(R.id.next_screen);
		  mPrevScreen = (TextView)findViewById(R.id.prev_screen);

		  // Returning to last screen
	    mCurrentScreenId = settings.getInt("currentScreen", SCREEN_GPS);
		mHasShownAppsInfo = settings.getBoolean("hasShownAppsInfo", false);
		mHasShownMusicInfo = settings.getBoolean("hasShownMusicInfo", false);
		mHasShownPampInfo = settings.getBoolean("hasShownPampInfo", false);

			MyPagerAdapter myAdapter = new MyPagerAdapter(screens);
			ViewPager myPager = (ViewPager)findViewById(R.id.view_pager);
			myPager.setAdapter(myAdapter);
			ViewPager.OnPageChangeListener pageListener = new ViewPager.OnPageChangeListener() {
				LinearLayout prevScreenLayout = (LinearLayout)findViewById(R.id.prev_screen_layout);
				LinearLayout nextScreenLayout = (LinearLayout)findViewById(R.id.next_screen_layout);
				@Override
				public void onPageSelected(int position) {
					int tag = (Integer)mSelectionScreen.getTag();
	        switch (position) {
	        	case SCREEN_APPS:
	        		prevScreenLayout.setVisibility(View.INVISIBLE);
							mCurrentScreen.setText(R.string.apps);
							mNextScreen.setText(R.string.gps);
							mCurrentScreenId = SCREEN_APPS;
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
					  case SCREEN_GPS:
					  	mPrevScreen.setText(R.string.apps);
							prevScreenLayout.setVisibility(View.VISIBLE);
							mCurrentScreen.setText(R.string.gps);
							if (mSelectionScreen.getVisibility() == View.VISIBLE) {
								if (tag == TAG_FOLDERS)
									mNextScreen.setText(R.string.albums);
								else
									mNextScreen.setText(R.string.tracks);
							} else {
								mNextScreen.setText(R.string.music);
							}
							nextScreenLayout.setVisibility(View.VISIBLE);
				  		mCurrentScreenId = SCREEN_GPS;
				  		break;
					  case SCREEN_MUSIC:
					  	mPrevScreen.setText(R.string.gps);
					  	if (mSelectionScreen.getVisibility() == View.VISIBLE) {
							if (tag == TAG_FOLDERS)
								mCurrentScreen.setText(R.string.albums);
							else
								mCurrentScreen.setText(R.string.tracks);
						} else {
							mCurrentScreen.setText(R.string.music);
						}
					  	nextScreenLayout.setVisibility(View.INVISIBLE);
					  	mCurrentScreenId = SCREEN_MUSIC;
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
			};
			myPager.setOnPageChangeListener(pageListener);
			myPager.setCurrentItem(mCurrentScreenId);
			// The pager starts on page 0 and reports no change for it
			if (mCurrentScreenId == SCREEN_APPS) pageListener.onPageSelected(SCREEN_APPS);
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	// Creates folder thumbnails off the UI thread
	/**
	 * Runs createFoldersThumbs off the UI thread and reports nothing back when done.
	 */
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
		mDisplayMode = settings.getInt("displayMode", DISPLAY_MODE_DAY);
		mIsInNightMode = settings.getBoolean("isInNightMode", false);
		mMainIndicType = settings.getInt("mainIndicType", HEADING);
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
	        mTrackTitle.setText(R.string.track_title);
	        mArtistName.setText(R.string.artist_name);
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
						// Data other than exit_to_launcher is an Intent stored in URI form; a
						// URISyntaxException keeps an empty Intent as the tag.
						if(!data.equals("exit_to_launcher")) // To store intent shortcuts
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
		mTempScale = settings.getInt("tempScale", FAHRENHEIT);

		mFirstIndicType = settings.getInt("firstIndicType", ODOMETER);
		mSecondIndicType = settings.getInt("secondIndicType", TOTAL_TIME);
		mThirdIndicType = settings.getInt("thirdIndicType", DRIVING_TIME);
		mFourthIndicType = settings.getInt("fourthIndicType", STOPPED_TIME);
		mFifthIndicType = settings.getInt("fifthIndicType", OVERALL_AVG);
		
		// The sixth indicator defaults to type 5, completing the 0..5 default order.
		mSixthIndicType = settings.getInt("sixthIndicType", DRIVING_AVG);
		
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
			case PORTRAIT:
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
				break;
			case LANDSCAPE:
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
				break;
			case REVERSE_PORTRAIT:
				// Reverse portrait needs API level 9 or later; older devices fall back to plain
				// portrait.
				if(Build.VERSION.SDK_INT >= 9)
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
				else
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
				break;
			case REVERSE_LANDSCAPE:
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
		case MPH:
			mSpeedUnits.setText(R.string.mph);
			break;
		case KPH:
			mSpeedUnits.setText(R.string.kph);
			break;
		case KNOTS:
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
	        if(mMainIndicType == WEATHER)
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
	    case DISPLAY_MODE_DAY:
			toggleDayMode(false, false);
	    	break;
	    case DISPLAY_MODE_NIGHT:
			toggleNightMode(false, false);
	    	break;
	    case DISPLAY_MODE_AUTO:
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

	@Override
	public void onPause() {
		super.onPause();
		// Location updates and GPS status callbacks stop on every pause, whether or not the
		// background service takes over afterwards.
		mLocationManager.removeUpdates(mLocationListener);
		mLocationManager.removeGpsStatusListener(mGPSStatusListener);

		if (mMainIndicType == HEADING) {
			mSensorManager.unregisterListener(mOrientationListener);
		}
		if (mMainIndicType == BATTERY_LEVEL) {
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
			case TAG_FILES:
			case TAG_FOLDERS:
				Animation fadeOut = AnimationUtils.loadAnimation(this,
						android.R.anim.fade_out);
				mSelectionScreen.startAnimation(fadeOut);
				mSelectionScreen.setVisibility(View.GONE);
				setScreenTitle(getString(R.string.music));
				value = false;
				break;
			case TAG_FOLDERS_FILES:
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
		case DISPLAY_MODE_DAY:
			drawable = R.drawable.ic_display_mode_day;
			menu.findItem(R.id.menu_display_mode).setIcon(drawable);
			break;
		case DISPLAY_MODE_NIGHT:
			drawable = R.drawable.ic_display_mode_night;
			menu.findItem(R.id.menu_display_mode).setIcon(drawable);
			break;
		case DISPLAY_MODE_AUTO:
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

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
        switch (item.getItemId())
        {
        	// switch to the next display mode
			case R.id.menu_display_mode:
				// Cycles the display mode: mode 0 calls toggleNightMode, mode 1 goes to auto mode
				// and mode 2 calls toggleDayMode.
				switch(mDisplayMode)
				{
					case DISPLAY_MODE_DAY:
						toggleNightMode(false, true);
						break;
					
					case DISPLAY_MODE_NIGHT:
						// The first time auto mode is chosen, the explanation dialog is shown and
						// updateAutoMode gets false; every later time it gets true.
						if (!mHasShownAutoInfo)
						{
							// show a dialog explaining how auto mode works
							AlertDialog.Builder builder = new AlertDialog.Builder(this);
							builder.setTitle(R.string.auto_display_mode).setMessage(R.string.auto_mode_info)
								.setCancelable(false)
								.setNeutralButton(getString(R.string.ok), new DialogInterface.OnClickListener()
								{
									@Override
									public void onClick(DialogInterface dialog, int id)
									{
										dialog.cancel();
									}
								});
							mAutoInfoDialog = builder.create();
							mAutoInfoDialog.show();
							mHasShownAutoInfo = true;
							updateAutoMode(false);
						}
						else
						{
							updateAutoMode(true);
						}
						break;
		
					case DISPLAY_MODE_AUTO:
						toggleDayMode(false, true);
						break;
				}
				break;				
			
			case R.id.menu_settings:
				startActivity(new Intent(this, SettingsActivity.class));
				break;
				
			// reset the total distance and total driving time
			case R.id.menu_reset_distance:
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle(R.string.reset_distance).setMessage(R.string.confirm_reset_distance)
					.setCancelable(false)
					.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int id)
						{
							// Clears both the stored totals and the current session's counters
							// together with the first-fix time, so that no total is rebuilt from
							// old session values; the maximum speed is kept.
							mStoredDistance = 0.0f;
							mStoredDrivingTime = 0;
							mStoredTotalTime = 0;
							mFirstFixTime = 0;
							mSessionDrivingTime = 0;
							mSessionTotalTime = 0;
							// Refreshes every indicator so the zeroed values appear at once,
							// before the toast.
							updateIndicatorViews();
							
							Toast.makeText(getApplicationContext(), R.string.distance_time_reset, Toast.LENGTH_LONG)
								.show();
						}
					}
				).setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id)
					{
						dialog.cancel();
					}
				});
				mClearDataDialog = builder.create();
				mClearDataDialog.show();
				break;
				
			case R.id.menu_reset_max:
				builder = new AlertDialog.Builder(this);
				builder.setTitle(R.string.reset_max_speed).setMessage(R.string.confirm_reset_max)
					.setCancelable(false)
					.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int id)
						{
							// Only the maximum speed is zeroed; distance and times stay as they
							// were.
							mStoredMaxSpeed = 0.0f;
							updateIndicatorViews();
							
							Toast.makeText(getApplicationContext(), R.string.max_speed_reset, Toast.LENGTH_LONG)
								.show();
						}
					}
				).setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id)
					{
						dialog.cancel();
					}
				});
				mClearDataDialog = builder.create();
				mClearDataDialog.show();
				break;
				
			// delete the log file
			case R.id.clear_log_file:
			{
				AlertDialog.Builder alert = new AlertDialog.Builder(this);	
				alert.setTitle(R.string.clear_log_file)
					.setMessage(R.string.confirm_clear_log_file)
					.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int whichButton)
						{
							// get the external files directory on the sdcard
							File folder = new File(Environment.getExternalStorageDirectory() + 
								"/Android/data/com.dornefen.indrive/files/");
							
							if (folder.exists())
							{
				            	// Lists only names that pass mLogExtensionFilter; File.list
				            	// returns null when the folder cannot be read, hence the null
				            	// check.
				            	mLogFilesList = folder.list(mLogExtensionFilter);
				            	if ((mLogFilesList != null) && (mLogFilesList.length > 0))
				            	{
				            		// Only the first name in the listing is deleted; the order of
				            		// File.list results is not defined.
				            		File file = new File(folder, mLogFilesList[0]);
									file.delete();
				            	}
							}

							Toast.makeText(getApplicationContext(), R.string.log_file_cleared, Toast.LENGTH_LONG)
								.show();
						}
					})
					.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int whichButton)
						{
							// do nothing
						}
					}).show();
			}
			break;		
							
			case R.id.menu_clear_all:
				builder = new AlertDialog.Builder(this);
				builder.setTitle(R.string.clear_data).setMessage(R.string.confirm_clear_all)
					.setCancelable(false)
					.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int id)
						{
							// Clears everything the two reset entries clear together, then deletes
							// the log file the same way as the clear-log entry before the views
							// are refreshed.
							mStoredDistance = 0.0f;
							mStoredDrivingTime = 0;
							mStoredTotalTime = 0;
							mFirstFixTime = 0;
							mSessionDrivingTime = 0;
							mSessionTotalTime = 0;
							mStoredMaxSpeed = 0.0f;

							// get the external files directory on the sdcard
							File folder = new File(Environment.getExternalStorageDirectory() + 
								"/Android/data/com.dornefen.indrive/files/");
							
							if (folder.exists())
							{
				            	mLogFilesList = folder.list(mLogExtensionFilter);
				            	if ((mLogFilesList != null) && (mLogFilesList.length > 0))
				            	{
				            		File file = new File(folder, mLogFilesList[0]);
									file.delete();
				            	}
							}

							updateIndicatorViews();
							
							Toast.makeText(getApplicationContext(), R.string.all_data_cleared, Toast.LENGTH_LONG)
								.show();
						}
					}
				).setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id)
					{
						dialog.cancel();
					}
				});
				mClearDataDialog = builder.create();
				mClearDataDialog.show();
				break;
				
			// share the current location
			case R.id.menu_share_location:
				// Hands the last known location and address text to ShareActivity as extras;
				// either may still be null if no fix or address has arrived.
				Intent i = new Intent(this, ShareActivity.class);
				i.putExtra("last_location", mLocation);
				i.putExtra("address_string", mAddressString);
				startActivity(i);
				break;

			case R.id.menu_help:
				startActivity(new Intent(this, HelpActivity.class));
				break;
	
			case R.id.menu_about:
				startActivity(new Intent(this, AboutActivity.class));
				break;
				
			case R.id.menu_changelog:
				startActivity(new Intent(this, ChangelogActivity.class));
				break;
				
			case R.id.menu_buy_full_version:
				// Opens the store page of the unlocker package in a new task and then finishes
				// this activity, so returning from the store does not resume this screen.
				Intent buyIntent = new Intent(Intent.ACTION_VIEW,
					Uri.parse("market://details?id=com.dornefen.indrive.unlocker"));
				buyIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK); 
				startActivity(buyIntent);
				finish();
				break;	            
	
		}
        
	    // Every handled item falls through to the superclass result instead of returning true.
	    return super.onOptionsItemSelected(item);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
	{
		super.onCreateContextMenu(menu, v, menuInfo);

		String[] choices;
		switch (v.getId())
		{
			// Menu item ids are the array indices 0 to n-1, so the selected id can be used
			// directly as the units or type index; for example, the third display unit gets id 2,
			// which means knots.
			case R.id.speed_layout:
				menu.setHeaderTitle(R.string.select_display_units);
				choices = mResources.getStringArray(R.array.display_units);
				for (int i=0; i<choices.length; i++)
				{
					menu.add(0, i, i, choices[i]);
				}
				break;
			case R.id.main_indic_layout:
				menu.setHeaderTitle(R.string.select_data_to_display);
				choices = mResources.getStringArray(R.array.main_indic_types);
				for (int i=0; i<choices.length; i++)
				{
					menu.add(0, i, i, choices[i]);
				}
				break;
			// Every other view registered for a context menu is taken to be one of the six
			// indicator slots and gets the common data-type list.
			default:
				menu.setHeaderTitle(R.string.select_data_to_display);
				choices = mResources.getStringArray(R.array.indic_data_types);
				for (int i=0; i<choices.length; i++)
				{
					menu.add(0, i, i, choices[i]);
				}
				break;
		}
		// Saved because onContextItemSelected receives only the MenuItem, not the view that was
		// long-pressed.
		mContextItemId = v.getId();
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		switch(mContextItemId)
		{
			case R.id.speed_layout:
				// Stores the unit index and sets the speed label to match; updateIndicatorViews
				// then redraws the other values in the new unit.
				mDisplayUnits = item.getItemId();
				switch(mDisplayUnits)
				{
					case MPH:
						mSpeedUnits.setText(R.string.mph);
						break;
						
					case KPH:
						mSpeedUnits.setText(R.string.kph);
						break;
						
					case KNOTS:
						mSpeedUnits.setText(R.string.knots);
						break;
				}
				updateIndicatorViews();
				break;
	
			case R.id.main_indic_layout:
				// The user tried to change the main indicator to temperature (type 2) - if a
				// temperature scale has already been chosen, let them change it. Otherwise
				// we need to show a dialog to pick a temperature scale first
				final int type = item.getItemId();
				// Type 2 is temperature; it needs a scale first, so the switch is delayed until
				// the non-cancelable chooser is answered.
				if ((type == WEATHER) && !mHasChosenTempScale)
				{
					// get the selected temperature scale first
					AlertDialog.Builder builder = new AlertDialog.Builder(this);
					builder.setTitle(R.string.select_temp_scale).setCancelable(false)
						.setItems(R.array.temp_scales, new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								// set the temperature scale based on the user's selection
								mTempScale = which;
								mHasChosenTempScale = true;
								dialog.cancel();
	
								// stop the listener of the previous main indicator type
								int prevType = mMainIndicType;
								if (prevType == HEADING)
								{
									// Type 0 uses the orientation sensor listener and type 1 uses
									// the power-connection receiver; other types register nothing
									// here, so nothing is released for them.
									mSensorManager.unregisterListener(mOrientationListener);
								}
								else if (prevType == BATTERY_LEVEL)
								{
									unregisterReceiver(mPowerConnReceiver);
								}
								
								handleMainIndicSelection(type);
							}	
						});
					mTempScaleChooser = builder.create();
					mTempScaleChooser.show();	
				}
				else
				{
					// stop the listener of the previous main indicator type
					int prevType = mMainIndicType;
					if (prevType == HEADING)
					{
						mSensorManager.unregisterListener(mOrientationListener);
					}
					else if (prevType == BATTERY_LEVEL)
					{
						unregisterReceiver(mPowerConnReceiver);
					}
					
					handleMainIndicSelection(type);
				}
				break;
			
			case R.id.first_indic_layout:
				// Each slot case stores its new type and redraws only that slot's title, value and
				// units views.
				mFirstIndicType = item.getItemId();
				setIndicatorView(mFirstIndicType, mFirstIndicTitle,
						mFirstIndicValue, mFirstIndicUnits);
				break;
				
			case R.id.second_indic_layout:
				mSecondIndicType = item.getItemId();
				setIndicatorView(mSecondIndicType, mSecondIndicTitle,
						mSecondIndicValue, mSecondIndicUnits);
				break;
				
			case R.id.third_indic_layout:
				mThirdIndicType = item.getItemId();
				setIndicatorView(mThirdIndicType, mThirdIndicTitle,
						mThirdIndicValue, mThirdIndicUnits);
				break;
	
			case R.id.fourth_indic_layout:
				mFourthIndicType = item.getItemId();
				setIndicatorView(mFourthIndicType, mFourthIndicTitle,
						mFourthIndicValue, mFourthIndicUnits);
				break;
	
			case R.id.fifth_indic_layout:
				mFifthIndicType = item.getItemId();
				setIndicatorView(mFifthIndicType, mFifthIndicTitle,
						mFifthIndicValue, mFifthIndicUnits);
				break;
				
			case R.id.sixth_indic_layout:
				mSixthIndicType = item.getItemId();
				setIndicatorView(mSixthIndicType, mSixthIndicTitle,
						mSixthIndicValue, mSixthIndicUnits);
				break;
		}

		return super.onContextItemSelected(item);
	}

	/**
	 * Handles every tap wired to this listener. A shared pre-step shows the overlay and vibrates,
	 * then independent id checks pick the action; several of them return early only in the
	 * music-selection branch.
	 */
	public void onClick(View v) {
		final int id = v.getId();

		// Check if it's one of the buttons or surface view
		ViewGroup greatGrandparent = (ViewGroup) v.getParent().getParent().getParent();
		// A tap on the music screen or its descendants, except the selection button, shows the
		// overlay if hidden. It then keeps the overlay up for 3000 ms, and only while the player
		// is ready.
		if (mIsPowerampInst && mIntegrateWithPamp && mHasPowerampInit
				&& (id == R.id.music_screen || (greatGrandparent.getId() == R.id.music_screen && id != R.id.selection_button))) {
			if (mOverlayBar.getVisibility() == View.INVISIBLE)
				showOverlay();
			holdOverlay(3000);
		}

		// Gives 50 ms of feedback for every tap except the music screen and the slider, which are
		// background surfaces.
		if (mVibrateOnPress && id != R.id.music_screen && id != R.id.screen_slider)
			mVibrator.vibrate(50);

		switch (id) {
		case R.id.coords_accuracy:
			// Sharing needs a fix; without one only a toast appears. The last location and address
			// string travel as extras to ShareActivity.
			if (mHasGPSFix) {
				Intent intent1 = new Intent(this, ShareActivity.class);
				intent1.putExtra("last_location", mLocation);
				intent1.putExtra("address_string", mAddressString);
				startActivity(intent1);
			} else
				Toast.makeText(getApplicationContext(), R.string.location_is_unknown, Toast.LENGTH_LONG).show();
			break;
		case R.id.address_view:
			// With GPS off, the system location settings open instead. With GPS on but no fix, a
			// toast shows. With a fix, a geo URI opens that puts the coordinates both in the map
			// position and in the query, with a label.
			if (mIsGPSEnabled)
				if (mHasGPSFix) {
					String lat = LocationUtils.getPlainDD(mLocation.getLatitude());
					String lon = LocationUtils.getPlainDD(mLocation.getLongitude());
					String uri = "geo:" + lat + "," + lon + "?q=" + lat + "," + lon + " (" + getString(R.string.my_location) + ")";
					Intent intent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(uri));
					startActivity(intent);
				} else
					Toast.makeText(getApplicationContext(), R.string.location_is_unknown, Toast.LENGTH_LONG).show();
			else
				startActivity(new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS));
			break;
		// A plain tap opens the indicator's context menu; a long press on the same layout resets
		// it instead.
		case R.id.speed_layout:
			mSpeedLayout.showContextMenu();
			break;
		case R.id.main_indic_layout:
			mMainIndicLayout.showContextMenu();
			break;
		case R.id.first_indic_layout:
			mFirstIndicLayout.showContextMenu();
			break;
		case R.id.second_indic_layout:
			mSecondIndicLayout.showContextMenu();
			break;
		case R.id.third_indic_layout:
			mThirdIndicLayout.showContextMenu();
			break;
		case R.id.fourth_indic_layout:
			mFourthIndicLayout.showContextMenu();
			break;
		case R.id.fifth_indic_layout:
			mFifthIndicLayout.showContextMenu();
			break;
		case R.id.sixth_indic_layout:
			mSixthIndicLayout.showContextMenu();
			break;
		}

		// Change slider color
		if (id == R.id.screen_slider && !mIsInNightMode) {
			// Cycles through the colours: from index 5 the increment gives 6, which is over 5, so
			// the index returns to 0.
			mSliderColor++;
			if (mSliderColor > 5)
				mSliderColor = 0;
			mScreenSlider.setBackgroundColor(SLIDER_COLORS[mSliderColor]);
		}

		// Change album info states
		if (id == R.id.track_info && mIsPowerampInst && mIntegrateWithPamp && mHasPowerampInit) {
			mIsShowingAlbumInfo = !mIsShowingAlbumInfo;
			updateTrackUI();
		} else if (!mIsPowerampInst && mIntegrateWithPamp && id == R.id.track_info) {
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.maxmpz.audioplayer"));
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(intent);
		}
		
		/*
		 * Music selection functions 
		 */
		if (id == R.id.selection_button) {

			// With no track known, the player's list screen opens at its default and the method
			// returns before any panel work.
			if (mCurrentTrack == null) {
				Intent intent = new Intent();
				intent.setClassName("com.maxmpz.audioplayer", "com.maxmpz.audioplayer.PlayListActivity");
				intent.setAction("com.maxmpz.audioplayer.ACTION_SHOW_LIST");
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(intent);
				return;
			}

			Uri catUri = mCurrentTrack.getParcelable("catUri");
			// Only the URI's path is reparsed, and the segment count decides the case. For a path
			// such as /a/b/folders/42/x, five segments give catName "folders" and id2 42. Three
			// segments starting with "playlists", or any count other than three and five, hand the
			// URI to the player's list screen and return.
			List<String> segments = Uri.parse(catUri.getPath()).getPathSegments();
			String catName = null;
			long id2 = 0;

			switch (segments.size()) {
			default:
			case 1:
			case 2:
				Intent intent = new Intent();
				intent.setClassName("com.maxmpz.audioplayer", "com.maxmpz.audioplayer.PlayListActivity");
				intent.setAction("com.maxmpz.audioplayer.ACTION_SHOW_LIST");
				intent.setData(catUri);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(intent);
				return;
			case 3:
				if (segments.get(0).equals("playlists")) {
					Intent intent2 = new Intent();
					intent2.setClassName("com.maxmpz.audioplayer", "com.maxmpz.audioplayer.PlayListActivity");
					intent2.setAction("com.maxmpz.audioplayer.ACTION_SHOW_LIST");
					intent2.setData(catUri);
					intent2.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(intent2);
					return;
				} else {
					catName = segments.get(0);
					id2 = Long.parseLong(segments.get(1));
				}
				break;
			case 5:
				catName = segments.get(2);
				id2 = Long.parseLong(segments.get(3));
				break;
			}

			// 0 for a folder category, 1 for anything else
			int sourceType = (catName.equals("folders") ? TYPE_FOLDERS : TYPE_ALBUMS);

			// The id and source type go to populateWithFiles. Only on success does the panel
			// slide up from one own-height below to its place over 500 ms, with the header shown
			// and the title set to tracks.
			if (populateWithFiles(id2, sourceType)) {
				TranslateAnimation slideUp = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f,
						Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 1.0f,
						Animation.RELATIVE_TO_SELF, 0.0f);
				slideUp.setDuration(500);

				mSelectionHeader.setVisibility(View.VISIBLE);

				mSelectionScreen.startAnimation(slideUp);
				mSelectionScreen.setVisibility(View.VISIBLE);

				setScreenTitle(getString(R.string.tracks));

				// The tag is set to 0 only on this tap path; the long-press path that opens the
				// same panel sets no tag.
				mSelectionScreen.setTag(TAG_FILES);

				// The tip shows once per activity instance, because the flag is cleared right
				// after. The dialog is kept in a field.
				if (mFirstMusicSelection) {
					AlertDialog.Builder builder = new AlertDialog.Builder(this);
					builder.setTitle(R.string.quick_tip).setMessage(R.string.selection_tip).setCancelable(false)
							.setNeutralButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {
									dialog.cancel();
								}
							});
					mMusicSelectionDialog = builder.create();
					mMusicSelectionDialog.show();

					mFirstMusicSelection = false;
				}
			} else {
				Toast.makeText(getApplicationContext(), R.string.something_went_wrong, Toast.LENGTH_LONG).show();
			}
		}

		// The button's selected state is the only record of shuffle read here. Tapping sends the
		// opposite value (0 or 1) and flips the state, so it must match the player's state to stay
		// in step.
		if (id == R.id.shuffle_button) {
			if (mShuffleButton.isSelected()) {
				startService(new Intent("com.maxmpz.audioplayer.API_COMMAND").putExtra("cmd", 9).putExtra("shuffle", 0));
				Toast.makeText(getApplicationContext(), "Shuffle Off", 1).show();
				mShuffleButton.setSelected(false);
			} else {
				startService(new Intent("com.maxmpz.audioplayer.API_COMMAND").putExtra("cmd", 9).putExtra("shuffle", 1));
				Toast.makeText(getApplicationContext(), "Shuffle All Available Songs", 1).show();
				mShuffleButton.setSelected(true);
			}
		} else if (id == R.id.poweramp_button) {
			Intent intent = new Intent();
			intent.setClassName("com.maxmpz.audioplayer", "com.maxmpz.audioplayer.PlayerUIActivity");
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(intent);
		} else if (id == R.id.repeat_button) {
			// Works like shuffle, but switching on sends repeat value 3 and switching off sends 0.
			if (mRepeatButton.isSelected()) {
				startService(new Intent("com.maxmpz.audioplayer.API_COMMAND").putExtra("cmd", 8).putExtra("repeat", 0));
				mRepeatButton.setSelected(false);
				Toast.makeText(getApplicationContext(), "Repeat Off", 1).show();
			} else {
				startService(new Intent("com.maxmpz.audioplayer.API_COMMAND").putExtra("cmd", 8).putExtra("repeat", 3));
				Toast.makeText(getApplicationContext(), "Repeat Song", 1).show();
				mRepeatButton.setSelected(true);
			}
		}

		// Pamp command
		if (id == R.id.play_button) {
			// Without a ready player, the tap falls back to a broadcast of togglepause, next or
			// previous to the music service command action.
			if (mIsPowerampInst && mIntegrateWithPamp && mHasPowerampInit)
				startService(new Intent("com.maxmpz.audioplayer.API_COMMAND").putExtra("cmd", 1));
			else {
				Intent i = new Intent("com.android.music.musicservicecommand");
				i.putExtra("command", "togglepause");
				sendBroadcast(i);
			}
		} else if (id == R.id.next_button) {
			if (mIsPowerampInst && mIntegrateWithPamp && mHasPowerampInit) 
				startService(new Intent("com.maxmpz.audioplayer.API_COMMAND").putExtra("cmd", 4));
			else {
				Intent i = new Intent("com.android.music.musicservicecommand");
				i.putExtra("command", "next");
				sendBroadcast(i);
			}
		} else if (id == R.id.prev_button) {
			if (mIsPowerampInst && mIntegrateWithPamp && mHasPowerampInit) 
				startService(new Intent("com.maxmpz.audioplayer.API_COMMAND").putExtra("cmd", 5));
			else {
				Intent i = new Intent("com.android.music.musicservicecommand");
				i.putExtra("command", "previous");
				sendBroadcast(i);
			}
		}

		// Shortcuts
		switch (id) {
		case R.id.shortcut_button1:
		case R.id.shortcut_button2:
		case R.id.shortcut_button3:
		case R.id.shortcut_button4:
		case R.id.shortcut_button5:
		case R.id.shortcut_button6:
		case R.id.shortcut_button7:
		case R.id.shortcut_button8:
		case R.id.shortcut_button9:
		case R.id.shortcut_button10:
		case R.id.shortcut_button11:
		case R.id.shortcut_button12:
		case R.id.shortcut_button13:
		case R.id.shortcut_button14:
		case R.id.shortcut_button15:
		case R.id.shortcut_button16:
		case R.id.shortcut_button17:
		case R.id.shortcut_button18:
		case R.id.shortcut_button19:
		case R.id.shortcut_button20:
		case R.id.shortcut_button21:
		case R.id.shortcut_button22:
		case R.id.shortcut_button23:
		case R.id.shortcut_button24:
		case R.id.shortcut_button25:
		case R.id.shortcut_button26:
		case R.id.shortcut_button27:
		case R.id.shortcut_button28:
		case R.id.shortcut_button29:
		case R.id.shortcut_button30:
			// An empty slot opens the picker. Names and icons go into two parallel lists in the
			// same order, so index i of one matches index i of the other. Exit car mode comes
			// first, but only in car mode and when no existing shortcut has that title;
			// Applications is always last.
			if (v.getTag() == null) {
				Bundle bundle = new Bundle();

				ArrayList<String> shortcutNames = new ArrayList<String>();
				ArrayList<Intent.ShortcutIconResource> shortcutIcons = new ArrayList<Intent.ShortcutIconResource>();

				boolean found = false;
				for (int i = 0; i < mShortcutButtons.size(); i++) {
					final ShortcutButton button = mShortcutButtons.get(i);
					if (button.title.equals(getString(R.string.exit_car_mode))) {
						found = true;
						break;
					}
				}
				if (!found && mIsInCarMode) {
					shortcutNames.add(getString(R.string.exit_car_mode));
					shortcutIcons.add(Intent.ShortcutIconResource.fromContext(this, R.drawable.ic_exit_car_mode));
				}

				shortcutNames.add(getString(R.string.applications));
				shortcutIcons.add(Intent.ShortcutIconResource.fromContext(this,
							android.R.drawable.sym_def_app_icon));
				
				bundle.putStringArrayList(Intent.EXTRA_SHORTCUT_NAME, shortcutNames);
				bundle.putParcelableArrayList(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, shortcutIcons);
				
				Intent pickIntent = new Intent(MainActivity.this, PickerActivity.class);
				pickIntent.putExtra(Intent.EXTRA_INTENT, new Intent(Intent.ACTION_CREATE_SHORTCUT));
				pickIntent.putExtra(Intent.EXTRA_TITLE, getString(R.string.pick_shortcut));
				
				pickIntent.putExtras(bundle);
				
				startActivityForResult(pickIntent, 0);
			} else if (v.getTag() instanceof String) {
				final String tag = (String) v.getTag();
				if (tag.equals("exit_to_launcher")) {
					finish();
					mIsShortcutPressed = false;
				}
			} else {
				// Any tag that is neither null nor a String is cast to Intent. A privileged call
				// action is rewritten to a plain call before the launch.
				Intent intent = (Intent) v.getTag();
				if ("android.intent.action.CALL_PRIVILEGED".equals(intent.getAction()))
					intent.setAction("android.intent.action.CALL");
				
				// hack for pandora
				if (intent.getComponent() != null && intent.getComponent().getClassName().equals("com.pandora.android.Main")) {
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					intent.addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
				}
				
				// If the launch fails, a toast explains why and mIsShortcutPressed keeps its
				// previous value.
				try {
					startActivity(intent);
					mIsShortcutPressed = true;
				} catch (ActivityNotFoundException e) {
					Toast.makeText(getApplicationContext(), R.string.cannot_find_req_app, Toast.LENGTH_LONG).show();
				} catch (SecurityException e) {
					Toast.makeText(getApplicationContext(), R.string.requires_system_perms, Toast.LENGTH_LONG).show();
				}
			}
			// Recorded for every slot tap, including one that only opened the picker.
			mShortcutPressed = id;

			break;
		default:
			break;
		}

	}

	/**
	 * Returns true to consume the long press for handled ids, and false for others so the normal
	 * click still follows. The main indicator and speed layouts consume it with only the
	 * vibration.
	 */
	public boolean onLongClick(View v) {
		if (mVibrateOnPress)
			mVibrator.vibrate(50);
		switch (v.getId()) {
		case R.id.main_indic_layout:
			return true;
		case R.id.speed_layout:
			return true;
		case R.id.play_button:
			// Long-press player commands are sent only when the player is ready, and unlike taps
			// there is no broadcast fallback.
			if (mIsPowerampInst && mIntegrateWithPamp && mHasPowerampInit)
				startService(new Intent("com.maxmpz.audioplayer.API_COMMAND").putExtra("cmd", 14));
			return true;
		case R.id.next_button:
			if (mIsPowerampInst && mIntegrateWithPamp && mHasPowerampInit)
				startService(new Intent("com.maxmpz.audioplayer.API_COMMAND").putExtra("cmd", 10));
			return true;
		case R.id.prev_button:
			if (mIsPowerampInst && mIntegrateWithPamp && mHasPowerampInit)
				startService(new Intent("com.maxmpz.audioplayer.API_COMMAND").putExtra("cmd", 12));
			return true;
		case R.id.first_indic_layout:
			resetIndicator(mFirstIndicType);
			return true;
		case R.id.second_indic_layout:
			resetIndicator(mSecondIndicType);
			return true;
		case R.id.third_indic_layout:
			resetIndicator(mThirdIndicType);
			return true;
		case R.id.fourth_indic_layout:
			resetIndicator(mFourthIndicType);
			return true;
		case R.id.fifth_indic_layout:
			resetIndicator(mFifthIndicType);
			return true;
		case R.id.sixth_indic_layout:
			resetIndicator(mSixthIndicType);
			return true;
		case R.id.address_view:
			Intent settingsActivity = new Intent(this, SettingsActivity.class);
			startActivity(settingsActivity);
			return true;
		case R.id.selection_button:
			// Opens the same panel as a tap, but filled with folders, with the header hidden and
			// the title set to albums. On failure nothing happens and no toast shows.
			if (populateWithFolders()) {
				TranslateAnimation slideUp = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f,
						Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 1.0f,
						Animation.RELATIVE_TO_SELF, 0.0f);
				slideUp.setDuration(500);

				mSelectionHeader.setVisibility(View.GONE);

				mSelectionScreen.startAnimation(slideUp);
				mSelectionScreen.setVisibility(View.VISIBLE);

				setScreenTitle(getString(R.string.albums));
			}
			return true;
		case R.id.shortcut_button1:
		case R.id.shortcut_button2:
		case R.id.shortcut_button3:
		case R.id.shortcut_button4:
		case R.id.shortcut_button5:
		case R.id.shortcut_button6:
		case R.id.shortcut_button7:
		case R.id.shortcut_button8:
		case R.id.shortcut_button9:
		case R.id.shortcut_button10:
		case R.id.shortcut_button11:
		case R.id.shortcut_button12:
		case R.id.shortcut_button13:
		case R.id.shortcut_button14:
		case R.id.shortcut_button15:
		case R.id.shortcut_button16:
		case R.id.shortcut_button17:
		case R.id.shortcut_button18:
		case R.id.shortcut_button19:
		case R.id.shortcut_button20:
		case R.id.shortcut_button21:
		case R.id.shortcut_button22:
		case R.id.shortcut_button23:
		case R.id.shortcut_button24:
		case R.id.shortcut_button25:
		case R.id.shortcut_button26:
		case R.id.shortcut_button27:
		case R.id.shortcut_button28:
		case R.id.shortcut_button29:
		case R.id.shortcut_button30:
			Bundle bundle = new Bundle();

			ArrayList<String> shortcutNames = new ArrayList<String>();
			ArrayList<Intent.ShortcutIconResource> shortcutIcons = new ArrayList<Intent.ShortcutIconResource>();
			
			// The picker always opens on long press. A slot that already has a tag gets Remove
			// shortcut first, so in car mode the order is Remove, Exit car mode, Applications.
			if (v.getTag() != null) {
				shortcutNames.add("Remove shortcut");
				shortcutIcons.add(Intent.ShortcutIconResource.fromContext(this, R.drawable.ic_remove_shortcut));
			}

			boolean found = false;
			for (int i = 0; i < mShortcutButtons.size(); i++) {
				final ShortcutButton button = mShortcutButtons.get(i);
				if (button.title.equals(getString(R.string.exit_car_mode))) {
					found = true;
					break;
				}
			}
			if (!found && mIsInCarMode) {
				shortcutNames.add(getString(R.string.exit_car_mode));
				shortcutIcons.add(Intent.ShortcutIconResource.fromContext(this, R.drawable.ic_exit_car_mode));
			}
			
			shortcutNames.add(getString(R.string.applications));
			shortcutIcons.add(Intent.ShortcutIconResource.fromContext(this,
					android.R.drawable.sym_def_app_icon));
			
			bundle.putStringArrayList(Intent.EXTRA_SHORTCUT_NAME, shortcutNames);
			bundle.putParcelableArrayList(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, shortcutIcons);
			
			Intent pickIntent = new Intent(MainActivity.this, PickerActivity.class);
			pickIntent.putExtra(Intent.EXTRA_INTENT, new Intent(Intent.ACTION_CREATE_SHORTCUT));
			pickIntent.putExtra(Intent.EXTRA_TITLE, R.string.pick_shortcut);
			pickIntent.putExtras(bundle);
			
			startActivityForResult(pickIntent, 0);
			
			// Set after starting the picker, so it records the long-pressed slot.
			mShortcutPressed = v.getId();
			
			return true;

		default:
			return false;
		}
	}

	/**
	 * Returning false lets the click and long-click listeners still receive the event. Long press
	 * on next and previous sends 10 and 12, and every release here sends 11 and 13 whatever the
	 * player flags, even after a plain tap.
	 */
	public boolean onTouch(View v, MotionEvent event) {
		switch (event.getAction()) {
			case MotionEvent.ACTION_UP:
				switch (v.getId()) {
				case R.id.next_button:
						startService(new Intent("com.maxmpz.audioplayer.API_COMMAND").putExtra("cmd", 11));
					break;
				case R.id.prev_button:
						startService(new Intent("com.maxmpz.audioplayer.API_COMMAND").putExtra("cmd", 13));
					break;
				}
				break;
		}
		
		return false;
	}

	/**
	 * fromButton only controls feedback: the mode toast, or the hint that auto mode needs a
	 * location; the theme choice is the same either way.
	 */
	@SuppressLint({ "DefaultLocale", "SimpleDateFormat" })
	private void updateAutoMode(boolean fromButton) {
		// Sun times are computed only while at least one cached string is missing, or was cached
		// under the other 12/24-hour setting (only the 12-hour form has a space), so later calls
		// reuse them without recalculating.
		if (mSunriseTimeStr == null || mSunsetTimeStr == null || mSunriseTimeStr.contains(" ")
				== android.text.format.DateFormat.is24HourFormat(getApplicationContext())) {
			if (mLastLocation != null) {
				/* Calculate sunrise/sunset times with lat/lng */
				String timeZone = android.text.format.Time.getCurrentTimezone();
				SunCalculator sc = new SunCalculator(mLastLocation, timeZone); 
				Calendar now = Calendar.getInstance();
				// Both calls get the same argument and the same Calendar, so sunrise and sunset
				// refer to the same day.
				double sunriseTime = sc.computeSunriseTime(90.8333, now);
				double sunsetTime = sc.computeSunsetTime(90.8333, now);
				mSunriseTimeStr = SunCalculator.timeToString(sunriseTime, this);
				mSunsetTimeStr = SunCalculator.timeToString(sunsetTime, this);
			} else {
				// Without a location both strings stay null, which sends control to the fallback
				// branch below.
				mSunriseTimeStr = null;
				mSunsetTimeStr = null;
			}
		}

		if (mSunriseTimeStr != null && mSunsetTimeStr != null) {
			/* Get the date parts and find out whether it is day or night */
			SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");

			/* Get the time part based on 12/24 hr format */
			SimpleDateFormat timeFormat;
			// The time pattern has to follow the device's 12/24-hour setting so it matches the
			// cached sun time strings when the combined text is parsed.
			if (!android.text.format.DateFormat.is24HourFormat(getApplicationContext())) {
				timeFormat = new SimpleDateFormat("h:mm a");
			} else {
				timeFormat = new SimpleDateFormat("HH:mm");
			}

			long timeNow = System.currentTimeMillis();
			String timePart = timeFormat.format(timeNow);
			String datePart = dateFormat.format(timeNow);
			// Today's date is put in front of all three times so they are compared on one day; the
			// pattern drops seconds, so the current time is cut down to the minute.
			String currentDateTimeStr = datePart + " " + timePart;
			String sunriseDateTimeStr = datePart + " " + mSunriseTimeStr;
			String sunsetDateTimeStr = datePart + " " + mSunsetTimeStr;

			SimpleDateFormat dateTimeFormat;
			if (!android.text.format.DateFormat.is24HourFormat(getApplicationContext())) {
				dateTimeFormat = new SimpleDateFormat("yyyy-MM-dd h:mm a");
			} else {
				dateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
			}

			Date currentDateTime = null, sunriseDateTime = null, sunsetDateTime = null;
			try {
				currentDateTime = dateTimeFormat.parse(currentDateTimeStr);
				sunriseDateTime = dateTimeFormat.parse(sunriseDateTimeStr);
				sunsetDateTime = dateTimeFormat.parse(sunsetDateTimeStr);
			} catch (Exception e) {
				Log.e("InDrive", "", e);
			}
			// Sunrise is inclusive and sunset exclusive. With a 24-hour clock, sunrise 06:40 and
			// sunset 19:12: at 18:05 day mode applies; at 19:12 exactly, night mode applies.
			if (currentDateTime.compareTo(sunriseDateTime) >= 0 && 
					currentDateTime.compareTo(sunsetDateTime) <  0) {
				// isAuto true keeps the toggle from overwriting mDisplayMode, and fromButton false
				// stops it showing its own day or night toast, since the auto toast below replaces
				// it.
				toggleDayMode(true, false);
			} else {
				toggleNightMode(true, false);
			}
			if (fromButton) {
				LayoutInflater inflater = getLayoutInflater();
				View layout = inflater.inflate(R.layout.display_mode_toast, 
						(ViewGroup) findViewById(R.id.toast_display_root));
				TextView modeValue = (TextView) layout.findViewById(R.id.toast_display_mode);
				TextView stateValue = (TextView) layout.findViewById(R.id.toast_display_state);
				// The mode label text is only set in compat mode; otherwise the inflated layout
				// keeps its own text.
				if (mCompatMode) {
					modeValue.setText(getString(R.string.display_mode).toUpperCase());
				}
				stateValue.setText(getString(R.string.auto).toUpperCase());
				Toast toast = new Toast(this);
				toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
				toast.setDuration(Toast.LENGTH_SHORT);
				toast.setView(layout);
				toast.show();
			}
		} else {
			// Without sun times the screen falls back to day mode; a button press also explains
			// that auto mode waits for a location.
			if (fromButton) {
				Toast.makeText(getApplicationContext(), R.string.auto_mode_after_loc, Toast.LENGTH_LONG).show();
			}
			toggleDayMode(true, false);
		}
		// Set after the toggle call, because with isAuto true the toggles leave mDisplayMode
		// alone.
		mDisplayMode = DISPLAY_MODE_AUTO;
	}

	/*
	 * Sets all elements to Day Mode
	 */
	@SuppressLint({ "DefaultLocale", "NewApi" })
	private void toggleDayMode(boolean isAuto, boolean fromButton) {
		// Undoes everything toggleNightMode changes: it clears the grayscale filters and restores
		// the non-"_n" images and dark text colors.
		mAppLogo.setImageResource(R.drawable.app_logo);

		/* Screen 1 + Screen Nav */
		mScreenSlider.setBackgroundColor(SLIDER_COLORS[mSliderColor]);
		// Clearing the filter removes the grayscale set by night mode; setting the drawable back
		// on the button makes the change show.
		for (int i = 0; i < mShortcutButtons.size(); i++) {
			ShortcutButton shortcutButton = mShortcutButtons.get(i);
			if (!shortcutButton.title.equals("")) {
				Drawable imgDrawable = shortcutButton.view.getCompoundDrawables()[1];
				imgDrawable.clearColorFilter();
				shortcutButton.view.setCompoundDrawablesWithIntrinsicBounds(null, imgDrawable, null, null);
			}
		}
		// Uses the pagination image of the first visible shortcut screen; if screens 1 to 4 are
		// all hidden, page 5 is assumed.
		if (mShortcutsScreen1.getVisibility() == View.VISIBLE) {
			mCurrentPage.setImageResource(R.drawable.pagination1);
		} else if (mShortcutsScreen2.getVisibility() == View.VISIBLE) {
			mCurrentPage.setImageResource(R.drawable.pagination2);
		} else if (mShortcutsScreen3.getVisibility() == View.VISIBLE) {
			mCurrentPage.setImageResource(R.drawable.pagination3);
		} else if (mShortcutsScreen4.getVisibility() == View.VISIBLE) {
			mCurrentPage.setImageResource(R.drawable.pagination4);
		} else {
			mCurrentPage.setImageResource(R.drawable.pagination5);
		}

		/* Screen 2 */
		if (mHasGPSFix) {
			// For example, an accuracy of 8 gives excellent, 30 gives good and 75 gives poor.
			if (mAccuracy <= 10) {
				mSignalStrength.setImageResource(R.drawable.ic_signal_excellent);
			} else if ((mAccuracy > 10) && (mAccuracy <= 50)) {
				mSignalStrength.setImageResource(R.drawable.ic_signal_good);
			} else {
				mSignalStrength.setImageResource(R.drawable.ic_signal_poor);
			}
		}
		mSpeedLayout.setBackgroundColor(BLUE);
		// A value of 1 is the platform's portrait orientation; every other value takes the
		// landscape images.
		int orientation = mResources.getConfiguration().orientation;
		// First Indicator
		if (orientation == 1) {
			mFirstIndicBody.setBackgroundResource(R.drawable.ind_ctr_body_left);
		} else {
			mFirstIndicBody.setBackgroundResource(R.drawable.ind_btm_body);
		}
		mFirstIndicValue.setTextColor(BLACK);
		mFirstIndicUnits.setTextColor(BLACK);
		// Top Middle Indicator
		if (orientation == 1) {
			mTopIndicMiddle.setImageResource(R.drawable.ind_top_middle);
		} else {	
			mTopIndicMiddle.setImageResource(R.drawable.ind_top_middle_land);
		}
		// Second Indicator
		if (orientation == 1) {
			mSecondIndicBody.setBackgroundResource(R.drawable.ind_ctr_body_right);
		} else {
			mSecondIndicBody.setBackgroundResource(R.drawable.ind_btm_body);
		}
		mSecondIndicValue.setTextColor(BLACK);
		mSecondIndicUnits.setTextColor(BLACK);
		// Top Middle Indicator Divider
		if (orientation == 1) {
			// In landscape the top divider is not touched.
			mTopIndicDivider.setImageResource(R.drawable.ind_divider);
		}
		// Third Indicator Header
		if (orientation == 1) {
			mThirdIndicHeader.setBackgroundResource(R.drawable.ind_ctr_header_left);
		} else {
			mThirdIndicHeader.setBackgroundResource(R.drawable.ind_ctr_header_land);
		}
		// Third Indicator Body
		mThirdIndicBody.setBackgroundResource(R.drawable.ind_ctr_body_left);
		mThirdIndicValue.setTextColor(BLACK);
		mThirdIndicUnits.setTextColor(BLACK);
		// Center Middle Indicator
		if (orientation == 1) {
			mCtrIndicMiddle.setImageResource(R.drawable.ind_ctr_middle);
		} else {	
			mCtrIndicMiddle.setImageResource(R.drawable.ind_ctr_middle_land);
		}
		// Fourth Indicator Header
		if (orientation == 1) {
			mFourthIndicHeader.setBackgroundResource(R.drawable.ind_ctr_header_right);
		} else {
			mFourthIndicHeader.setBackgroundResource(R.drawable.ind_ctr_header_land);
		}
		// Fourth Indicator Body
		mFourthIndicBody.setBackgroundResource(R.drawable.ind_ctr_body_right);
		mFourthIndicValue.setTextColor(BLACK);
		mFourthIndicUnits.setTextColor(BLACK);
		// Center Middle Indicator Divider
		if (orientation != 1) {
			// In landscape the divider image also depends on mScreenResolution; portrait always
			// uses the plain divider.
			if (mScreenResolution == SCREEN_RES_HIGH) {
				mCtrIndicDivider.setImageResource(R.drawable.ind_divider_land_h);
			} else {
				mCtrIndicDivider.setImageResource(R.drawable.ind_divider_land_m);
			}
		} else {
			mCtrIndicDivider.setImageResource(R.drawable.ind_divider);
		}
		// Fifth Indicator Header
		mFifthIndicHeader.setBackgroundResource(R.drawable.ind_ctr_header_left);
		// Fifth Indicator Body
		mFifthIndicBody.setBackgroundResource(R.drawable.ind_btm_body);
		mFifthIndicValue.setTextColor(BLACK);
		mFifthIndicUnits.setTextColor(BLACK);
		// Bottom Middle Indicator
		mBtmIndicMiddle.setImageResource(R.drawable.ind_btm_middle);
		// Sixth Indicator Header
		mSixthIndicHeader.setBackgroundResource(R.drawable.ind_ctr_header_right);
		// Sixth Indicator Body
		mSixthIndicBody.setBackgroundResource(R.drawable.ind_btm_body);
		mSixthIndicValue.setTextColor(BLACK);
		mSixthIndicUnits.setTextColor(BLACK);
		// Landscape shows coordinates, satellite count and accuracy in separate panels; portrait
		// colors only the single coordinates layout.
		if (orientation != 1) {
			mLatitudeBody.setBackgroundColor(WHITE);
			mLongitudeBody.setBackgroundColor(WHITE);
			mNumOfSatsHeader.setBackgroundColor(Color.DKGRAY);
			mNumOfSatsBody.setBackgroundColor(WHITE);
			mNumberOfSats.setTextColor(BLACK);
			mAccuracyBody.setBackgroundColor(WHITE);
			mAccuracyValue.setTextColor(BLACK);
		} else {
			mCoordsLayout.setBackgroundColor(WHITE);
		}
		mLatitudeValue.setTextColor(BLACK);
		mLongitudeValue.setTextColor(BLACK);

		/* Screen 3 */
		mAlbumArt.clearColorFilter();
		// Replaces the progress drawable with the day version of the seek bar.
		mTrackSeekBar.setProgressDrawable(mResources.getDrawable(R.drawable.seekbar_default));

		/* Display Mode (Day) Toast */
		LayoutInflater inflater = getLayoutInflater();
		// The toast layout is inflated on every call, but it is only shown when fromButton is
		// true.
		View layout = inflater.inflate(R.layout.display_mode_toast, 
				(ViewGroup) findViewById(R.id.toast_display_root));
		TextView modeValue = (TextView) layout.findViewById(R.id.toast_display_mode);
		TextView stateValue = (TextView) layout.findViewById(R.id.toast_display_state);
		if (fromButton) {
			if (mCompatMode) {
				modeValue.setText(getString(R.string.display_mode).toUpperCase());
			}
			stateValue.setText(getString(R.string.day).toUpperCase());
			Toast toast = new Toast(this);
			toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
			toast.setDuration(Toast.LENGTH_SHORT);
			toast.setView(layout);
			toast.show();
		}

		// The night flag is cleared before setScreenBrightness runs.
		mIsInNightMode = false;
		if (mSetBrightness) {
			setScreenBrightness();
		}
		// Only a manual switch records day mode (0); an auto call leaves the value for
		// updateAutoMode to set.
		if (!isAuto) {
			mDisplayMode = DISPLAY_MODE_DAY;
		}
		// The options menu is rebuilt only outside compat mode.
		if (!mCompatMode) {
			invalidateOptionsMenu();
		}
	}

	/*
	 * Sets all elements to Night Mode
	 */
	@SuppressLint({ "DefaultLocale", "NewApi" })
	private void toggleNightMode(boolean isAuto, boolean fromButton) {
		// Mirrors toggleDayMode step for step, using the "_n" images, dark gray backgrounds and
		// WHITE text.
		mAppLogo.setImageResource(R.drawable.app_logo_night);

		/* Screen 1 + Screen Nav */
		mScreenSlider.setBackgroundColor(Color.DKGRAY);
		// A saturation of zero gives a grayscale filter, shared by the shortcut icons and the
		// album art.
		ColorMatrix colorMatrix = new ColorMatrix();
		colorMatrix.setSaturation(0);
		ColorMatrixColorFilter cf = new ColorMatrixColorFilter(colorMatrix);
		for (int i = 0; i < mShortcutButtons.size(); i++) {
			ShortcutButton shortcutButton = mShortcutButtons.get(i);
			// Buttons with an empty title are skipped, just as in day mode.
			if (!shortcutButton.title.equals("")) {
				Drawable imgDrawable = shortcutButton.view.getCompoundDrawables()[1];
				imgDrawable.setColorFilter(cf);
				shortcutButton.view.setCompoundDrawablesWithIntrinsicBounds(null, imgDrawable, null, null);
			}
		}
		if (mShortcutsScreen1.getVisibility() == View.VISIBLE) {
			mCurrentPage.setImageResource(R.drawable.pagination1_n);
		} else if (mShortcutsScreen2.getVisibility() == View.VISIBLE) {
			mCurrentPage.setImageResource(R.drawable.pagination2_n);
		} else if (mShortcutsScreen3.getVisibility() == View.VISIBLE) {
			mCurrentPage.setImageResource(R.drawable.pagination3_n);
		} else if (mShortcutsScreen4.getVisibility() == View.VISIBLE) {
			mCurrentPage.setImageResource(R.drawable.pagination4_n);
		} else {
			mCurrentPage.setImageResource(R.drawable.pagination5_n);
		}

		/* Screen 2 */
		if (mHasGPSFix) {
			if (mAccuracy <= 10) {
				mSignalStrength.setImageResource(R.drawable.ic_signal_excellent_n);
			} else if ((mAccuracy > 10) && (mAccuracy <= 50)) {
				mSignalStrength.setImageResource(R.drawable.ic_signal_good_n);
			} else {
				mSignalStrength.setImageResource(R.drawable.ic_signal_poor_n);
			}
		}
		// The speed layout loses its blue day background.
		mSpeedLayout.setBackgroundColor(Color.DKGRAY);
		int orientation = mResources.getConfiguration().orientation;
		// First Indicator
		if (orientation == 1) {
			mFirstIndicBody.setBackgroundResource(R.drawable.ind_ctr_body_left_n);
		} else {
			mFirstIndicBody.setBackgroundResource(R.drawable.ind_btm_body_n);
		}
		mFirstIndicValue.setTextColor(WHITE);
		mFirstIndicUnits.setTextColor(WHITE);
		// Top Middle Indicator
		if (orientation == 1) {
			mTopIndicMiddle.setImageResource(R.drawable.ind_top_middle_n);
		} else {	
			// In landscape the top middle image is the same in both themes.
			mTopIndicMiddle.setImageResource(R.drawable.ind_top_middle_land);
		}
		// Second Indicator
		if (orientation == 1) {
			mSecondIndicBody.setBackgroundResource(R.drawable.ind_ctr_body_right_n);
		} else {
			mSecondIndicBody.setBackgroundResource(R.drawable.ind_btm_body_n);
		}
		mSecondIndicValue.setTextColor(WHITE);
		mSecondIndicUnits.setTextColor(WHITE);
		// Top Middle Indicator Divider
		if (orientation == 1) {
			// As in day mode, the top divider is only changed in portrait.
			mTopIndicDivider.setImageResource(R.drawable.ind_divider_n);
		}
		// Third Indicator Header
		if (orientation == 1) {
			mThirdIndicHeader.setBackgroundResource(R.drawable.ind_ctr_header_left_n);
		} else {
			mThirdIndicHeader.setBackgroundResource(R.drawable.ind_ctr_header_land_n);
		}
		// Third Indicator Body
		mThirdIndicBody.setBackgroundResource(R.drawable.ind_ctr_body_left_n);
		mThirdIndicValue.setTextColor(WHITE);
		mThirdIndicUnits.setTextColor(WHITE);
		// Center Middle Indicator
		if (orientation == 1) {
			mCtrIndicMiddle.setImageResource(R.drawable.ind_ctr_middle_n);
		} else {	
			mCtrIndicMiddle.setImageResource(R.drawable.ind_ctr_middle_land_n);
		}
		// Fourth Indicator Header
		if (orientation == 1) {
			mFourthIndicHeader.setBackgroundResource(R.drawable.ind_ctr_header_right_n);
		} else {
			mFourthIndicHeader.setBackgroundResource(R.drawable.ind_ctr_header_land_n);
		}
		// Fourth Indicator Body
		mFourthIndicBody.setBackgroundResource(R.drawable.ind_ctr_body_right_n);
		mFourthIndicValue.setTextColor(WHITE);
		mFourthIndicUnits.setTextColor(WHITE);
		// Center Middle Indicator Divider
		if (orientation != 1) {
			// The landscape divider again depends on mScreenResolution, now using the night
			// images.
			if (mScreenResolution == SCREEN_RES_HIGH) {
				mCtrIndicDivider.setImageResource(R.drawable.ind_divider_land_h_n);
			} else {
				mCtrIndicDivider.setImageResource(R.drawable.ind_divider_land_m_n);
			}
		} else {
			mCtrIndicDivider.setImageResource(R.drawable.ind_divider_n);
		}
		// Fifth Indicator Header
		mFifthIndicHeader.setBackgroundResource(R.drawable.ind_ctr_header_left_n);
		// Fifth Indicator Body
		mFifthIndicBody.setBackgroundResource(R.drawable.ind_btm_body_n);
		mFifthIndicValue.setTextColor(WHITE);
		mFifthIndicUnits.setTextColor(WHITE);
		// Bottom Middle Indicator
		mBtmIndicMiddle.setImageResource(R.drawable.ind_btm_middle_n);
		// Sixth Indicator Header
		mSixthIndicHeader.setBackgroundResource(R.drawable.ind_ctr_header_right_n);
		// Sixth Indicator Body
		mSixthIndicBody.setBackgroundResource(R.drawable.ind_btm_body_n);
		mSixthIndicValue.setTextColor(WHITE);
		mSixthIndicUnits.setTextColor(WHITE);
		if (orientation != 1) {
			mLatitudeBody.setBackgroundColor(Color.DKGRAY);
			mLongitudeBody.setBackgroundColor(Color.DKGRAY);
			// The satellite header is a slightly darker gray than the panels around it.
			mNumOfSatsHeader.setBackgroundColor(Color.parseColor("#333333"));
			mNumOfSatsBody.setBackgroundColor(Color.DKGRAY);
			mNumberOfSats.setTextColor(WHITE);
			mAccuracyBody.setBackgroundColor(Color.DKGRAY);
			mAccuracyValue.setTextColor(WHITE);
		} else {
			mCoordsLayout.setBackgroundColor(Color.DKGRAY);
		}
		mLatitudeValue.setTextColor(WHITE);
		mLongitudeValue.setTextColor(WHITE);

		/* Screen 3 */
		mAlbumArt.setColorFilter(cf);
		mTrackSeekBar.setProgressDrawable(mResources.getDrawable(R.drawable.seekbar_default_n));

		/* Display Mode (Night) Toast */
		LayoutInflater inflater = getLayoutInflater();
		View layout = inflater.inflate(R.layout.display_mode_toast, 
				(ViewGroup) findViewById(R.id.toast_display_root));
		TextView modeValue = (TextView) layout.findViewById(R.id.toast_display_mode);
		TextView stateValue = (TextView) layout.findViewById(R.id.toast_display_state);
		if (fromButton) {
			if (mCompatMode) {
				modeValue.setText(getString(R.string.display_mode).toUpperCase());
			}
			stateValue.setText(getString(R.string.night).toUpperCase());
			Toast toast = new Toast(this);
			toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
			toast.setDuration(Toast.LENGTH_SHORT);
			toast.setView(layout);
			toast.show();
		}

		// Set before the optional brightness update, mirroring day mode.
		mIsInNightMode = true;
		if (mSetBrightness) {
			setScreenBrightness();
		}
		// Only a manual switch records night mode (1); auto mode keeps the value that
		// updateAutoMode writes.
		if (!isAuto) {
			mDisplayMode = DISPLAY_MODE_NIGHT;
		}
		if (!mCompatMode) {
			invalidateOptionsMenu();
		}
	}

	/**
	 * Forces the system brightness mode to manual so the window level takes effect, then sets the
	 * window level, for example a day level of 128 gives 128 / 255 ≈ 0.50. If the mode setting
	 * cannot be read, the exception is logged and the window brightness is left unchanged, because
	 * both steps share one try block.
	 */
	private void setScreenBrightness() {
		try {
			if (Settings.System.getInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE) == Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC)
				// set screen brightness mode manual
				Settings.System.putInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE,
						Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);

			WindowManager.LayoutParams localLayoutParams = getWindow().getAttributes();
			if (!mIsInNightMode)
				localLayoutParams.screenBrightness = (float) mDayBrightness / 255;
			else
				localLayoutParams.screenBrightness = (float) mNightBrightness / 255;
			getWindow().setAttributes(localLayoutParams);

		} catch (Settings.SettingNotFoundException e) {
			Log.e("InDrive", "", e);
		}
	}

	/**
	 * Asks to reset the stored values shown by the given indicator.
	 *
	 * @param n
	 *            - index of the indicator type
	 */
	private void resetIndicator(int n) {
		// Types 0 to 5 all show values derived from the stored distance and times, so they share a
		// single reset; 6 is max speed, and 7 and 8 have nothing stored to reset.
		switch (n) {
		case ODOMETER:
		case TOTAL_TIME:
		case DRIVING_TIME:
		case STOPPED_TIME:
		case OVERALL_AVG:
		case DRIVING_AVG:
			// Only the three stored totals are checked; session times and the first fix time alone
			// do not make the dialog appear.
			if (mStoredDistance == 0 && mStoredDrivingTime == 0 && mStoredTotalTime == 0) {
				Toast.makeText(getApplicationContext(), R.string.no_data_to_clear, Toast.LENGTH_LONG).show();
			} else {
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle(R.string.reset_distance).setMessage(R.string.confirm_reset_distance)
						.setCancelable(false).setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								// Session times and the first fix time are cleared along with the
								// totals, so derived values restart together from zero.
								mStoredDistance = 0;
								mStoredDrivingTime = 0;
								mStoredTotalTime = 0;
								mFirstFixTime = 0;
								mSessionDrivingTime = 0;
								mSessionTotalTime = 0;
								updateIndicatorViews();
								Toast.makeText(getApplicationContext(), R.string.distance_time_reset,
										Toast.LENGTH_LONG).show();
							}
						}).setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.cancel();
							}
						});
				// The dialog is kept in a field, so the most recent reset dialog stays reachable
				// after show().
				mClearDataDialog = builder.create();
				mClearDataDialog.show();
			}
			break;
		case MAX_SPEED:
			if (mStoredMaxSpeed == 0) {
				Toast.makeText(getApplicationContext(), R.string.no_data_to_clear, Toast.LENGTH_LONG).show();
			} else {
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle(R.string.reset_max_speed).setMessage(R.string.confirm_reset_max)
						.setCancelable(false).setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								mStoredMaxSpeed = 0;
								updateIndicatorViews();
								Toast.makeText(getApplicationContext(), R.string.max_speed_reset, Toast.LENGTH_LONG)
										.show();
							}
						}).setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.cancel();
							}
						});
				mClearDataDialog = builder.create();
				mClearDataDialog.show();
			}
			break;
		case 7:
		case 8:
			Toast.makeText(getApplicationContext(), R.string.indic_cannot_be_reset, Toast.LENGTH_LONG).show();
			break;
		default:
			break;
		}
	}

	/**
	 * Sets up the main indicator views for the given indicator type.
	 * 
	 * @param n
	 *            - index of the indicator type
	 */
	@SuppressLint("DefaultLocale")
	private void handleMainIndicSelection(int n) {
		// Text is cleared first so a value from the previously selected type is never left showing
		// under the new one.
		mMainIndicValue.setText("");
		mMainIndicUnits.setText("");
		// A weather loader still running is hidden and the value shown; the weather branch
		// below sets them again.
		mMainIndicLoader.setVisibility(ImageView.GONE);
		mMainIndicValue.setVisibility(TextView.VISIBLE);
		// This is the units view's own params object; each case mutates it and sets it back to
		// apply the new top margin.
		RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) mMainIndicUnits.getLayoutParams();
		switch (n) {
		case HEADING:
			mMainIndicIcon.setVisibility(ImageView.GONE);
			// Orientation values arrive through mOrientationListener at UI rate rather than being
			// set here.
			mSensorManager.registerListener(mOrientationListener,
					mSensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION), SensorManager.SENSOR_DELAY_UI);
			mMainIndicValue.setTextSize(18);
			mMainIndicUnits.setTextSize(22);
			mMainIndicUnits.setTextColor(WHITE);
			lp.setMargins(0, (int) (4 * mDisplayDensity), 0, 0);
			mMainIndicUnits.setLayoutParams(lp);
			mMainIndicUnits.setVisibility(TextView.VISIBLE);
			break;
		case BATTERY_LEVEL:
			mMainIndicIcon.setVisibility(ImageView.GONE);
			// Battery changes are broadcast as sticky intents, so registering also delivers the
			// current battery state to mPowerConnReceiver right away.
			registerReceiver(mPowerConnReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
			mMainIndicValue.setTextSize(18);
			mMainIndicUnits.setTextSize(18);
			lp.setMargins(0, (int) (8 * mDisplayDensity), 0, 0);
			mMainIndicUnits.setLayoutParams(lp);
			mMainIndicUnits.setVisibility(TextView.VISIBLE);
			break;
		case WEATHER:
			// Weather has four outcomes: no network shows ERROR and no connection; network without
			// a GPS fix shows a "..." placeholder with "no fix"; the first time with a fix starts
			// GetWeatherInfoTask behind a loader animation; after that, the stored temperature and
			// icon are shown.
			if (mHasNetworkAccess) {
				if (mHasGPSFix) {
					if (!mHasShownWeather) {
						new GetWeatherInfoTask().execute();
						mMainIndicValue.setVisibility(TextView.GONE);
						mMainIndicUnits.setVisibility(TextView.GONE);
						mMainIndicLoader.setBackgroundResource(R.drawable.loader_animation);
						AnimationDrawable loaderAnimation = (AnimationDrawable) mMainIndicLoader.getBackground();
						loaderAnimation.start();
						mMainIndicLoader.setVisibility(ImageView.VISIBLE);

					} else {
						if (mTempScale == FAHRENHEIT)
							mMainIndicValue.setText(mStoredTempF + "°F");
						else
							mMainIndicValue.setText(mStoredTempC + "°C");
						mMainIndicValue.setTextSize(18);
						mMainIndicValue.setVisibility(TextView.VISIBLE);
						RelativeLayout.LayoutParams lp1 = (RelativeLayout.LayoutParams) mMainIndicValue
								.getLayoutParams();
						// A negative top margin pulls the temperature text up beside the weather
						// icon.
						lp1.setMargins(0, (int) (-4 * mDisplayDensity), 0, 0);
						mMainIndicValue.setLayoutParams(lp1);
						mMainIndicUnits.setVisibility(TextView.GONE);
						setBackgroundDrawable(mMainIndicIcon, mStoredWeatherIcon);
						mMainIndicIcon.setVisibility(ImageView.VISIBLE);
					}
				} else {
					if (mTempScale == FAHRENHEIT)
						mMainIndicValue.setText("... °F");
					else
						mMainIndicValue.setText("... °C");
					mMainIndicValue.setTextSize(18);
					mMainIndicValue.setVisibility(TextView.VISIBLE);
					mMainIndicIcon.setVisibility(ImageView.GONE);
					mMainIndicUnits.setText(getString(R.string.no_fix).toLowerCase());
					mMainIndicUnits.setTextSize(14);
					mMainIndicUnits.setVisibility(TextView.VISIBLE);
					RelativeLayout.LayoutParams lp1 = (RelativeLayout.LayoutParams) mMainIndicUnits.getLayoutParams();
					lp1.setMargins(0, (int) (10 * mDisplayDensity), 0, 0);
					mMainIndicUnits.setLayoutParams(lp1);
				}

			} else {
				mMainIndicValue.setText(getString(R.string.error).toUpperCase());
				mMainIndicValue.setTextSize(13);
				mMainIndicValue.setVisibility(TextView.VISIBLE);
				mMainIndicIcon.setVisibility(ImageView.GONE);
				mMainIndicUnits.setText(R.string.no_conn);
				mMainIndicUnits.setTextSize(14);
				mMainIndicUnits.setVisibility(TextView.VISIBLE);
				RelativeLayout.LayoutParams lp1 = (RelativeLayout.LayoutParams) mMainIndicUnits.getLayoutParams();
				lp1.setMargins(0, (int) (10 * mDisplayDensity), 0, 0);
				mMainIndicUnits.setLayoutParams(lp1);
			}
			// Applied after every weather branch, so all of them end with white units text.
			mMainIndicUnits.setTextColor(WHITE);
			break;
		default:
			break;
		}
		mMainIndicType = n;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Any result other than RESULT_OK, such as a cancelled picker, is ignored and the button
		// is left as it was.
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case 0: // shortcut action chosen
				// The returned name is compared with localized strings, so the special actions are
				// recognized by their displayed label.
				final String result_name = data.getStringExtra("android.intent.extra.shortcut.NAME");
				final String app = getString(R.string.applications);
				final String exit_launcher = getString(R.string.exit_car_mode);
				final String remove_shortcut = getString(R.string.remove_shortcut);
				if (app.equals(result_name)) {
					Intent mainIntent = new Intent("android.intent.action.MAIN", null);
					mainIntent.addCategory("android.intent.category.LAUNCHER");
					Intent pickIntent = new Intent(this, PickerActivity.class);
					pickIntent.putExtra(Intent.EXTRA_INTENT, mainIntent);

					// The chosen launcher activity comes back as request code 1.
					startActivityForResult(pickIntent, 1);
				} else if (exit_launcher.equals(result_name)) {
					// The String marker stored as data gives this button the inactive grey style
					// and tells it apart from Intent shortcuts.
					setShortcutButton(USER_SELECTED, getString(R.string.exit_car_mode), mResources
							.getDrawable(R.drawable.ic_exit_car_mode), "exit_to_launcher");
				} else if (remove_shortcut.equals(result_name)) {
					// The loop index i is needed because the preference keys are built from the
					// list position, not the view id.
					for (int i = 0; i < mShortcutButtons.size(); i++) {
						ShortcutButton b = mShortcutButtons.get(i);
						if (b.view.getId() == mShortcutPressed) {
							b.view.setText(R.string.add_shortcut);
							b.view.setTextColor(Color.LTGRAY);
							setBackgroundDrawable(b.view, mResources.getDrawable(R.drawable.shortcut_default));
							b.view.setCompoundDrawablesWithIntrinsicBounds(null, mResources
									.getDrawable(R.drawable.ic_add_shortcut), null, null);

							b.view.setTag(null);
							b.title = "";
							b.data = null;

							final SharedPreferences settings = PreferenceManager
									.getDefaultSharedPreferences(MainActivity.this);
							SharedPreferences.Editor editor = settings.edit();
							editor.putString("shortcutTitle" + i, "");
							editor.putString("shortcutData" + i, "");
							editor.commit();

							break;
						}
					}
				} else {
					// Any other choice is treated as a shortcut configuration activity to launch,
					// and its result comes back as request code 2.
					startActivityForResult(data, 2);
				}
				break;

			case 1: {// result from apps activity (get app)
				// If the component cannot be resolved, ai stays null and the button is left
				// unchanged.
				ComponentName cn = data.getComponent();
				ActivityInfo ai = null;
				try {
					ai = mPackageManager.getActivityInfo(cn, 0);
				} catch (PackageManager.NameNotFoundException nnfe) {
				}
				if (ai != null) {
					Intent.ShortcutIconResource iconResource = null;
					String title = ai.loadLabel(mPackageManager).toString();
					if (title == null) {
						title = ai.name;
					}
					// This app's own label is refused, so the dashboard cannot be added as one of
					// its own shortcuts.
					if (!title.equals(getString(R.string.app_name))) {
						iconResource = new Intent.ShortcutIconResource();
						iconResource.packageName = ai.packageName;
						try {
							Resources resources = mPackageManager.getResourcesForApplication(iconResource.packageName);
							iconResource.resourceName = resources.getResourceName(ai.getIconResource());
						} catch (PackageManager.NameNotFoundException nnfe) {
						} catch (Resources.NotFoundException nfe) {
						}
						Drawable icon = ai.loadIcon(mPackageManager);
						// The picker's Intent itself becomes the button's data and is persisted
						// later with toUri.
						setShortcutButton(USER_SELECTED, title, icon, data);
					} else {
						Toast.makeText(getApplicationContext(), R.string.cannot_add_this_app, Toast.LENGTH_LONG).show();
					}
				}
				break;
			}
			case 2: {// result from shortcuts config activity (get data)
				// The shortcut's launch Intent becomes the button's data; the name becomes its
				// label.
				Intent intent = data.getParcelableExtra("android.intent.extra.shortcut.INTENT");
				String name = data.getStringExtra("android.intent.extra.shortcut.NAME");
				Drawable icon = null;
				Bitmap bitmap = data.getParcelableExtra(Intent.EXTRA_SHORTCUT_ICON);

				// Icon sources are tried in order: bitmap extra, then icon resource, then the
				// system's default activity icon.
				if (bitmap != null) {
					icon = new FastBitmapDrawable(DrawableUtils.createBitmapThumbnail(bitmap, this));
				} else {
					Parcelable extra = data.getParcelableExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE);
					if (extra != null && extra instanceof Intent.ShortcutIconResource) {
						try {
							Intent.ShortcutIconResource iconResource = (Intent.ShortcutIconResource) extra;
							Resources resources = mPackageManager.getResourcesForApplication(iconResource.packageName);
							// If the name does not resolve, the id is 0 and getDrawable throws;
							// that is caught and the default icon is used.
							final int id = resources.getIdentifier(iconResource.resourceName, null, null);
							icon = resources.getDrawable(id);
						} catch (Exception e) {
						}
					}
				}
				if (icon == null) {
					icon = getPackageManager().getDefaultActivityIcon();
				}
				setShortcutButton(USER_SELECTED, name, icon, intent);
				break;
			}
			default:
				break;
			}
		}
	}

	/**
	 * set components of the specified shortcut button
	 * 
	 * @param n
	 *            The position of the to be edited shortcut button, or -1 for the pressed one.
	 * 
	 * @param label
	 *            The label/title of the specified shortcut button.
	 * 
	 * @param icon
	 *            The icon/image of the specified shortcut button.
	 * 
	 * @param data
	 *            The data of the specified shortcut button.
	 */
	private void setShortcutButton(int n, String label, Drawable icon, Object data) {
		// With -1 the pressed button is updated and persisted; with an index, only the button at
		// that index is updated and its icon file written, with no preference writes.
		if (n == USER_SELECTED) {
			for (int i = 0; i < mShortcutButtons.size(); i++) {
				ShortcutButton b = mShortcutButtons.get(i);
				if (b.view.getId() == mShortcutPressed) {
					b.view.setText(label);
					// Only the String marker can equal "exit_to_launcher"; an Intent never does,
					// so it always gets the active white style.
					if (!data.equals("exit_to_launcher")) {
						b.view.setTextColor(WHITE);
						setBackgroundDrawable(b.view, mResources.getDrawable(R.drawable.shortcut_button));
					} else {
						b.view.setTextColor(Color.LTGRAY);
						setBackgroundDrawable(b.view, mResources.getDrawable(R.drawable.shortcut_default));
					}
					b.view.setCompoundDrawablesWithIntrinsicBounds(null, icon, null, null);

					b.view.setTag(data);
					b.title = label;
					b.data = data;

					// Save the app icon to the files directory
					final Bitmap bitmap = drawableToBitmap(icon);
					try {
						// For example, the button at index 2 writes "2.png" and replaces any
						// earlier file; write failures are swallowed and the button still updates.
						FileOutputStream fos = openFileOutput(i + ".png", MODE_PRIVATE);
						bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
						fos.close();
					} catch (FileNotFoundException e) {
					} catch (IOException e) {
					}

					final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(MainActivity.this);
					SharedPreferences.Editor editor = settings.edit();
					editor.putString("shortcutTitle" + i, b.title);
					// String data is stored as is, while Intent data is stored as a URI string so
					// it can be parsed back into an Intent.
					if (b.data instanceof String) {
						editor.putString("shortcutData" + i, b.data.toString());
					} else {
						editor.putString("shortcutData" + i, ((Intent) b.data).toUri(0));
					}
					editor.commit();
					break;
				}
			}
		} else {
			Drawable resultIcon = null;
			// For Intent data the icon parameter is ignored and the icon is loaded from the target
			// activity; if that lookup fails, resultIcon stays null, so the button shows no icon
			// and no file is written.
			if (data instanceof Intent) {
				ComponentName cn = ((Intent) data).getComponent();
				ActivityInfo ai = null;
				try {
					ai = mPackageManager.getActivityInfo(cn, 0);
				} catch (PackageManager.NameNotFoundException nnfe) {
				}
				if (ai != null) {
					Intent.ShortcutIconResource iconResource = null;
					iconResource = new Intent.ShortcutIconResource();
					iconResource.packageName = ai.packageName;
					try {
						Resources resources = mPackageManager.getResourcesForApplication(iconResource.packageName);
						iconResource.resourceName = resources.getResourceName(ai.getIconResource());
					} catch (PackageManager.NameNotFoundException nnfe) {
					} catch (Resources.NotFoundException nfe) {
					}
					resultIcon = ai.loadIcon(mPackageManager);
				}
			} else {
				resultIcon = icon;
			}
			// n must be a valid list index; there is no bounds check before get().
			ShortcutButton b = mShortcutButtons.get(n);
			b.view.setText(label);
			if (!data.equals("exit_to_launcher")) {
				b.view.setTextColor(WHITE);
				setBackgroundDrawable(b.view, mResources.getDrawable(R.drawable.shortcut_button));
			} else {
				b.view.setTextColor(Color.LTGRAY);
				setBackgroundDrawable(b.view, mResources.getDrawable(R.drawable.shortcut_default));
			}
			b.view.setCompoundDrawablesWithIntrinsicBounds(null, resultIcon, null, null);
			// Save the app icon to the files directory
			if (resultIcon != null) {
				final Bitmap bitmap = drawableToBitmap(resultIcon);
				try {
					FileOutputStream fos = openFileOutput(n + ".png", MODE_PRIVATE);
					bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
					fos.close();
				} catch (FileNotFoundException e) {
				} catch (IOException e) {
				}
			}
			b.view.setTag(data);
			b.title = label;
			b.data = data;
		}
	}

	/**
	 * Converts a Drawable to a Bitmap, helper for setShortcutButton()
	 */
	private Bitmap drawableToBitmap(Drawable drawable) {
		Bitmap bitmap;

		// A BitmapDrawable returns its own bitmap; other drawables are drawn onto a new ARGB
		// bitmap at their intrinsic size, and Bitmap.createBitmap throws if that width or height
		// is not positive.
		if (drawable instanceof BitmapDrawable) {
			bitmap = ((BitmapDrawable) drawable).getBitmap();
		} else {
			bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(),
					Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(bitmap);
			drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
			drawable.draw(canvas);
		}
		return bitmap;
	}

	/**
	 * set background drawable of a view, supporting < APIs
	 * 
	 * @param view
	 *            The view were the drawable should be set.
	 * 
	 * @param drawable
	 *            The drawable who is to be set.
	 */
	@SuppressLint("NewApi")
	private void setBackgroundDrawable(View view, Drawable drawable) {
		// View.setBackground exists only from Jelly Bean (API 16), so older versions use the
		// deprecated method.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			view.setBackground(drawable);
		} else {
			view.setBackgroundDrawable(drawable);
		}
	}

	private void setScreenTitle(String title) {
		// The title view is looked up on every call rather than kept in a field.
		TextView currentScreen = (TextView) findViewById(R.id.current_screen);
		currentScreen.setText(title);
	}

	/**
	 * Writes all settings and statistics in one editor and one synchronous commit, so a reader
	 * never sees half the values from a single save.
	 */
	private void saveUserPreferences() {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor editor = settings.edit();
		editor.putInt("currentVersion", mVersionCode);
		
		// Shortcuts are keyed by list position, so the list order must match the order used when
		// they are read back.
		for (int i = 0; i < mShortcutButtons.size(); i++) {
			ShortcutButton button = mShortcutButtons.get(i);
			editor.putString("shortcutTitle" + i, button.title);
			// data holds either a String, saved as is, or an Intent, saved as its URI form; null
			// is saved as an empty string.
			if (button.data != null)
				if (button.data instanceof String) 
					editor.putString("shortcutData" + i, button.data.toString());
				else
					editor.putString("shortcutData" + i, ((Intent)button.data).toUri(0));
			else
				editor.putString("shortcutData" + i, "");
		}
		editor.putInt("displayMode", mDisplayMode);
		editor.putBoolean("isInNightMode", mIsInNightMode);
		// A failure while turning the locations into JSON skips only the location keys; everything
		// after this block is still saved.
		try {
			GsonBuilder builder; Gson gson; String json;
			builder = new GsonBuilder();
			builder.registerTypeAdapter(Location.class, new LocationDeserializer());
			builder.registerTypeAdapter(Location.class, new LocationSerializer());
			gson = builder.create();
			// Gson writes a null location as the text "null" rather than leaving the key out.
			json = gson.toJson(mLastLocation);
			editor.putString("lastLocation", json);
			gson = builder.create();
			json = gson.toJson(mLastTrackLocation);
			editor.putString("lastTrackLocation", json);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		editor.putFloat("storedDistance", mStoredDistance);
		editor.putFloat("storedMaxSpeed", mStoredMaxSpeed);
		
		// Session time is folded into the saved totals here, while the in-memory stored and
		// session fields stay as they were.
		editor.putLong("storedDrivingTime", mStoredDrivingTime + mSessionDrivingTime);
		editor.putLong("storedTotalTime", mStoredTotalTime + mSessionTotalTime);
		
		// Unlike the other numbers, the unit choice is saved as a String, so whatever reads it
		// must parse it back to an int.
		editor.putString("display_units", String.valueOf(mDisplayUnits));
		editor.putInt("mainIndicType", mMainIndicType);
		editor.putBoolean("hasChosenTempScale", mHasChosenTempScale);
		editor.putInt("tempScale", mTempScale);
		editor.putInt("firstIndicType", mFirstIndicType);
		editor.putInt("secondIndicType", mSecondIndicType);
		editor.putInt("thirdIndicType", mThirdIndicType);
		editor.putInt("fourthIndicType", mFourthIndicType);
		editor.putInt("fifthIndicType", mFifthIndicType);
		editor.putInt("sixthIndicType", mSixthIndicType);
		editor.putBoolean("notifiedAboutGPS", mNotifiedAboutGPS);
		editor.putBoolean("notifiedAboutNetwork", mNotifiedAboutNetwork);
		editor.putBoolean("hasShownAppsInfo", mHasShownAppsInfo);
		editor.putBoolean("hasShownMusicInfo", mHasShownMusicInfo);
		editor.putBoolean("hasShownPampInfo", mHasShownPampInfo);
		editor.putBoolean("firstMusicSelection", mFirstMusicSelection);
		editor.putBoolean("hasShownAutoInfo", mHasShownAutoInfo);
		editor.putBoolean("hasAskedForReview", mHasAskedForReview);
		editor.putInt("startupCount", mStartupCount);
		editor.putInt("sliderColor", mSliderColor);
		// Every save resets this flag to false.
		editor.putBoolean("hasProceedToLoad", false);
		editor.commit();
	}

	/**
	 * Builds an explicit intent for the given component and returns true when at least one
	 * activity resolves for it with MATCH_DEFAULT_ONLY; an empty result list gives false.
	 */
	private boolean checkAppInstalled(String packageName, String className) {
		Intent intent = new Intent();
		intent.setClassName(packageName, className);
		final PackageManager packageManager = getPackageManager();
		List<ResolveInfo> list = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
		return list.size() > 0;
	}

	@SuppressLint("DefaultLocale")
	private void resetWeatherIndic() {
		if (mHasNetworkAccess) {
			if (mTempScale == FAHRENHEIT)
				mMainIndicValue.setText("... \u00b0F");
			else
				mMainIndicValue.setText("... \u00b0C");
			mMainIndicValue.setTextSize(18);
			mMainIndicValue.setVisibility(View.VISIBLE);
			mMainIndicIcon.setVisibility(View.GONE);

			mMainIndicUnits.setText(getString(R.string.no_fix).toLowerCase());
			mMainIndicUnits.setTextSize(14);
			mMainIndicUnits.setVisibility(View.VISIBLE);
			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mMainIndicUnits.getLayoutParams();
			// The 10 dp top margin is turned into pixels with the screen density, e.g. density 2.0
			// gives 20 px.
			params.setMargins(0, (int)(10 * mDisplayDensity), 0, 0);
			mMainIndicUnits.setLayoutParams(params);
		} else {
			mMainIndicValue.setText(getString(R.string.error).toUpperCase());
			mMainIndicValue.setTextSize(13);
			mMainIndicValue.setVisibility(View.VISIBLE);
			mMainIndicIcon.setVisibility(View.GONE);

			mMainIndicUnits.setText(R.string.no_conn);
			mMainIndicUnits.setTextSize(14);
			mMainIndicUnits.setVisibility(View.VISIBLE);
			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mMainIndicUnits.getLayoutParams();
			params.setMargins(0, (int)(10 * mDisplayDensity), 0, 0);
			mMainIndicUnits.setLayoutParams(params);
		}
	}

	@SuppressLint({ "DefaultLocale", "SimpleDateFormat" })
	private void setIndicatorView(int type, TextView title, TextView value, TextView units) {
		switch (type) {
		case ODOMETER: {
			title.setText(R.string.odometer);
			String distanceString = "";
			String unitsString = "";
			switch (mDisplayUnits) {
			case MPH: {
				// Below 1000 display units the value gets two decimals, above it grouped whole
				// numbers, e.g. 800 m in km gives "0.80" and 2414016 m in miles gives "1,500".
				if (mStoredDistance < 1609344)
					distanceString = new DecimalFormat("0.00").format(mStoredDistance / 1609.344);
				else
					distanceString = new DecimalFormat("#,###").format(mStoredDistance / 1609.344);
				unitsString = "mi";
				break;
			}
			case KPH: {
				if (mStoredDistance < 1000000)
					distanceString = new DecimalFormat("0.00").format(mStoredDistance / 1000);
				else
					distanceString = new DecimalFormat("#,###").format(mStoredDistance / 1000);
				unitsString = "km";
				break;
			}
			case KNOTS: {
				if (mStoredDistance < 1852000)
					distanceString = new DecimalFormat("0.00").format(mStoredDistance / 1852);
				else
					distanceString = new DecimalFormat("#,###").format(mStoredDistance / 1852);
				unitsString = "M";
				break;
			}
			default:
				break;
			}
			value.setText(distanceString);
			value.setTextSize(30);
			units.setText(unitsString);
			units.setVisibility(View.VISIBLE);
			break;
		}
		case TOTAL_TIME: {
			title.setText(R.string.total_time);
			String elapsedTime;
			// Builds the pattern "%02d", padding each part to at least two digits.
			String format = String.format("%%0%dd", 2);
			long elapsedSeconds = (mStoredTotalTime + mSessionTotalTime) / 1000;
			// Once an hour is reached, seconds are dropped: 3725000 ms shows "01:02"
			// (hours:minutes), while 125000 ms shows "02:05" (minutes:seconds).
			String hours = elapsedSeconds / 3600 != 0 ? String.format(format, elapsedSeconds / 3600) : "";
			String minutes = String.format(format, (elapsedSeconds % 3600) / 60);
			String seconds = String.format(format, elapsedSeconds % 60);
			if (!hours.equals(""))
				elapsedTime = hours + ":" + minutes;
			else
				elapsedTime = minutes + ":" + seconds;
			value.setText(elapsedTime);
			value.setTextSize(30);
			units.setVisibility(View.GONE);
			break;
		}
		case DRIVING_TIME: {
			title.setText(R.string.driving_time);
			value.setText(getElapsedTimeString(mStoredDrivingTime + mSessionDrivingTime));
			value.setTextSize(30);
			units.setVisibility(View.GONE);
			break;
		}
		case STOPPED_TIME: {
			title.setText(R.string.stopped_time);
			value.setText(getElapsedTimeString((mStoredTotalTime + mSessionTotalTime) - 
					      (mStoredDrivingTime + mSessionDrivingTime)));
			value.setTextSize(30);
			units.setVisibility(View.GONE);
			break;
		}
		case OVERALL_AVG: {
			title.setText(R.string.overall_avg);
			// Average speed is metres over seconds, i.e. m/s, before conversion; e.g. 10000 m over
			// 1000000 ms is 10 m/s, shown as 36 kph. The zero check avoids dividing by zero time.
			if ((mStoredTotalTime + mSessionTotalTime) != 0)
				value.setText("" + getDisplaySpeed((mStoredDistance / ((float) (mStoredTotalTime + mSessionTotalTime) / 1000))));
			else
				value.setText("0");
			value.setTextSize(30);
			switch (mDisplayUnits) {
			case MPH: {
				units.setText(R.string.mph);
				break;
			}
			case KPH: {
				units.setText(R.string.kph);
				break;
			}
			case KNOTS: {
				units.setText(R.string.knots);
				break;
			}
			default:
				break;
			}
			units.setVisibility(View.VISIBLE);
			break;
		}
		case DRIVING_AVG: {
			title.setText(R.string.driving_avg);
			// Same distance as the overall average but divided by driving time only, so this value
			// is always at least the overall average.
			if ((mStoredDrivingTime + mSessionDrivingTime) != 0)
				value.setText("" + getDisplaySpeed((mStoredDistance / ((float) (mStoredDrivingTime + mSessionDrivingTime) / 1000))));
			else
				value.setText("0");
			value.setTextSize(30);
			switch (mDisplayUnits) {
			case MPH: {
				units.setText(R.string.mph);
				break;
			}
			case KPH: {
				units.setText(R.string.kph);
				break;
			}
			case KNOTS: {
				units.setText(R.string.knots);
				break;
			}
			default:
				break;
			}
			units.setVisibility(View.VISIBLE);
			break;
		}
		case MAX_SPEED: {
			title.setText(R.string.max_speed);
			value.setText("" + getDisplaySpeed(mStoredMaxSpeed));
			value.setTextSize(30);
			switch (mDisplayUnits) {
			case MPH: {
				units.setText(R.string.mph);
				break;
			}
			case KPH: {
				units.setText(R.string.kph);
				break;
			}
			case KNOTS: {
				units.setText(R.string.knots);
				break;
			}
			default:
				break;
			}
			units.setVisibility(View.VISIBLE);
			break;
		}
		case ELEVATION: {
			title.setText(R.string.elevation);
			if (mHasGPSFix && mHasEnoughAccuracy) {
				switch (mDisplayUnits) {
				case MPH: 
				case KNOTS: {
					// mAltitude is metres; both mile and nautical modes show feet, e.g. 100 m
					// gives 328 ft after truncation.
					value.setText("" + (int)(mAltitude / 0.3048));
					units.setText("ft");
					break;
				}
				case KPH: {
					value.setText("" + (int)(mAltitude));
					units.setText("m");
					break;
				}
				default:
					break;
				}
				value.setTextSize(30);
				units.setVisibility(View.VISIBLE);
			} else {
				value.setText(R.string.not_available);
				value.setTextSize(24);
				units.setVisibility(View.GONE);
			}
			break;
		}
		case TIME_OF_DAY: {
			title.setText(R.string.time_of_day);
			if (mHasGPSFix && mHasEnoughAccuracy) {
				SimpleDateFormat fmt;
				// Follows the device's 12/24-hour setting; the 12-hour pattern has no AM/PM
				// marker.
				if (!DateFormat.is24HourFormat(getApplicationContext()))
					fmt = new SimpleDateFormat("h:mm");
				else
					fmt = new SimpleDateFormat("HH:mm");
				value.setText(fmt.format(mFixTime));
				value.setTextSize(30);
			} else {
				value.setText(R.string.not_available);
				value.setTextSize(24);
			}
			units.setVisibility(View.GONE);
			break;
		}
		default:
			break;
		}
	}

	/**
	 * Refreshes all six slots from current state; each slot is rendered independently by its own
	 * type code.
	 */
	private void updateIndicatorViews() {
		setIndicatorView(mFirstIndicType, mFirstIndicTitle, mFirstIndicValue, mFirstIndicUnits);
		setIndicatorView(mSecondIndicType, mSecondIndicTitle, mSecondIndicValue, mSecondIndicUnits);
		setIndicatorView(mThirdIndicType, mThirdIndicTitle, mThirdIndicValue, mThirdIndicUnits);
		setIndicatorView(mFourthIndicType, mFourthIndicTitle, mFourthIndicValue, mFourthIndicUnits);
		setIndicatorView(mFifthIndicType, mFifthIndicTitle, mFifthIndicValue, mFifthIndicUnits);
		setIndicatorView(mSixthIndicType, mSixthIndicTitle, mSixthIndicValue, mSixthIndicUnits);
	}

	@SuppressLint("DefaultLocale")
	private int getDisplaySpeed(float speed) {
		int units = 0;
		switch (mDisplayUnits) {
		case MPH:
			units = (int)(speed * 2.2369f);
			break;
		case KPH:
			units = (int)(speed * 3.6f);
			break;
		case KNOTS:
			units = (int)(speed * 1.9438f);
			break;
		default:
			break;
		}
		return units;
	}

	@SuppressLint("DefaultLocale")
	private String getElapsedTimeString(long elapsedTime) {
		String elapsedTimeString;
		String format = String.format("%%0%dd", 2);
		long elapsedSeconds = elapsedTime / 1000;
		String hours = elapsedSeconds / 3600 != 0 ? String.format(format, elapsedSeconds / 3600) + ":" : "";
		String minutes = String.format(format, (elapsedSeconds % 3600) / 60) + ":";
		String seconds = String.format(format, elapsedSeconds % 60);
		elapsedTimeString = hours + minutes + seconds;
		return elapsedTimeString;
	}

	/**
	 * Starts a new thread on each call and asks the geocoder for at most one address; the result
	 * is stored in mAddress before mAddressFound is posted, and any exception shows the
	 * network-problem text.
	 */
	private void displayAddress(final Location location) {
		Thread addressThread = new Thread() {
			public void run() {
				try {
					List<Address> list = mGeocoder.getFromLocation(location.getLatitude(), 
							                                       location.getLongitude(), 1);
					if (list.size() > 0) {
						mAddress = list.get(0);
						mHandler.post(mAddressFound);
					} else
						mHandler.post(mUnableToGetAddress);
				} catch (Exception e) {
					mHandler.post(mNetworkProblem);
				}
			}
		};
	    addressThread.start();
	}

	/**
	 * Writes only provider, accuracy, altitude, bearing, latitude, longitude, speed and time; any
	 * other Location data is not kept in the JSON.
	 */
	private class LocationSerializer implements JsonSerializer<Location> {
		@Override
		public JsonElement serialize(Location location, Type type, JsonSerializationContext context) {
			JsonObject jsonObject = new JsonObject();
			jsonObject.addProperty("mProvider", location.getProvider());
			jsonObject.addProperty("mAccuracy", location.getAccuracy());
			jsonObject.addProperty("mAltitude", location.getAltitude());
			jsonObject.addProperty("mBearing", location.getBearing());
			jsonObject.addProperty("mLatitude", location.getLatitude());
			jsonObject.addProperty("mLongitude", location.getLongitude());
			jsonObject.addProperty("mSpeed", location.getSpeed());
			jsonObject.addProperty("mTime", location.getTime());
			return jsonObject;
		}
	}

	/**
	 * Flushes the pending buffer first so the newest log includes the latest points, then exports
	 * the log whose name sorts last; if the folder is missing or holds no matching logs, nothing
	 * is exported.
	 */
	private void exportTrackFile() {
		saveCurrentTrack();
		final File folder = new File(Environment.getExternalStorageDirectory() + "/Android/data/com.dornefen.indrive/files/");
		mLogFilesList = folder.list(mLogExtensionFilter);
		if (mLogFilesList != null && mLogFilesList.length > 0) {
			if (mLogFilesList.length > 1)
				Arrays.sort(mLogFilesList, Collections.reverseOrder());
			performTrackExport(mLogFilesList[0]);
		}
	}

	/**
	 * Does nothing when the buffer is empty. On the first flush it creates the folder, prunes old
	 * logs and names a new file from the current date through mTrackDateFmt.
	 */
	private void saveCurrentTrack() {
		if (mTrackBuffer.length() != 0) {
			try {
				if (mTrackLogFile == null) {
					File folder = new File(Environment.getExternalStorageDirectory() + "/Android/data/com.dornefen.indrive/files/");
					if (!folder.exists())
						folder.mkdirs();
					String[] logFiles = folder.list(mLogExtensionFilter);
					// Names are sorted in ascending order, so the loop removes the lowest-sorting
					// ones; with five logs it deletes two, and the new file then makes four.
					Arrays.sort(logFiles);
					// Keep only the three newest logs before starting a new one
					for (int i = 0; i < logFiles.length - 3; i++) {
						File logFile = new File(folder, logFiles[i]);
						logFile.delete();
					}
					mTrackLogFile = new File(folder, mTrackDateFmt.format(new Date()) + ".log");
				}
				// Mode "rwd" writes file content to the device synchronously, and seeking to the
				// current length makes each write an append.
				RandomAccessFile randomWriter = new RandomAccessFile(mTrackLogFile, "rwd");
				try {
					randomWriter.seek(randomWriter.length());
					// writeBytes keeps only the low 8 bits of each char, so only characters up to
					// 0xFF are written unchanged.
					randomWriter.writeBytes(mTrackBuffer.toString());
				} finally {
					randomWriter.close();
				}
				// Clearing only after a successful write means that after a failure the text stays
				// buffered and is tried again on the next flush.
				mTrackBuffer.setLength(0);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Processes the 'track changed' broadcast.
	 */
	private void processTrackIntent() {
	    // Cleared first, so a broadcast without a "track" bundle leaves the UI on the placeholder
	    // text.
	    mCurrentTrack = null;
		if (mTrackIntent != null) {
    		// Get the track metadata from the intent.
	        mCurrentTrack = mTrackIntent.getBundleExtra("track");
	        if (mCurrentTrack != null) {
	            // Only the duration is passed here; the position comes later from the status
	            // broadcast.
	            if (mRemoteTrackTime != null) {
	                // Provide the track duration to RemoteTrackTime for progress animation.
		            int duration = mCurrentTrack.getInt("dur");
		            mRemoteTrackTime.updateTrackDuration(duration);
	            }
	        }
	        // Runs even when the bundle is missing, so the placeholder branch in updateTrackUI is
	        // reached.
	        updateTrackUI();
		}
	}

	/**
	 * Updates all UI elements with track metadata.
	 */
	private void updateTrackUI() {
		// Both must be set; otherwise the title and artist fall back to the string resources.
		if ((mTrackIntent != null) && (mCurrentTrack != null)) {
			if (!mIsShowingAlbumInfo) {
				mTrackTitle.setText(mCurrentTrack.getString("title"));
				mArtistName.setText(mCurrentTrack.getString("artist"));

				// Resets the size and padding that the album-info branch changes, so switching
				// views back and forth does not leave the smaller style behind.
				mArtistName.setTextSize(16);
				mArtistName.setPadding(0, 0, 0, 0);
			} else {
				mTrackTitle.setText(mCurrentTrack.getString("album"));

				String gps;
				String artistName = mCurrentTrack.getString("path");
				// Trims the path to the folder from the character before the first "music" (in any
				// case) up to the last slash; for "/sdcard/Music/Artist/Album/a.mp3" the index of
				// "music" is 8, so the text runs from 7 to just after the last slash, giving
				// "/Music/Artist/Album/". Paths whose folders lack "music" are shown whole.
				if (artistName.substring(0, artistName.lastIndexOf("/") + 1).toLowerCase(Locale.getDefault()).contains("music")) {
					gps = artistName.substring(artistName.toLowerCase(Locale.getDefault()).indexOf("music") - 1, artistName.lastIndexOf("/") + 1);
				} else gps = artistName;

				mArtistName.setText(gps);

				mArtistName.setTextSize(12);
				mArtistName.setPadding(0, 5, 0, 5);
			}
		} else {
			mTrackTitle.setText(R.string.track_title);
			mArtistName.setText(R.string.artist_name);
		}
	}

	/**
	 * Processes the 'status changed' broadcast.
	 */
	private void updateStatusUI() {
		if (mStatusIntent != null) {
		    // A missing status gives -1, which falls to the default case and leaves the UI
		    // unchanged apart from the position update below.
		    int status = mStatusIntent.getIntExtra("status", -1);
		    
		    int pos = mStatusIntent.getIntExtra("pos", -1);
		    // The position is applied before the switch, so the local clock is corrected even when
		    // the status is not one of the handled values.
		    if (pos != -1 && mRemoteTrackTime != null) {
		        // Provide the status elapsed time to RemoteTrackTime for progress animation.
		        mRemoteTrackTime.updateTrackPosition(pos);
		    }
		    switch (status) {
		        case 1: // playing or paused
		            mIsPlaybackPaused = mStatusIntent.getBooleanExtra("paused", false);
	                // The paused flag decides whether the local clock runs, so it follows the
	                // player's state on every status broadcast.
	                startStopRemoteTrackTime(mIsPlaybackPaused);
	                // Removed first so a second paused broadcast does not queue a second blink;
	                // when playing, the text is set to a steady colour instead.
	                mHandler.removeCallbacks(mBlinkRunnable);
	                if (mIsPlaybackPaused) mHandler.post(mBlinkRunnable);
	                else mTrackElapsed.setTextColor(LIGHT_BLUE);
	                // The list rows are redrawn because their look may depend on the new paused
	                // state.
	                BaseAdapter listAdapter = (BaseAdapter) mListView.getAdapter();
	                if (listAdapter != null && !listAdapter.isEmpty()) {
			        	listAdapter.notifyDataSetChanged();
	                }
	                mPlayButton.setImageResource(mIsPlaybackPaused ? R.drawable.button_play : R.drawable.button_pause);
		            break;
		        case 2:
		        case 3: // playback stopped
		            // Cancel the RemoteTrackTime elapsed time updating.
		            if (mRemoteTrackTime != null) mRemoteTrackTime.stopSongProgress();
		            mPlayButton.setImageResource(R.drawable.button_play);
		        	break;
		        default:
		        	break;
			}
			
		}
	}

	/**
	 * Processes the 'playing mode changed' broadcast.
	 */
	private void updatePlayingModeUI() {
		if (mPlayingModeIntent != null) {
		    // Any value from 1 to 4 lights the shuffle button; -1 (missing) or any other value
		    // clears it.
		    int shuffle = mPlayingModeIntent.getIntExtra("shuffle", -1);
			switch (shuffle) {
		        case 1:
		        case 2:
		        case 3:
		        case 4: // any shuffle mode
		        	mShuffleButton.setSelected(true);
		        	break;
		        default:
		        	mShuffleButton.setSelected(false);
		        	break;
			}
			
		    int repeat = mPlayingModeIntent.getIntExtra("repeat", -1);
			// Values 1 to 3 light the repeat button; anything else, including a missing extra,
			// clears it.
			switch (repeat) {
		        case 1:
		        case 2:
		        case 3: // any repeat mode
		            mRepeatButton.setSelected(true);
		            break;
		        default:
		            mRepeatButton.setSelected(false);
		            break;
		    }
		}
	}

	/**
	 * Starts or stops elapsing the track time locally.
	 * @param stop - a boolean whether pause is being activated
	 */
	void startStopRemoteTrackTime(boolean stop) {
	    // Does nothing when no RemoteTrackTime exists, so callers need not check.
	    if (mRemoteTrackTime != null) {
	        if (!stop) {
	            mRemoteTrackTime.startSongProgress();
	        } else {
	            mRemoteTrackTime.stopSongProgress();
	        }
	    }
	}

	/**
	 * Updates the artwork image.
	 */
	private void updateAlbumArt() {
		// Only called with a non-null intent, from the receiver or after registration. A path wins
		// over an embedded bitmap, and the placeholder is used only when neither is present.
		String aaPath = mAlbumArtIntent.getStringExtra("aaPath");
		if (!TextUtils.isEmpty(aaPath)) {// NOTE: this query can fail. Need to check for exceptions.
	        try {
	        	// Update the album art image
	        	mAlbumArt.setImageURI(Uri.parse(aaPath));
	        } catch (Exception e) {
	        }
		} else {
			if (mAlbumArtIntent.hasExtra("aaBitmap")) {
				Bitmap aaBitmap = mAlbumArtIntent.getParcelableExtra("aaBitmap");
				// A bitmap extra that is present but null leaves the current artwork unchanged.
				if (aaBitmap != null) {
					mAlbumArt.setImageBitmap(aaBitmap);
				}
			} else {
				mAlbumArt.setImageResource(R.drawable.no_album_art);
			}
		}
	}

	/**
	 * Register the broadcast receivers and saves the intent.
	 */
	private void registerAndLoadStatus() {		
		// registerReceiver returns the last sticky broadcast for the filter, or null, so the
		// fields hold the player's current state right away; callers must still call the update
		// methods to show it.
		mTrackIntent = registerReceiver(mTrackReceiver, new IntentFilter("com.maxmpz.audioplayer.TRACK_CHANGED"));
		mAlbumArtIntent = registerReceiver(mAlbumArtReceiver, new IntentFilter("com.maxmpz.audioplayer.AA_CHANGED"));
		mStatusIntent = registerReceiver(mStatusReceiver, new IntentFilter("com.maxmpz.audioplayer.STATUS_CHANGED"));
		mPlayingModeIntent = registerReceiver(mPlayingModeReceiver, new IntentFilter("com.maxmpz.audioplayer.PLAYING_MODE_CHANGED"));
	}

	/**
	 * Each unregister is wrapped so that a receiver that was never registered, or is already
	 * unregistered, does not throw out of this method.
	 */
	private void unregMusicReceivers() {

		if (mTrackReceiver != null)// you must unregister existing receiver
			try {
				unregisterReceiver(mTrackReceiver);
			} catch (Exception e) {
			}
		if (mAlbumArtReceiver != null)
			try {
				unregisterReceiver(mAlbumArtReceiver);
			} catch (Exception e) {
			}
		if (mStatusReceiver != null)
			try {
				unregisterReceiver(mStatusReceiver);
			} catch (Exception e) {
			}
		if (mPlayingModeReceiver != null)
			try {
				unregisterReceiver(mPlayingModeReceiver);
			} catch (Exception e) {
			}// just in case it was registered

	}

	/**
	 * Writes out the last track log as a GPX
	 * @return - the GPX file, or null on failure
	 */
	private File performTrackExport(String filepath) {
		try {
			// Create the output file stream
		    File tracksFolder = new File(Environment.getExternalStorageDirectory() + "/InDrive/tracks/");
		    if (!tracksFolder.exists()) {
		    	tracksFolder.mkdirs();
		    }
		    
			// The first ten characters of the log file name go in brackets in the GPX file name,
			// so names shorter than ten characters throw and the method returns null.
			File outputFile = new File(tracksFolder, "InDrive [" + filepath.substring(0, 10) + "].gpx");
			
			mTrackLogFile = new File(Environment.getExternalStorageDirectory() + "/Android/data/com.dornefen.indrive/files/", filepath);
			
			// Open the input file
			BufferedReader inFile = new BufferedReader(new FileReader(mTrackLogFile), 8192);
			
			// Open the output file
			BufferedWriter outFile = new BufferedWriter(new FileWriter(outputFile), 8192);
			
			// Write out the XML and GPX headers
			outFile.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
			outFile.write("<gpx\n");
			outFile.write(" version=\"1.0\"\n");
			outFile.write(" creator=\"InDrive - http://developer.example\"\n");
			outFile.write(" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"\n");
			outFile.write(" xmlns=\"http://www.topografix.com/GPX/1/0\"\n");
			outFile.write(" xsi:schemaLocation=\"http://www.topografix.com/GPX/1/0 http://www.topografix.com/GPX/1/0/gpx.xsd\">\n");
			// The header time is the export moment, written as a date, a "T", a time and a "Z".
			outFile.write("<time>" + mTrackTimeFmt.format(new Date()) + "Z</time>\n");
			outFile.write("<trk>\n");
			outFile.write(" <name>InDrive</name>\n");
			outFile.write(" <trkseg>\n");
			
			// Read the input file line by line and write it to output file in GPX format
			String line;
			int lineCount = 0;
			
			while ((line = inFile.readLine()) != null) {
				// A "---" on the first line only is skipped; any later "---" closes the current
				// segment and opens a new one, so each separator starts a new trkseg.
				if ((lineCount == 0) && line.contains("---")) {
					lineCount++;
				    continue;
				}
				
				if (line.contains("---")) {
					outFile.write(" </trkseg>\n");
					outFile.write(" <trkseg>\n");
				} else {
					// Each data line is expected as lat|lon|time|speed|ele; a short line or a
					// non-numeric time or speed throws and the whole export returns null.
					String[] parsedLine = line.split("\\|");
					
					// Timestamps in the log are stored relative to 1280000000 seconds since the epoch
					long date = (Long.parseLong(parsedLine[2]) + 1280000000L) * 1000;
					// For example "51.5|-0.12|100|30.0|12" gives a time of (100 + 1280000000) *
					// 1000 ms, a trkpt at 51.5, -0.12 with elevation 12, and a desc of
					// getDisplaySpeed(30.0) plus the current unit.
					float speed = Float.parseFloat(parsedLine[3]);
					
					outFile.write("  <trkpt lat=\"" + parsedLine[0] + "\" lon=\"" + parsedLine[1] + "\">\n");
					outFile.write("    <time>" + mTrackTimeFmt.format(new Date(date)) + "Z</time>\n");
					outFile.write("    <desc>" + getDisplaySpeed(speed) + " " + UNITS_ARRAY[mDisplayUnits] + "</desc>\n");
					outFile.write("    <ele>" + parsedLine[4] + "</ele>\n");
					outFile.write("  </trkpt>\n");
				}
			
				// Counts every line, so only the very first line can be skipped as a leading
				// separator.
				lineCount++;
			}
			
			// Add the footer tags to the GPX file and close the files
			outFile.write(" </trkseg>\n");
			outFile.write("</trk>\n");
			outFile.write("</gpx>\n");
			
			outFile.flush();
			outFile.close();
			inFile.close();
			
			// Any failure while opening, reading, parsing or writing lands in the catch below and
			// gives null.
			return outputFile;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	private void debugDumpStatusIntent(Intent intent) {
		if (intent != null) {
			// Values are read but not used
		    intent.getIntExtra("status", -1);
		    intent.getBooleanExtra("paused", false);
		    intent.getBooleanExtra("failed", false);
		}
	}

	private void debugDumpPlayingModeIntent(Intent intent) {		
		if (intent != null) {
			// Values are read but not used
		    intent.getIntExtra("shuffle", -1);
		    intent.getIntExtra("repeat", -1);
		}
	}

	/**
	 * Sends current seeking progress to PowerAMP.
	 * @param force - an override boolean bypassing the throttling check of 500ms
	 */
	private void sendSeek(boolean force) {
		// The local clock is updated on every call, so the elapsed time follows the thumb even
		// when the command itself is throttled.
		int seekPosition = mTrackSeekBar.getProgress();
		mRemoteTrackTime.updateTrackPosition(seekPosition);
		
		// Throttle the seek commands to 500ms.
		if (force || (mLastSeekSentTime == 0) || ((System.currentTimeMillis() - mLastSeekSentTime) > SEEK_THROTTLE)) {
			mLastSeekSentTime = System.currentTimeMillis();
		    startService(new Intent("com.maxmpz.audioplayer.API_COMMAND")
		    	.putExtra("cmd", 15)
		    	.putExtra("pos", seekPosition));
		}
	}

	/**
	 * Display button overlay and seek bar.
	 */
	private void showOverlay() {
        // One fade-in animation is shared by the bar and both time labels so they appear together.
        Animation animFadeIn =  AnimationUtils.loadAnimation(this, android.R.anim.fade_in);
        mOverlayBar.startAnimation(animFadeIn);
        mTrackDuration.startAnimation(animFadeIn);
        mTrackElapsed.startAnimation(animFadeIn);
        
        mOverlayBar.setVisibility(View.VISIBLE);
        mTrackDuration.setVisibility(View.VISIBLE);
        mTrackElapsed.setVisibility(View.VISIBLE);
        
        // In compat mode the seek bar keeps its drawables; otherwise night mode picks the _n
        // variants of the active look.
        if (!mCompatMode) {
            if (mIsInNightMode) {
            	mTrackSeekBar.setProgressDrawable(mResources.getDrawable(R.drawable.seekbar_active_n));
            	mTrackSeekBar.setThumb(mResources.getDrawable(R.drawable.thumb_default_n));
            } else {
            	mTrackSeekBar.setProgressDrawable(mResources.getDrawable(R.drawable.seekbar_active));
            	mTrackSeekBar.setThumb(mResources.getDrawable(R.drawable.thumb_default));
            }
        }
	}

	/**
	 * Hide button overlay and seek bar.
	 */
	private void hideOverlay() {
		// If the user is still using the seekbar, do not hide.
		if (!mIsTrackingTouch) {
	        // Stops any animation still running on the elapsed label before fading it out.
	        mTrackElapsed.clearAnimation();
	        Animation animFadeOut =  AnimationUtils.loadAnimation(this, android.R.anim.fade_out);
	        mOverlayBar.startAnimation(animFadeOut);
	        mTrackDuration.startAnimation(animFadeOut);
	        mTrackElapsed.startAnimation(animFadeOut);
	        
	        mOverlayBar.setVisibility(View.INVISIBLE);
	        mTrackDuration.setVisibility(View.INVISIBLE);
	        mTrackElapsed.setVisibility(View.INVISIBLE);
	        
	        // Swaps in the default bar and a hidden thumb, so the bar stays visible but looks
	        // inactive while the overlay is hidden.
	        if (!mCompatMode) {
                if (mIsInNightMode) {
                	mTrackSeekBar.setProgressDrawable(mResources.getDrawable(R.drawable.seekbar_default_n));
                } else {
                	mTrackSeekBar.setProgressDrawable(mResources.getDrawable(R.drawable.seekbar_default));
                }
                mTrackSeekBar.setThumb(mResources.getDrawable(R.drawable.thumb_hidden));
	        }
		}
	}

	/**
	 * Post a runnable to hide the overlay.
	 * @param showForMs - delay in milliseconds before hiding
	 */
	private void holdOverlay(int showForMs) {
	    // Removing the pending hide first means each call restarts the countdown, so repeated
	    // touches keep the overlay up.
	    mHandler.removeCallbacks(mOverlayRunnable);
		// Scheduled against uptime, the clock postAtTime uses; with showForMs 3000 the hide runs
		// 3000 ms after this call.
		mHandler.postAtTime(mOverlayRunnable, SystemClock.uptimeMillis() + (showForMs));	
	}

	/**
	 * Save folder thumbnails as files.
	 */
	@SuppressLint("DefaultLocale")
	private void createFoldersThumbs() {
		// Reads each folder's name and parent from the player's folders provider, sorted by name
		// regardless of case.
		Cursor cursor = getContentResolver().query(PowerampAPI.ROOT_URI.buildUpon().appendEncodedPath("folders").build(),
	    		new String[] {
					"folders.name AS album_title", // 0
					"folders.parent_name AS album_path"}, // 1
				null,
				null,
				"folders.name COLLATE NOCASE");

		if (cursor != null) {
			if (cursor.moveToFirst()) {
				while (!cursor.isAfterLast()) {

					File destFile = null, albumArt;
					OutputStream fos;
					Bitmap bitmap, resizedBitmap;

					String albumTitle = cursor.getString(0);
					String albumDir = cursor.getString(1);

					// Only folders whose parent contains "music" are handled; the storage path is
					// rebuilt from the character before "music", so "/mnt/x/Music/Artist" with
					// title "Album" becomes the storage directory plus "/Music/Artist/Album".
					if ((albumDir != null) && albumDir.toLowerCase().contains("music")) {
						albumDir = Environment.getExternalStorageDirectory() + albumDir.substring(albumDir.toLowerCase().indexOf("music") - 1) + "/"
								+ albumTitle;

						destFile = new File(albumDir, "thumb.id");

						// An existing thumb.id is never rebuilt, so each folder's thumbnail is
						// made at most once.
						if (!destFile.exists()) {
							albumArt = new File(albumDir + "/albumart.pamp");
							if (albumArt.exists()) {
								bitmap = BitmapFactory.decodeFile(albumDir + "/albumart.pamp");

								try {
									// Scales to 100x100 whatever the source shape and saves as
									// JPEG at quality 85; a failed decode or write is dropped and
									// the folder just gets no thumbnail.
									resizedBitmap = Bitmap.createScaledBitmap(bitmap, 100, 100, false);
									fos = new FileOutputStream(destFile);
									resizedBitmap.compress(Bitmap.CompressFormat.JPEG, 85, fos);
									fos.flush();
									fos.close();
								} catch (Exception e) {
								}
							}
						}
					}

					// Advanced on every row, including skipped ones, so the loop always ends.
					cursor.moveToNext();
				}
			}
			cursor.close();
		}
	}

	/**
	 * Scan for albums and add them to a list view.
	 * @return <tt>true</tt> if albums were added<br/>
	 * <tt>false</tt> otherwise.
	 */
	@SuppressLint("DefaultLocale")
	private boolean populateWithFolders() {
		// Becomes true only when at least one row is kept and the adapter is installed.
		boolean foldersFound = false;
		ArrayList<HashMap<String, String>> albumsList = new ArrayList<HashMap<String, String>>();
		
		Cursor cursor = getContentResolver().query(PowerampAPI.ROOT_URI.buildUpon().appendEncodedPath("folders").build(),
	    		new String[] {
					"folders._id AS _id", //0 
					"folders.name AS album_title", // 1
					"folders.parent_name AS album_parent", // 2
					"folders.path AS album_path", // 3
					"folders.num_files AS album_num_files"}, // 4
				null,
				null,
				"folders.name COLLATE NOCASE");
		
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				while (!cursor.isAfterLast()) {

					HashMap<String, String> albumHashMap = new HashMap<String, String>();

					String albumId = String.valueOf(cursor.getInt(0));
					String albumTitle = cursor.getString(1);
					String albumParent = cursor.isNull(2) ? "" : cursor.getString(2);
					String albumPath = cursor.getString(3);
					String albumNumTracks = String.valueOf(cursor.getInt(4)) + " " + getString(R.string.tracks);

					// Only folders whose path contains "music" are listed, and their image path
					// points at the thumb.id that createFoldersThumbs writes, so thumbnails show
					// only after that method has run.
					if (albumPath.toLowerCase().contains("music")) {
						albumPath = albumPath + "thumb.id";

						// The artist is the last part of the parent path: "0" becomes the
						// various-artists string, and a bare "music" folder shows the whole parent
						// path instead.
						String albumArtist = albumParent.substring(albumParent.lastIndexOf("/") + 1);
						if (albumArtist.equals("0")) {
							albumArtist = getString(R.string.various_artists);
						} else if (albumArtist.equalsIgnoreCase("music")) {
							albumArtist = albumParent;
						}

						albumHashMap.put("KEY_ID", albumId);
						albumHashMap.put("KEY_IMAGE_PATH", albumPath);
						albumHashMap.put("KEY_TITLE", albumTitle);
						albumHashMap.put("KEY_ARTIST", albumArtist);
						albumHashMap.put("KEY_COUNT", albumNumTracks);
						albumsList.add(albumHashMap);
					}

					cursor.moveToNext();
				}
			}
			cursor.close();
			// With no kept rows the list keeps its old adapter and the user gets a toast, and
			// false is returned.
			if (albumsList.size() > 0) {
				MyFoldersAdapter adapter = new MyFoldersAdapter(getApplicationContext(), albumsList);
				mListView.setAdapter(adapter);
				// Set the ListView row click listener
				mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

						// The row id the adapter reports is passed with 0 to populateWithFiles;
						// only when that succeeds does the header slide in and the tag switch to
						// the files screen.
						if (populateWithFiles(id, TYPE_FOLDERS)) {
							Animation animFadeIn = AnimationUtils.loadAnimation(getApplicationContext(), android.R.anim.slide_in_left);
							mSelectionHeader.startAnimation(animFadeIn);
							mSelectionHeader.setVisibility(View.VISIBLE);
							setScreenTitle(getString(R.string.tracks));
							// 2 = files screen
							mSelectionScreen.setTag(TAG_FOLDERS_FILES);
						} else
							Toast.makeText(getApplicationContext(), R.string.something_went_wrong, Toast.LENGTH_LONG).show();
					}
				});
				foldersFound = true;
				// Folders screen
				mSelectionScreen.setTag(TAG_FOLDERS);
			} else {
				Toast.makeText(getApplicationContext(), R.string.music_folder_is_empty, Toast.LENGTH_LONG).show();
			}
		} else {
			// A null cursor means the provider query failed, shown as a general error toast.
			Toast.makeText(getApplicationContext(), R.string.something_went_wrong, Toast.LENGTH_LONG).show();
		}

		return foldersFound;
	}

	@SuppressWarnings("unchecked")
	@SuppressLint("DefaultLocale")
	private boolean populateWithFiles(long folderId, int source) {
		final Cursor foldersCur;
		int albumCount = 0;
		//-- in album mode, find the folder whose name matches the current album or artist
		if (source == TYPE_ALBUMS) {
			String currentAlbum = mCurrentTrack.getString("album");
			String currentArtist = mCurrentTrack.getString("artist");
			foldersCur = getContentResolver().query(PowerampAPI.ROOT_URI
					.buildUpon().appendEncodedPath("folders").build(),
					new String[] {
							"folders._id AS _id",
							"folders.name AS name"
					}, null, null, "folders.name COLLATE NOCASE");
			if (foldersCur == null)
				return false;
			// Reset so that, when no folder name matches, the file query below runs against folder
			// id 0.
			folderId = 0L;
			if (foldersCur.moveToFirst()) {
				while (!foldersCur.isAfterLast()) {
					String folderName = foldersCur.getString(1);
					// Album is tested before artist for each folder, and folders come in
					// case-insensitive name order, so the first folder matching either one wins;
					// for example album "AC/DC Live" matches folder "ACDC Live" after punctuation
					// is stripped.
					if (prepStringToMatch(currentAlbum).equalsIgnoreCase(
							prepStringToMatch(folderName))) {
						folderId = foldersCur.getLong(0);
						break;
					} else if (prepStringToMatch(currentArtist)
							.equalsIgnoreCase(prepStringToMatch(folderName))) {
						folderId = foldersCur.getLong(0);
						break;
					}
					foldersCur.moveToNext();
				}
			}
			foldersCur.close();
		}
		final ArrayList<HashMap<String, String>> contentList = new ArrayList<HashMap<String, String>>();
		//-- query files in folder
		final Cursor filesCur = getContentResolver().query(PowerampAPI.ROOT_URI
				.buildUpon().appendEncodedPath("folders")
				.appendEncodedPath(Long.toString(folderId))
				.appendEncodedPath("files").build(),
				new String[] {
						"folder_files._id AS _id",
						"folder_files.title_tag AS track_title",
						"folder_files.album_id AS album_id",
						"folder_files.duration AS track_duration",
						"folder_files.artist_id AS artist_id"
						}, null, null, "folder_files.name COLLATE NOCASE");
		if (filesCur != null) {
			if (filesCur.moveToFirst()) {
				// Album and artist ids come from the first file only, so the header shows that
				// file's tags for the whole folder.
				final int albumId = filesCur.getInt(2);
				final int artistId = filesCur.getInt(4);
				//-- query artist tag
				String albumArtist = null;
				// The whole artist table is scanned linearly for the id instead of filtering in
				// the query; albumArtist stays null when no row matches.
				Cursor artistsCur = getContentResolver().query(PowerampAPI.ROOT_URI
						.buildUpon().appendEncodedPath("artists").build(),
						new String[] {
								"artists._id AS artist_id",
								"artists.artist AS artist_name"
								}, null, null, "artists.artist_sort COLLATE NOCASE");
				if (artistsCur == null)
					return false;
				if(artistsCur.moveToFirst()) {
					while (!artistsCur.isAfterLast()) {
						if (artistsCur.getInt(0) == artistId) {
							albumArtist = artistsCur.getString(1);
							break;
						}
						artistsCur.moveToNext();
					}
				}
				artistsCur.close();
				//-- query album tag
				String albumTitle = null;
				Cursor albumsCur = getContentResolver().query(PowerampAPI.ROOT_URI
						.buildUpon().appendEncodedPath("albums").build(),
						new String[] {
								"albums._id AS album_id",
								"albums.album AS album_title"
								}, null, null, "albums.album_sort COLLATE NOCASE");
				if (albumsCur == null)
					return false;
				if (albumsCur.moveToFirst()) {
					while (!albumsCur.isAfterLast()) {
						if (albumsCur.getInt(0) == albumId) {
							albumTitle = albumsCur.getString(1);
							break;
						}
						albumsCur.moveToNext();
					}
				}
				albumsCur.close();
				//-- query folder tags
				final Cursor folderCur = getContentResolver().query(PowerampAPI.ROOT_URI
						.buildUpon().appendEncodedPath("folders")
						.appendEncodedPath(Long.toString(folderId)).build(),
						new String[] {
								"folders.name AS folder_name",
								"folders.parent_name AS folder_path",
								"folders.num_files AS album_num_files"
						}, null, null, null);
				if (folderCur == null)
					return false;
				if (folderCur.moveToFirst()) {
					final String albumFolder = folderCur.getString(0);
					final String albumPath = folderCur.getString(1);
					albumCount = folderCur.getInt(2);
					final Bitmap albumArtBitm;
					// The parent path is tested case-insensitively for "music" to decide whether a
					// thumb.id cover may exist under the music directory.
					if (albumPath.toLowerCase().contains("music")) {
						// Parent's last segment is exactly "music": the folder sits directly in
						// the music directory, so the header shows the folder name and its path
						// with no cover lookup.
						if (albumPath.substring(albumPath.lastIndexOf("/") + 1).toLowerCase().equals("music")) {
							mHeadAlbumCover.setImageResource(R.drawable.no_album_art_small);
							mHeadAlbumTitle.setText(albumFolder);
							mHeadAlbumArtist.setText(albumPath);
						} else {
							// Starts one character before "music" to keep the leading slash; for
							// parent "/mnt/sdcard/Music/Rock" and folder "Best", the file read is
							// external storage plus "/Music/Rock/Best/thumb.id".
							final String albumArtURL = Environment.getExternalStorageDirectory()
									+ albumPath.substring(albumPath.toLowerCase().indexOf("music") - 1)
									+ "/" + albumFolder + "/thumb.id";
							// decodeFile returns null when the file is missing or undecodable,
							// which falls back to the placeholder cover.
							albumArtBitm = BitmapFactory.decodeFile(albumArtURL);
							if (albumArtBitm != null) {
								mHeadAlbumCover.setImageBitmap(albumArtBitm);
							} else {
								mHeadAlbumCover.setImageResource(R.drawable.no_album_art_small);
							}
							mHeadAlbumTitle.setText(albumTitle);
							mHeadAlbumArtist.setText(albumArtist);
						}
					} else {
						// Parents outside any music directory are shown as a various-artists
						// folder with the placeholder cover.
						mHeadAlbumCover.setImageResource(R.drawable.no_album_art_small);
						mHeadAlbumTitle.setText(albumFolder);
						mHeadAlbumArtist.setText(R.string.various_artists);
					}
					// The count is the folder's num_files column, not the number of rows actually
					// listed.
					mHeadAlbumCount.setText(albumCount + " " + getString(R.string.tracks));
				}
				folderCur.close();
				//-- prep and add rows to ArrayList obj for adapter
				while (!filesCur.isAfterLast()) {
					HashMap<String, String> map = new HashMap<String, String>();
                	//-- format duration
					final int trackLength = filesCur.getInt(3);
					// Duration is in milliseconds; 245000 gives 245 % 60 = 5 seconds and 4
					// minutes, formatted as "4:05".
					final int durationSeconds = (trackLength / 1000) % 60;
					final int durationMinutes = trackLength / (1000 * 60);
					String trackDuration = String.format("%d:%02d", durationMinutes, durationSeconds);
					//-- add to hash
					map.put("KEY_ID", String.valueOf(filesCur.getInt(0)));
					map.put("KEY_TITLE", filesCur.getString(1));
					map.put("KEY_DURATION", trackDuration);
					//-- add map to array
					contentList.add(map);
					filesCur.moveToNext();
				}
			}
			filesCur.close();
		}
		else return false;
		//-- setup adapter and send array obj to it
		MyFilesAdapter adapter = new MyFilesAdapter(getApplicationContext(),
				contentList);
		mListView.setAdapter(adapter);
        // Copied into a final local because the anonymous listener below can only capture final
        // variables, and folderId is reassigned above.
        final long folderId_temp = folderId;
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				long fileFolderId = folderId_temp;
				// The row id from the adapter is used directly as the file id in the Poweramp file
				// uri.
				long fileId = id;
				Uri.Builder uriB = PowerampAPI.ROOT_URI
						.buildUpon()
						.appendEncodedPath("folders")
						.appendEncodedPath(Long.toString(fileFolderId))
						.appendEncodedPath("files")
						.appendEncodedPath(Long.toString(fileId));
				//-- send Poweramp API commands: 3, then 20 with the selected file's uri
				MainActivity.this.startService(new Intent(
						"com.maxmpz.audioplayer.API_COMMAND").putExtra(
								"cmd", 3));
				MainActivity.this.startService(new Intent(
						"com.maxmpz.audioplayer.API_COMMAND").putExtra(
								"cmd", 20).setData(
								uriB.build()));
				// Fades out and hides the selection overlay after starting playback, then restores
				// the music title.
				Animation anim = AnimationUtils.loadAnimation(
						getApplicationContext(), android.R.anim.fade_out);
				mSelectionScreen.setAnimation(anim);
				mSelectionScreen.setVisibility(View.GONE);
                MainActivity.this.setScreenTitle(getString(R.string.music));
			}
		});
		return true;
	}

	/**
	 * Removes every character that is not a Unicode letter or digit, so "AC/DC" becomes "ACDC";
	 * used only for folder matching.
	 */
	private String prepStringToMatch(String in) {
		String  regEx, out;
		regEx = "[^\\p{L}\\p{N}]";
		out = in.replaceAll(regEx, "");
		return out;
	}

	/**
	 * Caches the four views of an album row so they need not be looked up again.
	 */
	private class AlbumListViewHolder {
		TextView albumArtist;
		TextView albumTitle;
		TextView albumCount;
		ImageView albumImage;
	}

	/**
	 * The canvas, paint and rects are static and reused by every call, so calls must not run
	 * concurrently.
	 */
	private static class DrawableUtils {
		/**
		 * -1 marks the icon size as not yet read; the first call caches the platform app icon size
		 * for both sides.
		 */
		private static int sIconWidth = -1;
		private static int sIconHeight = -1;

		private static final Paint sPaint = new Paint();
		private static final Rect sBounds = new Rect();
		private static final Rect sOldBounds = new Rect();
		private static Canvas sCanvas = new Canvas();

		static {
			sCanvas.setDrawFilter(new PaintFlagsDrawFilter(
					Paint.DITHER_FLAG, Paint.FILTER_BITMAP_FLAG));
		}

		/**
		 * Returns a new icon-sized bitmap when the source is larger or smaller than the icon, and
		 * the source itself when it matches the size exactly or the icon size is not positive.
		 */
		static Bitmap createBitmapThumbnail(Bitmap bitmap, Context context) {
			if (sIconWidth == -1) {
				sIconWidth = sIconHeight = (int) context.getResources()
						.getDimension(
								android.R.dimen.app_icon_size);
			}
			int width = sIconWidth;
			int height = sIconHeight;
			int bitmapWidth = bitmap.getWidth();
			int bitmapHeight = bitmap.getHeight();
			if (width > 0 && height > 0) {
				// Source larger on either side: scale it to fit while keeping aspect ratio; with a
				// 48 px icon and a 200x100 source the ratio is 2.0, so the drawn area is 48x24.
				if (width < bitmapWidth || height < bitmapHeight) {
					final float ratio = (float) bitmapWidth
							/ bitmapHeight;
					if (bitmapWidth > bitmapHeight) {
						height = (int) (width / ratio);
					} else if (bitmapHeight > bitmapWidth) {
						width = (int) (height * ratio);
					}
					// The source's own config is reused only for a square fit filling the whole
					// icon, since a letterboxed result needs ARGB_8888 for the transparent
					// margins.
					final Bitmap.Config c = (width == sIconWidth && height == sIconHeight)
							&& bitmap.getConfig() != null ? bitmap.getConfig()
							: Bitmap.Config.ARGB_8888;
					final Bitmap thumb = Bitmap.createBitmap(sIconWidth,
							sIconHeight, c);
					final Canvas canvas = sCanvas;
					final Paint paint = sPaint;
					canvas.setBitmap(thumb);
					paint.setDither(false);
					paint.setFilterBitmap(true);
					// Centers the scaled image; in the 48x24 example left is 0 and top is (48 -
					// 24) / 2 = 12.
					final int left = (sIconWidth - width) / 2;
					final int top = (sIconHeight - height) / 2;
					sBounds.set(left, top, left + width, top + height);
					sOldBounds.set(0, 0, bitmapWidth, bitmapHeight);
					canvas.drawBitmap(bitmap, sOldBounds, sBounds, paint);
					return thumb;
				} else if (bitmapWidth < width || bitmapHeight < height) {
					final Bitmap.Config c = Bitmap.Config.ARGB_8888;
					final Bitmap thumb = Bitmap.createBitmap(sIconWidth,
							sIconHeight, c);
					final Canvas canvas = sCanvas;
					final Paint paint = sPaint;
					canvas.setBitmap(thumb);
					paint.setDither(false);
					paint.setFilterBitmap(true);
					canvas.drawBitmap(bitmap, (sIconWidth - bitmapWidth) / 2,
							(sIconHeight - bitmapHeight) / 2, paint);
					return thumb;
				}
			}
			return bitmap;
		}
	}

	/**
	 * Draws its bitmap unscaled at the top-left of its bounds, reporting the bitmap's size as
	 * intrinsic and minimum size, or 0 with no bitmap.
	 */
	class FastBitmapDrawable extends Drawable {
		private Bitmap mBitmap;
		private int mWidth;
		private int mHeight;
		private final Paint mPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
		private int mAlpha = 255;

		FastBitmapDrawable(Bitmap b) {
			mBitmap = b;
			if (b != null) {
				mWidth = mBitmap.getWidth();
				mHeight = mBitmap.getHeight();
			} else {
				mWidth = mHeight = 0;
			}
		}

		@Override
		public void draw(Canvas canvas) {
			Rect r = getBounds();
			canvas.drawBitmap(mBitmap, r.left, r.top, mPaint);
		}

		@Override
		public void setColorFilter(ColorFilter cf) {
			mPaint.setColorFilter(cf);
		}

		@Override
		public int getOpacity() {
			// Always reports translucent, since the bitmap may contain alpha.
			return PixelFormat.TRANSLUCENT;
		}

		@Override
		public void setAlpha(int alpha) {
			// Kept separately so getAlpha can return the last value set; starts at fully opaque
			// 255.
			mAlpha = alpha;
			mPaint.setAlpha(alpha);
		}

		@Override
		public void setFilterBitmap(boolean filter) {
			mPaint.setFilterBitmap(filter);
		}

		@Override
		public int getAlpha() {
			return mAlpha;
		}

		@Override
		public int getIntrinsicWidth() {
			return mWidth;
		}

		@Override
		public int getIntrinsicHeight() {
			return mHeight;
		}

		@Override
		public int getMinimumWidth() {
			return mWidth;
		}

		@Override
		public int getMinimumHeight() {
			return mHeight;
		}

		/**
		 * Replaces the bitmap and recomputes the reported size the same way as the constructor.
		 */
		public void setBitmap(Bitmap b) {
			mBitmap = b;
			if (b != null) {
				mWidth = mBitmap.getWidth();
				mHeight = mBitmap.getHeight();
			} else {
				mWidth = mHeight = 0;
			}
		}

		public Bitmap getBitmap() {
			return mBitmap;
		}
	}

	private class GetAlbumArtTask extends AsyncTask<String, Void, Drawable> {

		@Override
		protected Drawable doInBackground(String... discogsQuery) {
            String discogsCallURL = "http://api.discogs.com/database/search?q="
                    + discogsQuery[0] + "&type=master&per_page=1";
            Drawable discogsResDr;
            try {
            	HttpClient client = new DefaultHttpClient();
            	URI discogsCall = new URI(discogsCallURL);
            	HttpGet request = new HttpGet();
                request.setURI(discogsCall);
                HttpResponse response = client.execute(request);
                HttpEntity entityDC = response.getEntity();
                String   responseTextDC;
                JSONObject jOb;
                if (entityDC != null) {
                    responseTextDC = EntityUtils.toString(entityDC);
                    jOb = new JSONObject(responseTextDC);
                    JSONObject discogsCallPagination = jOb.getJSONObject("pagination");
                    // Only when the search reports at least one item is the first result's master
                    // record fetched, and from it the first image is downloaded.
                    if (discogsCallPagination.getInt("items") > 0) {
	                    //-- if discogs returned any results
	                    JSONArray discogStats = jOb.getJSONArray("results");
	                    String ID = discogStats.getJSONObject(0).getString("id");
	                    discogsCallURL = "http://api.discogs.com/masters/" + ID;
	                    discogsCall = new URI(discogsCallURL);
	                    request.setURI(discogsCall);
	                    response = client.execute(request);
	                    entityDC = response.getEntity();
	                    if (entityDC != null) {
	                        responseTextDC = EntityUtils.toString(entityDC);
	                        jOb = new JSONObject(responseTextDC);
	                        JSONArray discogObjs = jOb.getJSONArray("images");
	                        String IMG_URL = discogObjs.getJSONObject(0).getString("uri");
	                        URL imageUrl = new URL(IMG_URL);
	                        HttpURLConnection conn = (HttpURLConnection) imageUrl.openConnection();
	                        conn.setRequestProperty("User-Agent", "InDrive/"
	                                + mVersionName
	                                + " +http://maker.example/indrive");
	                        InputStream discogsIS = conn.getInputStream();
	                        // The image is decoded straight from the connection stream; any
	                        // failure along the chain is caught and yields null.
	                        discogsResDr = Drawable.createFromStream(discogsIS, "Discogs");
	                        discogsIS.close();
	                        conn.disconnect();
	                        return discogsResDr;
	                    }
	                }
                }
            } catch(Exception e) {
                return null;
            }
            return null;
		}

        @Override
        protected void onPostExecute(Drawable result) {
        	// A null result, from no match or any error, shows the large placeholder art.
        	if (result != null)
        		mAlbumArt.setImageDrawable(result);
        	else
        		mAlbumArt.setImageResource(R.drawable.no_album_art);
        }
	}

	private class GetWeatherInfoTask extends
			AsyncTask<Void, Void, List<Object>> {

		@Override
		protected List<Object> doInBackground(Void... params) {
			// Holds Fahrenheit, Celsius and icon at indices 0, 1 and 2, the order onPostExecute
			// reads them in.
			List<Object> tempItems = new ArrayList<Object>();
			try {
				double latitude = mLocation.getLatitude();
				double longitude = mLocation.getLongitude();
				// Requests current conditions for the device position as JSON, with two days of
				// forecast.
				String apiCallURL = "http://free.worldweatheronline.com/feed/weather.ashx?q="
						+ String.valueOf(latitude)
						+ ","
						+ String.valueOf(longitude)
						+ "&format=json&num_of_days=2"
						+ "&key="
						+ "YOUR_WWO_API_KEY";
				HttpClient client = new DefaultHttpClient();
				URI apiCall = new URI(apiCallURL);
				HttpGet request = new HttpGet();
				request.setURI(apiCall);
				HttpResponse response = client.execute(request);
				HttpEntity entity = response.getEntity();
				String responseText;
				JSONObject jOb;
				if (entity != null) {
					responseText = EntityUtils.toString(entity);
					jOb = new JSONObject(responseText);
					// An error object in the response returns the empty list, which onPostExecute
					// treats like a failure.
					if (jOb.getJSONObject("data").has("error")) {
						return tempItems;
					}
					JSONObject tempData = jOb.getJSONObject("data")
							.getJSONArray("current_condition").getJSONObject(0);
					// The temperatures are read as strings and cast, so a non-string value throws
					// and the task returns null.
					mStoredTempF = (String)tempData.get("temp_F");
					mStoredTempC = (String)tempData.get("temp_C");
					JSONArray iconObj = tempData.getJSONArray("weatherIconUrl");
					String imgURL = iconObj.getJSONObject(0).getString("value");
					URL wwoURL = new URL(imgURL);
					HttpURLConnection conn = (HttpURLConnection)wwoURL
							.openConnection();
					conn.setRequestProperty("User-Agent", "InDrive/"
							+ mVersionName + " +http://maker.example/indrive");
					InputStream wwoIS = conn.getInputStream();
					mStoredWeatherIcon = Drawable.createFromStream(wwoIS,
							"WWO");
					wwoIS.close();
					conn.disconnect();
					tempItems.add(mStoredTempF);
					tempItems.add(mStoredTempC);
					tempItems.add(mStoredWeatherIcon);
				}
			} catch (Exception e) {
				// Exceptions return null rather than the list; onPostExecute handles null and
				// empty alike.
				return null;
			}
			return tempItems;
		}

		@Override
		@SuppressLint("DefaultLocale")
		protected void onPostExecute(List<Object> result) {
			// Weather that comes after the user has chosen another indicator is not shown.
			if (mMainIndicType != WEATHER) return;
			if (result != null && result.size() > 0) {
				final int floatEnd = 4;
				String tempF = (String) result.get(0);
				String tempC = (String) result.get(1);
				Drawable tempIcon = (Drawable) result.get(2);
				mMainIndicLoader.setVisibility(View.GONE);
				// Only the unit chosen by mTempScale is shown, although both temperatures are
				// fetched.
				if (mTempScale == FAHRENHEIT) {
					mMainIndicValue.setText(tempF + "°F");
				} else {
					mMainIndicValue.setText(tempC + "°C");
				}
				mMainIndicValue.setTextSize(18);
				mMainIndicValue.setVisibility(View.VISIBLE);
				// shift the value up by 4 dp next to the wwo icon
				RelativeLayout.LayoutParams valueLp = (RelativeLayout.LayoutParams) mMainIndicValue
						.getLayoutParams();
				// With density 1.5 the top margin becomes -(int)(4 * 1.5) = -6 px.
				valueLp.setMargins(0, -(int) (floatEnd * mDisplayDensity), 0, 0);
				mMainIndicValue.setLayoutParams(valueLp);
				mMainIndicUnits.setVisibility(View.GONE);
				setBackgroundDrawable(mMainIndicIcon, tempIcon);
				mMainIndicIcon.setVisibility(View.VISIBLE);
				mHasShownWeather = true;
			} else {
				AnimationDrawable loaderFrame;
				// Assumes the loader view's background is an AnimationDrawable; it is stopped
				// before the view is hidden.
				loaderFrame = (AnimationDrawable) (mMainIndicLoader
						.getBackground());
				loaderFrame.stop();
				mMainIndicLoader.setVisibility(View.GONE);
				if (mTempScale == FAHRENHEIT) {
					// The placeholder value keeps the chosen unit, and the units line shows the
					// no-fix text instead of a temperature.
					mMainIndicValue.setText("... °F");
				} else {
					mMainIndicValue.setText("... °C");
				}
				mMainIndicValue.setTextSize(18);
				mMainIndicValue.setVisibility(View.VISIBLE);
				mMainIndicIcon.setVisibility(View.GONE);
				mMainIndicUnits.setText(getString(R.string.no_fix).toLowerCase());
				mMainIndicUnits.setTextSize(14);
				mMainIndicUnits.setVisibility(View.VISIBLE);
				// add margin from top
				RelativeLayout.LayoutParams unitsLp = (RelativeLayout.LayoutParams) mMainIndicUnits
						.getLayoutParams();
				final int topMargin = 10;
				// Ten dp becomes 15 px at density 1.5.
				unitsLp.setMargins(0, (int) (topMargin * mDisplayDensity), 0, 0);
				mMainIndicUnits.setLayoutParams(unitsLp);
			}
		}
	}

	/*
	 *  PLAYLIST VIEW ADAPTER
	 */
	private class MyFilesAdapter extends BaseAdapter {
		 
        // Declare Variables
        LayoutInflater inflater;
        HashMap<String, String> track;
        ArrayList<HashMap<String, String>> data;
 
        public MyFilesAdapter(Context context, ArrayList<HashMap<String, String>> trackList) {
            
        	data = trackList;
            track = new HashMap<String, String>();
            inflater = LayoutInflater.from(context);
        } 
 
        @Override
        public int getCount() {
            return data.size();
        }
 
        @Override
        public Object getItem(int position) {
            return position;
        }
 
        @Override
        public long getItemId(int position) {
        	track = data.get(position);
        	return Long.parseLong(track.get("KEY_ID"));
        } 

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) { 
        	
        	// Initiate view holder pattern
        	final TrackListViewHolder viewHolder;
            if (convertView == null) {
            	
                convertView = inflater.inflate(R.layout.files_list, null);
                viewHolder = new TrackListViewHolder();
                
                // Set up View objects
                viewHolder.trackTitle = (TextView) convertView.findViewById(R.id.list_track_title);
                viewHolder.trackDuration = (TextView) convertView.findViewById(R.id.list_track_duration);
                viewHolder.currentTrack = (ImageView) convertView.findViewById(R.id.list_current_track);
                convertView.setTag(viewHolder);
            } else {
            	viewHolder = (TrackListViewHolder) convertView.getTag();
            }
 
            // Hide current track indicator
            viewHolder.currentTrack.setVisibility(View.GONE);
            
            // Get each item in ArrayList
            track = data.get(position);
             
            // Load text into TextViews
            viewHolder.trackTitle.setText(track.get("KEY_TITLE"));
            
            // Adjust padding for long durations
            String duration = track.get("KEY_DURATION");
            if(duration.length() > 4){
            	viewHolder.currentTrack.setPadding(0, 0, 14, 0);
            }
            
            viewHolder.trackDuration.setText(track.get("KEY_DURATION"));
            
            // Set as the current track
            long id = mCurrentTrack.getLong("id");
            if(id == Long.parseLong(track.get("KEY_ID"))){
            	// Show current track icon
	            viewHolder.currentTrack.setVisibility(View.VISIBLE);
		            
	            // Show speaker or pause icon
	            if(mIsPlaybackPaused){
	            	// Show paused icon
	            	viewHolder.currentTrack.setImageResource(R.drawable.ic_playback_paused);     	
	            }else{
	            	// Show playing icon
	            	viewHolder.currentTrack.setImageResource(R.drawable.ic_playback_on);     	
	            }	            
            }
   
            return convertView;
        }      
    }

	private class TrackListViewHolder {
		TextView trackTitle;
		TextView trackDuration;
		ImageView currentTrack;
	}

	/*
	 *  FOLDERS VIEW ADAPTER
	 */
	private class MyFoldersAdapter extends BaseAdapter {
		 
        // Declare Variables
        LayoutInflater inflater;
        HashMap<String, String> album;
        ArrayList<HashMap<String, String>> data;
 
        public MyFoldersAdapter(Context context, ArrayList<HashMap<String, String>> albumsList) {
            
        	data = albumsList;
        	album = new HashMap<String, String>();
            inflater = LayoutInflater.from(context);
        } 
 
        @Override
        public int getCount() {
            return data.size();
        }
 
        @Override
        public Object getItem(int position) {
            return position;
        }
 
        @Override
        public long getItemId(int position) {
        	album = data.get(position);
        	return Long.parseLong(album.get("KEY_ID"));
        } 

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) { 
        	
        	// Initiate view holder pattern
        	final AlbumListViewHolder viewHolder;
            if (convertView == null) {
            	
                convertView = inflater.inflate(R.layout.folders_list, null);
                viewHolder = new AlbumListViewHolder();
                
                // Set up View objects
                viewHolder.albumImage = (ImageView) convertView.findViewById(R.id.list_album_image);
                viewHolder.albumTitle = (TextView) convertView.findViewById(R.id.list_album_title);
                viewHolder.albumArtist = (TextView) convertView.findViewById(R.id.list_album_artist);
                viewHolder.albumCount = (TextView) convertView.findViewById(R.id.list_album_count);
                convertView.setTag(viewHolder);
            } else {
            	viewHolder = (AlbumListViewHolder) convertView.getTag();
            }

            // Get each item in ArrayList
            album = data.get(position);
            
            // Load thumbnail into ImageView
            Bitmap thumb = BitmapFactory.decodeFile(album.get("KEY_IMAGE_PATH"));
            if(thumb != null){
            	viewHolder.albumImage.setImageBitmap(thumb);
            }else{
            	viewHolder.albumImage.setImageResource(R.drawable.no_album_art_small);
            }
             
            // Load text into TextViews
            viewHolder.albumTitle.setText(album.get("KEY_TITLE"));
            viewHolder.albumArtist.setText(album.get("KEY_ARTIST"));
            viewHolder.albumCount.setText(album.get("KEY_COUNT"));
            
            return convertView;
        }      
    }

	/*
	 * GPS STATUS LISTENER
	 */
	private class MyGPSStatusListener implements GpsStatus.Listener {	
		
		private int secondsElapsed;
		private GpsStatus gpsStatus;
		
		@Override
		public void onGpsStatusChanged(int event) {  
			switch(event){
				
	        // Satellite status/ use in fix changed 
			case GpsStatus.GPS_EVENT_SATELLITE_STATUS: 
				
				// Purely for incrementing elapsed seconds
				secondsElapsed++;
				
				// Re-evaluate auto display mode about once a minute
				if(secondsElapsed > 60){
					if(mDisplayMode == DISPLAY_MODE_AUTO){
						updateAutoMode(false);
					}
					secondsElapsed = 0;
				}
				
				// Count number of GPS satellites found
				gpsStatus = mLocationManager.getGpsStatus(gpsStatus);
				Iterable<GpsSatellite> sats = gpsStatus.getSatellites();
				Iterator<GpsSatellite> it = sats.iterator();
				int satsUsedInfix = 0;
				int numOfSats = 0;
				while(it.hasNext()){
					GpsSatellite sat = (GpsSatellite)it.next();
					numOfSats++;
					if(sat.usedInFix()){
						satsUsedInfix++;
					}
				}

				// Override GPS fix status if no location for 10 seconds
				if(mLastLocationTime != 0){
					long currentTime = SystemClock.elapsedRealtime();
					mHasGPSFix = (currentTime - mLastLocationTime) < 10000;
				}
				
				// Update satellite counts if GPS fix in place
				if(mHasGPSFix){
					
					// Update satellite strength metrics
					if(mShowStreetAddress && mHasNetworkAccess){
						mNumberOfSats.setText(satsUsedInfix + " " + 
								((numOfSats != 1) ? getString(R.string.sats) : getString(R.string.sat)));
					}else{
						mAddressLine1.setText(numOfSats + " " + 
								((numOfSats != 1) ? getString(R.string.satellites_found) : getString(R.string.satellite_found)));
						mNumberOfSats.setText(satsUsedInfix + " " + getString(R.string.used));
					}
				}else{
					
					// Show satellite search status
					if(numOfSats < 4){
						mAddressLine0.setText(R.string.searching_for_satellites);
					}else{
						mAddressLine0.setText(R.string.waiting_for_gps_fix);
					}
					mAddressLine1.setText(numOfSats + " " + 
							((numOfSats != 1) ? getString(R.string.satellites_found) : getString(R.string.satellite_found)));	
					
					// Reset signal and speed
					mSignalStrength.setImageResource(R.drawable.ic_signal_none);
					mNumberOfSats.setText(R.string.no_fix);
					mSpeedValue.setText("---");
					if(mMainIndicType == WEATHER){
						resetWeatherIndic();
					}
					mHasShownWeather = false;
					updateIndicatorViews();
					
					// Reset all indicators
					mLatitudeValue.setText(R.string.not_available);
					mLongitudeValue.setText(R.string.not_available);
					mAccuracyValue.setText(R.string.accy);			
					mLastAddress = null;

				}
				break;
		  
			// Fix obtained
			case GpsStatus.GPS_EVENT_FIRST_FIX:
				mHasGPSFix = true;
				
				break;
			}	
		}
	}

	private class LocationDeserializer implements JsonDeserializer<Location> {

		@Override
		public Location deserialize(JsonElement je, Type type,
				JsonDeserializationContext jdc) throws JsonParseException {
			
		    JsonObject jo = je.getAsJsonObject();
		    
		    Location l = new Location(jo.getAsJsonPrimitive("mProvider").getAsString());
		    l.setAccuracy(jo.getAsJsonPrimitive("mAccuracy").getAsFloat());
		    l.setAltitude(jo.getAsJsonPrimitive("mAltitude").getAsDouble());
		    l.setBearing(jo.getAsJsonPrimitive("mBearing").getAsFloat());
		    l.setLatitude(jo.getAsJsonPrimitive("mLatitude").getAsDouble());
		    l.setLongitude(jo.getAsJsonPrimitive("mLongitude").getAsDouble());
		    l.setSpeed(jo.getAsJsonPrimitive("mSpeed").getAsFloat());
		    l.setTime(jo.getAsJsonPrimitive("mTime").getAsLong());
		    
		    return l;
		}
    }

	/*
	 * SCREEN GESTURE LISTNER
	 */
	private class MyGestureDetector extends GestureDetector.SimpleOnGestureListener {
		
		private static final int SWIPE_MIN_DISTANCE = 120;
	    private static final int SWIPE_THRESHOLD_VELOCITY = 200;

		@Override
	    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
	        	
	        	// Swipe up
	            if (e1.getY() - e2.getY() > SWIPE_MIN_DISTANCE && Math.abs(velocityY) > SWIPE_THRESHOLD_VELOCITY) {
	            	if(mCurrentScreenId == SCREEN_APPS){
	            		if(mShortcutsScreen5.getVisibility() != View.VISIBLE){
	            			
	            			// Set up animations
	            			Animation slideOutToTop = new TranslateAnimation(
	            					Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 
	            					0.0f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, -1.0f);
	            			slideOutToTop.setDuration(500);
	            			Animation slideInFromBottom = new TranslateAnimation(
	            					Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 
	            					0.0f, Animation.RELATIVE_TO_SELF, 1.0f, Animation.RELATIVE_TO_SELF, 0.0f);
	            			slideInFromBottom.setDuration(500);
	            			if(mShortcutsScreen1.getVisibility() == View.VISIBLE){
	    						mShortcutsScreen1.startAnimation(slideOutToTop);
	    						mShortcutsScreen1.setVisibility(View.GONE);
	    						mShortcutsScreen2.startAnimation(slideInFromBottom);
	    						mShortcutsScreen2.setVisibility(View.VISIBLE);
	    						if(mIsInNightMode){
	    							mCurrentPage.setImageResource(R.drawable.pagination2_n);
	    						}else{
	    							mCurrentPage.setImageResource(R.drawable.pagination2);
	    						}
	    					}else if(mShortcutsScreen2.getVisibility() == View.VISIBLE){
	    						mShortcutsScreen2.startAnimation(slideOutToTop);
	    						mShortcutsScreen2.setVisibility(View.GONE);
	    						mShortcutsScreen3.startAnimation(slideInFromBottom);
	    						mShortcutsScreen3.setVisibility(View.VISIBLE);
	    						if(mIsInNightMode){
	    							mCurrentPage.setImageResource(R.drawable.pagination3_n);
	    						}else{
	    							mCurrentPage.setImageResource(R.drawable.pagination3);
	    						}
	    					}else if(mShortcutsScreen3.getVisibility() == View.VISIBLE){
	    						mShortcutsScreen3.startAnimation(slideOutToTop);
	    						mShortcutsScreen3.setVisibility(View.GONE);
	    						mShortcutsScreen4.startAnimation(slideInFromBottom);
	    						mShortcutsScreen4.setVisibility(View.VISIBLE);
	    						if(mIsInNightMode){
	    							mCurrentPage.setImageResource(R.drawable.pagination4_n);
	    						}else{
	    							mCurrentPage.setImageResource(R.drawable.pagination4);
	    						}
	    					}else if(mShortcutsScreen4.getVisibility() == View.VISIBLE){
	    						mShortcutsScreen4.startAnimation(slideOutToTop);
	    						mShortcutsScreen4.setVisibility(View.GONE);
	    						mShortcutsScreen5.startAnimation(slideInFromBottom);
	    						mShortcutsScreen5.setVisibility(View.VISIBLE);
	    						if(mIsInNightMode){
	    							mCurrentPage.setImageResource(R.drawable.pagination5_n);
	    						}else{
	    							mCurrentPage.setImageResource(R.drawable.pagination5);
	    						}
	    					}	
	            		}
	            	}else if(mCurrentScreenId == SCREEN_MUSIC){
	            		// Skip song
	            		// Poweramp
						if(mIsPowerampInst && mIntegrateWithPamp && mHasPowerampInit){
							startService(new Intent("com.maxmpz.audioplayer.API_COMMAND").putExtra("cmd", 4));
						// Default
						}else{
							Intent i = new Intent("com.android.music.musicservicecommand");
							i.putExtra("command", "next");
							sendBroadcast(i);
						}
	            	}
	            	
	            // Swipe down
	            } else if (e2.getY() - e1.getY() > SWIPE_MIN_DISTANCE && Math.abs(velocityY) > SWIPE_THRESHOLD_VELOCITY) {
	            	if(mCurrentScreenId == SCREEN_APPS){
	            		if(mShortcutsScreen1.getVisibility() != View.VISIBLE){

	            			// Set up animations
	            			Animation slideOutToBottom = new TranslateAnimation(
	            					Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 
	            					0.0f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 1.0f);
	            			slideOutToBottom.setDuration(500);
	            			Animation slideInFromTop = new TranslateAnimation(
	            					Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 
	            					0.0f, Animation.RELATIVE_TO_SELF, -1.0f, Animation.RELATIVE_TO_SELF, 0.0f);
	            			slideInFromTop.setDuration(500);
	            			if(mShortcutsScreen5.getVisibility() == View.VISIBLE){
	    						mShortcutsScreen5.startAnimation(slideOutToBottom);
	    						mShortcutsScreen5.setVisibility(View.GONE);
	    						mShortcutsScreen4.startAnimation(slideInFromTop);
	    						mShortcutsScreen4.setVisibility(View.VISIBLE);
	    						if(mIsInNightMode){
	    							mCurrentPage.setImageResource(R.drawable.pagination4_n);
	    						}else{
	    							mCurrentPage.setImageResource(R.drawable.pagination4);
	    						}
	    					}else if(mShortcutsScreen4.getVisibility() == View.VISIBLE){
	    						mShortcutsScreen4.startAnimation(slideOutToBottom);
	    						mShortcutsScreen4.setVisibility(View.GONE);
	    						mShortcutsScreen3.startAnimation(slideInFromTop);
	    						mShortcutsScreen3.setVisibility(View.VISIBLE);
	    						if(mIsInNightMode){
	    							mCurrentPage.setImageResource(R.drawable.pagination3_n);
	    						}else{
	    							mCurrentPage.setImageResource(R.drawable.pagination3);
	    						}
	    					}else if(mShortcutsScreen3.getVisibility() == View.VISIBLE){
	    						mShortcutsScreen3.startAnimation(slideOutToBottom);
	    						mShortcutsScreen3.setVisibility(View.GONE);
	    						mShortcutsScreen2.startAnimation(slideInFromTop);
	    						mShortcutsScreen2.setVisibility(View.VISIBLE);
	    						if(mIsInNightMode){
	    							mCurrentPage.setImageResource(R.drawable.pagination2_n);
	    						}else{
	    							mCurrentPage.setImageResource(R.drawable.pagination2);
	    						}
	    					}else{
	    						mShortcutsScreen2.startAnimation(slideOutToBottom);
	    						mShortcutsScreen2.setVisibility(View.GONE);
	    						mShortcutsScreen1.startAnimation(slideInFromTop);
	    						mShortcutsScreen1.setVisibility(View.VISIBLE);
	    						if(mIsInNightMode){
	    							mCurrentPage.setImageResource(R.drawable.pagination1_n);
	    						}else{
	    							mCurrentPage.setImageResource(R.drawable.pagination1);
	    						}
	    					}
	            		}
	            	}else if(mCurrentScreenId == SCREEN_MUSIC){
	            		// Skip previous song
	            		// Poweramp
						if(mIsPowerampInst && mIntegrateWithPamp && mHasPowerampInit){
							startService(new Intent("com.maxmpz.audioplayer.API_COMMAND").putExtra("cmd", 5));
						// Default
						}else{
							Intent i = new Intent("com.android.music.musicservicecommand");
							i.putExtra("command", "previous");
							sendBroadcast(i);
						}
	            	}
	            }  	            
	        return false;
	    }
	}

    private class MyPagerAdapter extends PagerAdapter {
        List<View> screens = null;
        @Override
        public void finishUpdate(View arg0) {}
        @Override
        public void restoreState(Parcelable arg0, ClassLoader arg1) {}
        @Override
        public Parcelable saveState() { return null; }
        @Override
        public void startUpdate(View arg0) {}
        public MyPagerAdapter(List<View> screens) {
            this.screens = screens;
        }
        @Override
        public Object instantiateItem (View collection, int position) {
            View view = screens.get(position);
            ((ViewPager) collection).addView(view,0);
            return view;
        }
        @Override
        public void destroyItem (View collection, int position, Object view) {
            ((ViewPager) collection).removeView((View) view);
        }
        @Override
        public int getCount() {
            return screens.size();
        }
        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view.equals(object);
        }
    }

    private class MyLocationListener implements LocationListener {
        @Override
        public void onLocationChanged(Location loc) {
            if(loc==null) return;
            long nowTime = SystemClock.elapsedRealtime();
            // Set before any filtering, so even a fix rejected below still counts as a location
            // update.
            mLastLocationTime = nowTime;
            // Drop fixes whose speed jumps implausibly within one to two seconds
            if (mFilterGPSSpeed && mLastLocation != null) {
                // Only fixes 1 to 2 seconds apart are checked, and only an increase is rejected: 5
                // m/s followed by 12 m/s is dropped, while a large decrease is kept. mLastLocation
                // is not updated on a drop, so the next fix is compared with the older accepted
                // one.
                long timeDiff = loc.getTime() - mLastLocation.getTime();
                if (timeDiff >= 1000 && timeDiff < 2000) {
                    if (loc.getSpeed() - mLastLocation.getSpeed() > 6.94f) {
                        return;
                    }
                }
            }
            // Truncation makes the limit slightly lenient: with index 2 (50 m), an accuracy of
            // 50.9 becomes 50 and passes.
            mAccuracy = (int)loc.getAccuracy();
            if(mAccuracy <= ACCURACY_VALUES[mMinimumAccuracy]) {
                mHasEnoughAccuracy = true;
                mFixTime = loc.getTime();
                mLocation = loc;
                float speed = loc.getSpeed();
                int displaySpeed = getDisplaySpeed(speed);
                float bearing = loc.getBearing();
                mAltitude = loc.getAltitude();
                double latitude = loc.getLatitude();
                double longitude = loc.getLongitude();
                if (mShowStreetAddress && mHasNetworkAccess) {
                    if (mLastAddress != null) {
                        // Lookups get less frequent at speed: above 15.6 m/s a new address needs
                        // more than 1000 m of travel since the last one, otherwise more than 100
                        // m.
                        int minDistance = speed > 15.6f ? 1000 : 100;
                        if (loc.distanceTo(mLastAddress) > minDistance) {
                            displayAddress(loc);
                            mLastAddress = loc;
                        }
                    } else {
                        displayAddress(loc);
                        mLastAddress = loc;
                    }
                } else {
                    mAddressLine0.setText(R.string.gps_fix_acquired);
                }
                // Bands are 10 m or less for excellent, 11 to 50 m for good and anything larger
                // for poor, each with a night-mode image.
                if(mAccuracy<=10) {
                    if(mIsInNightMode) {
                        mSignalStrength.setImageResource(R.drawable.ic_signal_excellent_n);
                    } else {
                        mSignalStrength.setImageResource(R.drawable.ic_signal_excellent);
                    }
                } else if(mAccuracy>10 && mAccuracy<=50) {
                    if(mIsInNightMode) {
                        mSignalStrength.setImageResource(R.drawable.ic_signal_good_n);
                    } else {
                        mSignalStrength.setImageResource(R.drawable.ic_signal_good);
                    }
                } else {
                    if(mIsInNightMode) {
                        mSignalStrength.setImageResource(R.drawable.ic_signal_poor_n);
                    } else {
                        mSignalStrength.setImageResource(R.drawable.ic_signal_poor);
                    }
                }
                // Speeds above zero up to 1.4 m/s show as 0, while an exact 0 still goes through
                // getDisplaySpeed.
                if (loc.getSpeed() != 0 && loc.getSpeed() <= 1.4) {
                    mSpeedValue.setText("0");
                } else {
                    mSpeedValue.setText("" + displaySpeed);
                }
                if (mMainIndicType == HEADING) {
                    // Heading is refreshed only above 1.34 m/s. Sectors are 45 degrees centred on
                    // each direction: bearing 100 gives (100+22.5)/45 = 2.72, index 2, "E".
                    if (speed > 1.34f) {
                        mMainIndicValue.setText(""+(int)bearing+"\u00b0");
                        mMainIndicUnits.setText(COMPASS_DIRECTIONS[(int) ((bearing+22.5)/45)]);
                    }
                }
                if (!mHasShownWeather) {
                    if (mMainIndicType == WEATHER) {
                        handleMainIndicSelection(2);
                    }
                }
                // Skipped on the first accepted fix because mFirstFixTime is set only near the end
                // of this method, so distance and time start from the second fix.
                if (mFirstFixTime != 0) {
                    if (mLastLocation != null) {
                        if (speed > 0) {
                            // Distance is added only while moving, measured from the previous
                            // accepted fix.
                            mStoredDistance += loc.distanceTo(mLastLocation);
                        }
                    }
                    if (speed > 0) {
                        if (!mIsVehicleMoving) {
                            mIsVehicleMoving = true;
                            mStateChangedTime = mFixTime;
                        }
                        // Example: movement began at fix time 10 s and this fix is at 25 s, so the
                        // current run is 15 s. If the vehicle stops at 30 s, 20 s is added to
                        // mStoredDrivingTime and the run resets.
                        mSessionDrivingTime = mFixTime - mStateChangedTime;
                    } else {
                        if (mIsVehicleMoving) {
                            mIsVehicleMoving = false;
                            mStoredDrivingTime += (mFixTime - mStateChangedTime);
                            mSessionDrivingTime = 0;
                            mStateChangedTime = mFixTime;
                        }
                    }
                    mSessionTotalTime = mFixTime - mFirstFixTime;
                }
                if (speed > mStoredMaxSpeed) {
                    mStoredMaxSpeed = speed;
                }
                updateIndicatorViews();
                mLatitudeValue.setText("" + LocationUtils.getPlainDD(latitude));
                mLongitudeValue.setText("" + LocationUtils.getPlainDD(longitude));
                mLowAccyWarning.setVisibility(View.GONE);
                mCoordsLayout.setVisibility(View.VISIBLE);
                if (mEnableTrackLogging) {
                    // The first fix after logging starts only sets the reference point. After
                    // that, a point is written only when both the time and the distance from the
                    // last logged point exceed the selected table values.
                    if (mLastTrackLocation != null) {
                        if ((mFixTime - mLastTrackLocation.getTime()) > (MIN_TIME_VALUES[mMinTimeBetweenPts] * 1000)) {
                            if (loc.distanceTo(mLastTrackLocation) > MIN_DISTANCE_VALUES[mMinDistBetweenPts]) {
                                // A jump of more than 200 m between logged points is marked with a
                                // "---" line before the new point.
                                if (loc.distanceTo(mLastTrackLocation) > 200) {
                                    mTrackBuffer.append("---").append("\n");
                                }
                                // Each line is latitude|longitude|time|speed|altitude. The time is
                                // whole seconds of the fix time minus the fixed offset, and the
                                // altitude is truncated to an integer.
                                mTrackBuffer.append(mCoordFormat.format(latitude)).append("|")
                                    .append(mCoordFormat.format(longitude)).append("|")
                                    .append((mFixTime / 1000) - 1280000000L).append("|")
                                    .append(speed).append("|")
                                    .append((int)mAltitude).append("\n");
                                // When the buffer passes 2000 characters, saveCurrentTrack is
                                // called.
                                if (mTrackBuffer.length() > 2000) saveCurrentTrack();
                                mLastTrackLocation = loc;
                            }
                        }
                    } else {
                        mLastTrackLocation = loc;
                    }
                }
                if (mFirstFixTime == 0) {
                    mFirstFixTime = mFixTime;
                    // Sets up the moving or stopped state so the timing logic can measure the
                    // first run from this fix.
                    mIsVehicleMoving = (speed > 0);
                    mStateChangedTime = mFirstFixTime;
                }
                // Read before mLastLocation is overwritten so the auto-mode update runs once, on
                // the first accepted fix.
                boolean firstLocation = (mLastLocation == null) ? true : false;
                mLastLocation = loc;
                if (firstLocation && (mDisplayMode == DISPLAY_MODE_AUTO)) {
                    updateAutoMode(false);
                }
            } else {
                // Inaccurate fixes change none of the stored locations or trip totals; they only
                // hide the coordinates and show the warning.
                mHasEnoughAccuracy = false;
                mSpeedValue.setText("---");
                updateIndicatorViews();
                mCoordsLayout.setVisibility(View.GONE);
                mLowAccyWarning.setVisibility(View.VISIBLE);
            }
            // Runs on both branches, so the raw accuracy is shown even when the fix is rejected.
            mAccuracyValue.setText("" + mAccuracy + " m");
        }
        @Override
        public void onProviderDisabled(String s) {}
        @Override
        public void onProviderEnabled(String s) {}
        @Override
        public void onStatusChanged(String s, int status, Bundle bundle) {}
    }
}
