/*
 * Keeps a driver's running totals (distance in meters, top speed in m/s, total and driving time in
 * milliseconds) and shows them in six configurable indicator slots beside a main indicator, in
 * miles, kilometres or nautical units. Stored totals from earlier runs are always added to the
 * current session's times, both when shown and when written back by saveUserPreferences in one
 * commit. Address lookups run on a worker thread and report back by posting Runnables through the
 * shared Handler. Track text piles up in a buffer that saveCurrentTrack appends to a log file on
 * external storage, and exportTrackFile flushes that buffer before it picks the newest log.
 */
package com.dornefen.indrive;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.Environment;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import java.io.File;
import java.io.FilenameFilter;
import java.io.RandomAccessFile;
import java.lang.reflect.Type;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

public class MainActivity extends Activity implements
		View.OnClickListener,
		View.OnLongClickListener,
		View.OnTouchListener,
		SharedPreferences.OnSharedPreferenceChangeListener {

	/**
	 * mDisplayUnits picks the unit system everywhere in this class: 0 gives miles, mph and feet, 1
	 * gives kilometres, kph and metres, 2 gives nautical miles, knots and feet; any other value
	 * leaves unit text blank and speeds at 0.
	 */
	public static int mDisplayMode;
	public static boolean mIsInNightMode;
	public static int mVersionCode;
	public static int mDisplayUnits;
	public static float mDisplayDensity;
	/**
	 * Each slot type is a code from 0 to 8 that setIndicatorView maps to a statistic; other codes
	 * leave that slot's views as they were.
	 */
	private int mMainIndicType, mFirstIndicType, mSecondIndicType,
			mThirdIndicType, mFourthIndicType, mFifthIndicType, mSixthIndicType;
	private int mSliderColor;
	/**
	 * 0 shows Fahrenheit in the main indicator placeholder; any other value shows Celsius.
	 */
	private int mTempScale;
	private boolean mHasChosenTempScale;

	/**
	 * All four are milliseconds; a shown or saved total is always stored plus session, and stopped
	 * time is total minus driving.
	 */
	private long mSessionDrivingTime, mSessionTotalTime, mStoredTotalTime, mStoredDrivingTime;
	/**
	 * The divisors 1609.344, 1000 and 1852 show mStoredDistance is in metres, and the speed
	 * factors in getDisplaySpeed show mStoredMaxSpeed is in metres per second.
	 */
	private float mStoredDistance, mStoredMaxSpeed;
	private int mStartupCount;

	private boolean mNotifiedAboutGPS, mNotifiedAboutNetwork;
	private boolean mHasShownAppsInfo, mHasShownMusicInfo, mHasShownPampInfo, mHasShownAutoInfo;
	private boolean mFirstMusicSelection;
	private boolean mHasAskedForReview;

	private ImageView mMainIndicIcon;
	private TextView mMainIndicValue, mMainIndicUnits, 
					 mFirstIndicTitle, mFirstIndicValue, mFirstIndicUnits,
					 mSecondIndicTitle, mSecondIndicValue, mSecondIndicUnits,
					 mThirdIndicTitle, mThirdIndicValue, mThirdIndicUnits,
					 mFourthIndicTitle, mFourthIndicValue, mFourthIndicUnits,
					 mFifthIndicTitle, mFifthIndicValue, mFifthIndicUnits,
					 mSixthIndicTitle, mSixthIndicValue, mSixthIndicUnits;
	
	/**
	 * Both are saved to preferences as JSON through LocationSerializer.
	 */
	private Location mLastLocation, mLastTrackLocation;
	private SimpleDateFormat mTrackDateFmt;
	/**
	 * Holds track text not yet on disk; saveCurrentTrack appends it to mTrackLogFile and empties
	 * it only after the write succeeds.
	 */
	private StringBuilder mTrackBuffer = new StringBuilder();
	/**
	 * Stays null until the first non-empty flush, which creates the file; later flushes append to
	 * that same file.
	 */
	private File mTrackLogFile;
	/**
	 * Both log pruning and export list the folder through this filter, so only names it accepts
	 * are ever deleted or exported.
	 */
	private FilenameFilter mLogExtensionFilter;
	/**
	 * After exportTrackFile runs, this holds the log names sorted newest-name-first.
	 */
	private String[] mLogFilesList;
	
	private Geocoder mGeocoder;
	
	/**
	 * Worker threads post the address Runnables here so the TextViews are changed on the Handler's
	 * looper thread and not on the geocoding thread.
	 */
	private static final Handler mHandler = new Handler();
	
	/**
	 * Posted when the geocoder call throws.
	 */
	private final Runnable mNetworkProblem = new Runnable() {
	    public void run() {
			mAddressLine0.setText(R.string.network_problem);
			mAddressLine1.setText(R.string.unable_to_get_address);
	    }
	};
	
	/**
	 * Posted when the geocoder succeeds but returns no address.
	 */
	private final Runnable mUnableToGetAddress = new Runnable() {
	    public void run() {
			mAddressLine0.setText(R.string.unable_to_get_address);
			mAddressLine1.setText(R.string.where_are_you);
	    }
	};
	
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
	
	/**
	 * Pairs a shortcut Button with its label and its target, which is a String, an Intent or null.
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
	
	private List<ShortcutButton> mShortcutButtons = new ArrayList<ShortcutButton>();
	
	@SuppressLint("DefaultLocale")
	private void resetWeatherIndic() {
		if (mHasNetworkAccess) {
			if (mTempScale == 0)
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

	private Address mAddress;
	private double mAltitude;
	private long mFixTime;
	private boolean mHasGPSFix, mHasEnoughAccuracy, mHasNetworkAccess;
	
	@SuppressLint({ "DefaultLocale", "SimpleDateFormat" })
	private void setIndicatorView(int type, TextView title, TextView value, TextView units) {
		switch (type) {
		case 0: {
			title.setText(R.string.odometer);
			String distanceString = "";
			String unitsString = "";
			switch (mDisplayUnits) {
			case 0: {
				// Below 1000 display units the value gets two decimals, above it grouped whole
				// numbers, e.g. 800 m in km gives "0.80" and 2414016 m in miles gives "1,500".
				if (mStoredDistance < 1609344)
					distanceString = new DecimalFormat("0.00").format(mStoredDistance / 1609.344);
				else
					distanceString = new DecimalFormat("#,###").format(mStoredDistance / 1609.344);
				unitsString = "mi";
				break;
			}
			case 1: {
				if (mStoredDistance < 1000000)
					distanceString = new DecimalFormat("0.00").format(mStoredDistance / 1000);
				else
					distanceString = new DecimalFormat("#,###").format(mStoredDistance / 1000);
				unitsString = "km";
				break;
			}
			case 2: {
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
		case 1: {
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
		case 2: {
			title.setText(R.string.driving_time);
			value.setText(getElapsedTimeString(mStoredDrivingTime + mSessionDrivingTime));
			value.setTextSize(30);
			units.setVisibility(View.GONE);
			break;
		}
		case 3: {
			title.setText(R.string.stopped_time);
			value.setText(getElapsedTimeString((mStoredTotalTime + mSessionTotalTime) - 
					      (mStoredDrivingTime + mSessionDrivingTime)));
			value.setTextSize(30);
			units.setVisibility(View.GONE);
			break;
		}
		case 4: {
			title.setText(R.string.overall_avg);
			// Average speed is metres over seconds, i.e. m/s, before conversion; e.g. 10000 m over
			// 1000000 ms is 10 m/s, shown as 36 kph. The zero check avoids dividing by zero time.
			if ((mStoredTotalTime + mSessionTotalTime) != 0)
				value.setText("" + getDisplaySpeed((mStoredDistance / ((float) (mStoredTotalTime + mSessionTotalTime) / 1000))));
			else
				value.setText("0");
			value.setTextSize(30);
			switch (mDisplayUnits) {
			case 0: {
				units.setText(R.string.mph);
				break;
			}
			case 1: {
				units.setText(R.string.kph);
				break;
			}
			case 2: {
				units.setText(R.string.knots);
				break;
			}
			default:
				break;
			}
			units.setVisibility(View.VISIBLE);
			break;
		}
		case 5: {
			title.setText(R.string.driving_avg);
			// Same distance as the overall average but divided by driving time only, so this value
			// is always at least the overall average.
			if ((mStoredDrivingTime + mSessionDrivingTime) != 0)
				value.setText("" + getDisplaySpeed((mStoredDistance / ((float) (mStoredDrivingTime + mSessionDrivingTime) / 1000))));
			else
				value.setText("0");
			value.setTextSize(30);
			switch (mDisplayUnits) {
			case 0: {
				units.setText(R.string.mph);
				break;
			}
			case 1: {
				units.setText(R.string.kph);
				break;
			}
			case 2: {
				units.setText(R.string.knots);
				break;
			}
			default:
				break;
			}
			units.setVisibility(View.VISIBLE);
			break;
		}
		case 6: {
			title.setText(R.string.max_speed);
			value.setText("" + getDisplaySpeed(mStoredMaxSpeed));
			value.setTextSize(30);
			switch (mDisplayUnits) {
			case 0: {
				units.setText(R.string.mph);
				break;
			}
			case 1: {
				units.setText(R.string.kph);
				break;
			}
			case 2: {
				units.setText(R.string.knots);
				break;
			}
			default:
				break;
			}
			units.setVisibility(View.VISIBLE);
			break;
		}
		case 7: {
			title.setText(R.string.elevation);
			if (mHasGPSFix && mHasEnoughAccuracy) {
				switch (mDisplayUnits) {
				case 0: 
				case 2: {
					// mAltitude is metres; both mile and nautical modes show feet, e.g. 100 m
					// gives 328 ft after truncation.
					value.setText("" + (int)(mAltitude / 0.3048));
					units.setText("ft");
					break;
				}
				case 1: {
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
		case 8: {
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
		case 0:
			units = (int)(speed * 2.2369f);
			break;
		case 1:
			units = (int)(speed * 3.6f);
			break;
		case 2:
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
				randomWriter.seek(randomWriter.length());
				// writeBytes keeps only the low 8 bits of each char, so only characters up to 0xFF
				// are written unchanged.
				randomWriter.writeBytes(mTrackBuffer.toString());
				randomWriter.close();
				// Clearing only after a successful write means that after a failure the text stays
				// buffered and is tried again on the next flush.
				mTrackBuffer.setLength(0);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
