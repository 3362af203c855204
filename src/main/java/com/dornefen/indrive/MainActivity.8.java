/*
 * Switches a dashboard screen between a day theme, a night theme and an automatic mode that picks
 * one from sunrise and sunset times for the last known location. updateAutoMode works out and
 * caches those times once, compares the current time with them, and calls toggleDayMode or
 * toggleNightMode with isAuto true. It then records mode 2 itself. Each toggle restyles the logo,
 * shortcut icons, pagination dot, GPS indicators and media controls for the current orientation,
 * sets mIsInNightMode, optionally reapplies brightness and refreshes the options menu. The static
 * fields carry display state that other code can read.
 */
package com.dornefen.indrive;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * Instance fields cache view references that the theme toggles restyle, so they must all be
 * assigned before either toggle runs, or the first dereference throws.
 */
public class MainActivity extends Activity implements View.OnClickListener, 
		View.OnLongClickListener, View.OnTouchListener, SharedPreferences.OnSharedPreferenceChangeListener {
	/**
	 * Day mode uses WHITE for panel backgrounds and BLACK for text; night mode uses WHITE for
	 * text. BLUE fills the speed layout only in day mode.
	 */
	public static final int WHITE = Color.rgb(238, 238, 238);
	public static final int BLUE = Color.rgb(0, 153, 204);
	public static final int BLACK = Color.rgb(34, 34, 34);
	/**
	 * Indexed by mSliderColor in day mode only, so that index must stay between 0 and 5 or
	 * setBackgroundColor is never reached because the array access throws; night mode ignores it
	 * and uses dark gray.
	 */
	public static final int[] SLIDER_COLORS = new int[] { 0xFFFF4444, 0xFF0099CC, 
		0xFF669900, 0xFFCC0000, 0xFFAA66CC, 0xFFFF8800 }; // red, blue, green, dark red, purple, orange
	/**
	 * Zero selects the "_h" landscape center divider images; any other value selects the "_m"
	 * ones.
	 */
	public static int mScreenResolution;
	/**
	 * When true, the mode toasts also set the mode label text and invalidateOptionsMenu is
	 * skipped.
	 */
	public static boolean mCompatMode;
	/**
	 * Values assigned here: 0 after a manual day switch, 1 after a manual night switch, 2 after
	 * updateAutoMode.
	 */
	public static int mDisplayMode;
	public static boolean mIsInNightMode;

	/**
	 * Both toggles walk this list; entries with an empty title are skipped, and every other entry
	 * must have a top compound drawable or the recolor step fails.
	 */
	private List<ShortcutButton> mShortcutButtons = new ArrayList<MainActivity.ShortcutButton>();

	private ImageView mAppLogo;
	private ImageView mCurrentPage;
	private RelativeLayout mFirstIndicBody;
	private ImageView mTopIndicDivider;
	private ImageView mTopIndicMiddle;
	private ImageView mCtrIndicMiddle;
	private ImageView mCtrIndicDivider;
	private ImageView mBtmIndicMiddle;
	private RelativeLayout mSecondIndicBody;
	private RelativeLayout mThirdIndicHeader;
	private RelativeLayout mThirdIndicBody;
	private RelativeLayout mFourthIndicHeader;
	private RelativeLayout mFourthIndicBody;
	private RelativeLayout mFifthIndicHeader;
	private RelativeLayout mFifthIndicBody;
	private RelativeLayout mSixthIndicHeader;
	private RelativeLayout mSixthIndicBody;
	private TextView mLatitudeValue;
	private TextView mLongitudeValue;
	private TextView mNumberOfSats;
	private ImageView mSignalStrength;
	private TextView mAccuracyValue;
	private RelativeLayout mSpeedLayout;
	private RelativeLayout mLatitudeBody;
	private RelativeLayout mLongitudeBody;
	private RelativeLayout mNumOfSatsHeader;
	private RelativeLayout mNumOfSatsBody;
	private RelativeLayout mAccuracyBody;
	private RelativeLayout mCoordsLayout;
	private LinearLayout mScreenSlider;
	private TextView mFirstIndicValue;
	private TextView mFirstIndicUnits;
	private TextView mSecondIndicValue;
	private TextView mSecondIndicUnits;
	private TextView mThirdIndicValue;
	private TextView mThirdIndicUnits;
	private TextView mFourthIndicValue;
	private TextView mFourthIndicUnits;
	private TextView mFifthIndicValue;
	private TextView mFifthIndicUnits;
	private TextView mSixthIndicValue;
	private TextView mSixthIndicUnits;
	private ImageView mAlbumArt;
	private SeekBar mTrackSeekBar;
	private RelativeLayout mShortcutsScreen1;
	private RelativeLayout mShortcutsScreen2;
	private RelativeLayout mShortcutsScreen3;
	private RelativeLayout mShortcutsScreen4;

	/**
	 * Supplies the orientation that picks portrait or landscape images, and the seek bar progress
	 * drawables.
	 */
	private Resources mResources;
	/**
	 * The signal icon is only re-themed while this is true; otherwise the icon already shown is
	 * left alone.
	 */
	private boolean mHasGPSFix;
	/**
	 * Compared against 10 and 50 to choose the excellent, good or poor signal icon.
	 */
	private int mAccuracy;
	private int mSliderColor;
	private boolean mSetBrightness;
	/**
	 * Read only while the sunrise and sunset strings are not yet cached.
	 */
	private Location mLastLocation;
	/**
	 * Cached once both are computed; they are parsed with the pattern chosen from the 12/24-hour
	 * setting, so they are expected in that same form.
	 */
	private String mSunriseTimeStr;
	private String mSunsetTimeStr;

	/**
	 * Pairs a button with its title and payload; the title alone decides whether the theme toggles
	 * recolor the button's icon.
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

	/**
	 * fromButton only controls feedback: the mode toast, or the hint that auto mode needs a
	 * location; the theme choice is the same either way.
	 */
	@SuppressLint({ "DefaultLocale", "SimpleDateFormat" })
	private void updateAutoMode(boolean fromButton) {
		// Sun times are computed only while at least one cached string is missing, so later calls
		// reuse them without recalculating.
		if (mSunriseTimeStr == null || mSunsetTimeStr == null) {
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
		mDisplayMode = 2;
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
		mFirstIndicValue.setTextColor(Color.parseColor("#222222"));
		mFirstIndicUnits.setTextColor(Color.parseColor("#222222"));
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
		mSecondIndicValue.setTextColor(Color.parseColor("#222222"));
		mSecondIndicUnits.setTextColor(Color.parseColor("#222222"));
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
		mThirdIndicValue.setTextColor(Color.parseColor("#222222"));
		mThirdIndicUnits.setTextColor(Color.parseColor("#222222"));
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
		mFourthIndicValue.setTextColor(Color.parseColor("#222222"));
		mFourthIndicUnits.setTextColor(Color.parseColor("#222222"));
		// Center Middle Indicator Divider
		if (orientation != 1) {
			// In landscape the divider image also depends on mScreenResolution; portrait always
			// uses the plain divider.
			if (mScreenResolution == 0) {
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
		mFifthIndicValue.setTextColor(Color.parseColor("#222222"));
		mFifthIndicUnits.setTextColor(Color.parseColor("#222222"));
		// Bottom Middle Indicator
		mBtmIndicMiddle.setImageResource(R.drawable.ind_btm_middle);
		// Sixth Indicator Header
		mSixthIndicHeader.setBackgroundResource(R.drawable.ind_ctr_header_right);
		// Sixth Indicator Body
		mSixthIndicBody.setBackgroundResource(R.drawable.ind_btm_body);
		mSixthIndicValue.setTextColor(Color.parseColor("#222222"));
		mSixthIndicUnits.setTextColor(Color.parseColor("#222222"));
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
			mDisplayMode = 0;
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
			if (mScreenResolution == 0) {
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
			mDisplayMode = 1;
		}
		if (!mCompatMode) {
			invalidateOptionsMenu();
		}
	}
}
