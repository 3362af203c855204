/*
 * Shows live GPS readings on a paged screen and turns each location fix into speed, heading,
 * signal quality, coordinates, trip totals and optional track-log lines. The location listener is
 * the main path: it may drop a fix as an implausible speed jump, then checks accuracy against the
 * chosen limit, updates views and accumulates distance, maximum speed and driving time. The
 * listener shares state with the activity through its fields. Preference-driven indices into the
 * public value tables choose its thresholds.
 */
package com.dornefen.indrive;
import android.app.Activity;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;
import android.os.Parcelable;
import android.os.SystemClock;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import java.text.DecimalFormat;
import java.util.List;

public class MainActivity extends Activity implements View.OnClickListener,
        View.OnLongClickListener, View.OnTouchListener,
        SharedPreferences.OnSharedPreferenceChangeListener {
    /**
     * The accuracy, point-interval and point-distance settings store an index into these tables,
     * not the value itself; for example, index 2 in this table means 50 m.
     */
    public static final int[] ACCURACY_VALUES = { 10, 20, 50, 100, 200, 500,
            1000, 2000, 5000 };
    public static final int[] MIN_TIME_VALUES = { 1, 2, 3, 4, 5, 10, 20, 30,
            60, 120, 300, 600, 900, 1800 };
    public static final int[] MIN_DISTANCE_VALUES = { 1, 2, 3, 4, 5, 10, 100 };
    /**
     * The second "N" handles bearings from 337.5 up to 360, whose rounded sector index is 8.
     */
    private static final String[] COMPASS_DIRECTIONS = { "N", "NE", "E", "SE",
            "S", "SW", "W", "NW", "N" };
    public static int mDisplayMode;
    public static boolean mIsInNightMode;
    private DecimalFormat mCoordFormat;
    private TextView mSpeedValue;
    private TextView mAccuracyValue;
    private TextView mLatitudeValue;
    private TextView mLongitudeValue;
    private TextView mAddressLine0;
    private ImageView mSignalStrength;
    private RelativeLayout mCoordsLayout;
    private RelativeLayout mLowAccyWarning;
    private Location mLocation;
    private Location mLastLocation;
    private Location mLastAddress;
    /**
     * Stays 0 until the first fix that meets the accuracy limit; trip timing and distance start
     * only after it is set. It uses fix timestamps in milliseconds, not the elapsedRealtime clock
     * used for mLastLocationTime.
     */
    private long mFirstFixTime;
    private long mLastLocationTime;
    private long mFixTime;
    private long mStateChangedTime;
    private long mSessionTotalTime;
    private long mStoredDrivingTime;
    private long mSessionDrivingTime;
    private float mStoredMaxSpeed;
    private float mStoredDistance;
    private int mAccuracy;
    private double mAltitude;
    private boolean mHasEnoughAccuracy;
    private boolean mHasShownWeather;
    private boolean mIsVehicleMoving;
    private boolean mShowStreetAddress;
    private Location mLastTrackLocation;
    /**
     * Holds logged track lines until the length check in the listener calls saveCurrentTrack.
     */
    private StringBuilder mTrackBuffer = new StringBuilder();
    private boolean mEnableTrackLogging;
    private int mMainIndicType;
    private TextView mMainIndicValue;
    private TextView mMainIndicUnits;
    private int mMinimumAccuracy;
    private int mMinDistBetweenPts;
    private int mMinTimeBetweenPts;
    private boolean mHasNetworkAccess;
    private boolean mFilterGPSSpeed;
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
                if (mMainIndicType == 0) {
                    // Heading is refreshed only above 1.34 m/s. Sectors are 45 degrees centred on
                    // each direction: bearing 100 gives (100+22.5)/45 = 2.72, index 2, "E".
                    if (speed > 1.34f) {
                        mMainIndicValue.setText(""+(int)bearing+"\u00b0");
                        mMainIndicUnits.setText(COMPASS_DIRECTIONS[(int) ((bearing+22.5)/45)]);
                    }
                }
                if (!mHasShownWeather) {
                    if (mMainIndicType == 2) {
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
                if (firstLocation && (mDisplayMode == 2)) {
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
    /**
     * Pairs a button with a title and an arbitrary data object.
     */
    private class ShortcutButton {
        Button view;
        String title;
        Object data;
        ShortcutButton(Button button, String name, Object object) {
            view = button;
            title = name;
            data = object;
        }
    }
    private class TrackListViewHolder {
        TextView trackTitle;
        TextView trackDuration;
        ImageView currentTrack;
    }
}
