/*
 * Tracks a drive from GPS fixes while running in the foreground with an ongoing notification. Each
 * start queues a type-1 message with the intent extras (earlier totals and settings), which builds
 * the notification, and registers for GPS updates each second. Each fix then arrives as a type-2
 * message; it is filtered by speed and accuracy, adds to distance, max speed and times, refreshes
 * the notification and may buffer a track point. Bound clients read totals through LocalBinder as
 * stored values plus the current session. A satellite-status listener reports the satellite count
 * while no recent fix exists.
 */
package com.dornefen.indrive;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.GpsSatellite;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;

import java.io.File;
import java.io.FilenameFilter;
import java.io.RandomAccessFile;
import java.lang.ref.WeakReference;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;

public class BackgroundService extends Service {
	// Handler running on the background thread that processes service messages
	private volatile ServiceHandler mServiceHandler;
	private volatile Looper mLooper;

	private LocationListener mLocationListener;
	private MyGPSListener mGPSListener;
	private LocationManager mLocationManager;
	/**
	 * Last fix that passed the speed and accuracy checks, used for distance increments and the
	 * speed-jump filter.
	 */
	private Location mLastLocation;
	/**
	 * Reference point for spacing track records: the last point appended, or the first fix seen
	 * while logging.
	 */
	private Location mLastTrackLocation;
	private boolean mIsVehicleMoving;
	
	private NotificationManager mNotificationManager;
	private Notification mNotification;
	private PendingIntent mPendingIntent;
	private Notification.Builder mBuilder;

	private boolean mIsRunning;
	private boolean mEnableTrackLogging;
	private long mFixTime;
	private long mFirstFixTime;
	private long mLastLocationTime;
	private long mStateChangedTime;
	/**
	 * Session times are milliseconds of fix time. Moving time covers only the current moving
	 * stretch and is folded into mStoredDrivingTime when the vehicle stops.
	 */
	private long mSessionMovingTime;
	private long mSessionTotalTime;
	/**
	 * Stored totals start from the start extras. Distance is in metres and max speed in m/s, as
	 * Location reports them.
	 */
	private float mStoredDistance;
    private float mStoredMaxSpeed;
	private long mStoredDrivingTime;
	private long mStoredTotalTime;

	/**
	 * Indexes into MainActivity's unit, accuracy, minimum-time and minimum-distance tables.
	 */
	private int mDisplayUnits;
	private int mDisplaySpeed;
	private int mMinimumAccuracy;
	private int mMinTimeBetweenPts;
	private int mMinDistBetweenPts;
	private boolean mFilterGPSSpeed;

	private File mTrackLogFile;
	private DecimalFormat mCoordFormat;
	private SimpleDateFormat mDateFormat;
	private FilenameFilter mLogExtensionFilter;
	private StringBuilder mTrackBuffer = new StringBuilder();

    // Binder given to clients
    private final IBinder mBinder = new LocalBinder();

    @SuppressLint({ "DefaultLocale", "SimpleDateFormat" })
	@Override
    public void onCreate() {
		mLocationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		mLocationListener = new MyLocationListener();
		mGPSListener = new MyGPSListener();

		mCoordFormat = new DecimalFormat("0.000000");
		DecimalFormatSymbols coordFormatSymbols = mCoordFormat.getDecimalFormatSymbols();
		// A fixed '.' separator keeps log coordinates independent of locale.
		coordFormatSymbols.setDecimalSeparator('.');
		mCoordFormat.setDecimalFormatSymbols(coordFormatSymbols);
		// Log files are named yyyy-MM-dd, so their names sort by date, which saveCurrentTrack
		// relies on.
		mDateFormat = new SimpleDateFormat("yyyy-MM-dd");
		mLogExtensionFilter = new FilenameFilter() {
			public boolean accept(File dir, String name) {
				return (name.toLowerCase().endsWith(".log"));
			}
		};
		
		// Create a notification manager instance
        mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // The PendingIntent to launch our activity when the user touches the notification
        mPendingIntent = PendingIntent.getActivity(this, 0,
                new Intent(this, StartupActivity.class), 0);
        
		HandlerThread thread = new HandlerThread("BackgroundService");
		thread.start();
		
		mLooper = thread.getLooper();
		mServiceHandler = new ServiceHandler(this);
    }

	@Override
	public void onStart(Intent intent, int startId) {
		handleStart(intent);
	}
	
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        handleStart(intent);
        return (START_NOT_STICKY);
    }
    
    @Override
    public void onDestroy() {
    	mLooper.quit();
    	mLocationManager.removeUpdates(mLocationListener);
    	mLocationManager.removeGpsStatusListener(mGPSListener);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return (mBinder);
    }
    
    /**
     * Class used for the client Binder.  Because we know this service always
     * runs in the same process as its clients, we don't need to deal with IPC.
     */
    public class LocalBinder extends Binder {
        BackgroundService getService() {
            // Return this instance of BackgroundService so clients can call public methods
            return BackgroundService.this;
        }
        
        float getStoredDistance() {
        	return (BackgroundService.this.mStoredDistance);
        }
        
        float getStoredMaxSpeed() {
        	return (BackgroundService.this.mStoredMaxSpeed);
        }
        
        /**
         * Adds the running session to the stored value. The session moving time is zeroed whenever
         * it is folded into the stored time, so nothing is counted twice.
         */
        long getStoredMovingTime() {
        	return (BackgroundService.this.mStoredDrivingTime +
        			BackgroundService.this.mSessionMovingTime);
        }
        
        long getStoredTotalTime() {
        	return (BackgroundService.this.mStoredTotalTime + 
        			BackgroundService.this.mSessionTotalTime);
        }
        
        void dumpCurrentTrack() {
        	saveCurrentTrack();
        }
        
        void cancelNotification() {
            mNotificationManager.cancel(R.string.app_name);
            // Clearing this flag stops the satellite listener from updating the notification.
            mIsRunning = false;
        }
    }
    
	private void handleStart(Intent intent) {
        // The settings message is queued before location registration, so it precedes this start's
        // location messages. Extras missing a key read as 0 or false. Registering the same
        // listener again replaces its earlier request.
        Message msg = mServiceHandler.obtainMessage();
        msg.arg1 = 1;
        msg.obj = intent.getExtras();
        mServiceHandler.sendMessage(msg);

		// Request GPS location and status updates
		try {
			mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 0, mLocationListener);
			mLocationManager.addGpsStatusListener(mGPSListener);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	@SuppressLint("NewApi")
	public void handleMessage(Message msg) {
        switch (msg.arg1) {
        case 1:
        	Bundle b = (Bundle)msg.obj;
        	mStoredDistance = b.getFloat("distance");
            mStoredMaxSpeed = b.getFloat("max_speed");
        	mStoredDrivingTime = b.getLong("driving_time");
        	mStoredTotalTime = b.getLong("total_time");

            mDisplayUnits = b.getInt("display_units");
            mMinimumAccuracy = b.getInt("minimum_accuracy");
            mFilterGPSSpeed = b.getBoolean("filter_gps_speed");
            mEnableTrackLogging = b.getBoolean("enable_track_logging");
            mMinTimeBetweenPts = b.getInt("min_time_between_pts");
            mMinDistBetweenPts = b.getInt("min_dist_between_pts");
            
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) { 
                mBuilder = new Notification.Builder(getApplicationContext());
    	        mBuilder.setContentIntent(mPendingIntent)
    	        	.setSmallIcon(R.drawable.notification_icon)
    	        	.setTicker((mEnableTrackLogging) ? getString(R.string.track_logging_enabled) : null)
    	            .setWhen(System.currentTimeMillis())
    	            .setContentTitle(getString(R.string.searching_for_satellites))
    	            .setContentText(getString(R.string.no_satellites_found))
    	            .setOngoing(true)
    	        	.setAutoCancel(false);
    	        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
    	        	mNotification = mBuilder.getNotification();
    	        else
            	   mNotification = mBuilder.build();
            } else {
            	mNotification = new Notification(R.drawable.notification_icon, 
            			(mEnableTrackLogging) ? getString(R.string.track_logging_enabled) : null,
            					System.currentTimeMillis());
            	mNotification.flags = Notification.FLAG_ONGOING_EVENT | Notification.FLAG_NO_CLEAR;
            	mNotification.setLatestEventInfo(getApplicationContext(),
                        getString(R.string.searching_for_satellites),
                        getString(R.string.no_satellites_found), mPendingIntent);
            }
            
            // Run in the foreground with the ongoing notification
	        startForeground(R.string.app_name, mNotification);

	        mIsRunning = true;
        	break;
        case 2:
    		Object o = msg.obj;
			if (o == null)
				return;

			Location location = (android.location.Location)o;

			// Recorded before any filtering, so the satellite listener counts even rejected fixes
			// as recent.
			mLastLocationTime = SystemClock.elapsedRealtime();
			// Speeds above 0 up to 1.4 m/s are dropped, while exactly 0 counts as standing still.
			// With filtering on, a fix 1–2 s after mLastLocation whose speed rises by more than
			// 6.94 m/s is dropped; for example, a rise from 10 to 18 m/s.
			if (location.getSpeed() == 0.0f || location.getSpeed() > 1.4) {
				if (mFilterGPSSpeed) {
					// ignore GPS speed jumps of more than 25 km/h between consecutive fixes
					if (mLastLocation != null
							&& location.getTime() - mLastLocation.getTime() >= 1000
							&& location.getTime() - mLastLocation.getTime() < 2000
							&& location.getSpeed() - mLastLocation.getSpeed() > 6.94f)
						return;
				}
			} else {
				return;
			}

			int locationAccuracy = (int)location.getAccuracy();
			// Accuracy is truncated to whole metres and compared with the limit chosen by the
			// accuracy setting. Fixes that fail only report their accuracy in the notification.
			if (locationAccuracy <= MainActivity.ACCURACY_VALUES[mMinimumAccuracy]) {
				float speed = location.getSpeed();
				mDisplaySpeed = getDisplaySpeed(speed);
				
				double latitude = location.getLatitude();
				double longitude = location.getLongitude();
				double altitude = location.getAltitude();
				mFixTime = location.getTime();
				
				if (speed > mStoredMaxSpeed) {
					mStoredMaxSpeed = speed;
				}
				
				// The first accepted fix only seeds the timing state below, so distance and time
				// accumulate from the second fix on. Distance is added only while speed is above
				// 0.
				if (mFirstFixTime != 0) {
	            	if (mLastLocation != null && speed > 0)
	            		mStoredDistance += location.distanceTo(mLastLocation);

					// If moving starts at fix time 10000 ms and stops at 70000 ms, session moving
					// time grows meanwhile. At the stop, 60000 is added to mStoredDrivingTime and
					// the session value is reset.
					if (speed > 0) {
						if (!mIsVehicleMoving) {
							mIsVehicleMoving = true;
							mStateChangedTime = mFixTime;
						}
						mSessionMovingTime = mFixTime - mStateChangedTime;
					} else {
						if (mIsVehicleMoving) {
							mIsVehicleMoving = false;
							mStoredDrivingTime += mFixTime - mStateChangedTime;
							mSessionMovingTime = 0L;
							mStateChangedTime = mFixTime;
						}
					}
					mSessionTotalTime = mFixTime - mFirstFixTime;
				}

    	        updateNotification(getString(R.string.speed) + ": " + mDisplaySpeed + " " + 
    	        		MainActivity.UNITS_ARRAY[mDisplayUnits], 
    	        		getString(R.string.total_distance) + ": " + distanceToString());

            	if (mEnableTrackLogging) {
					// Later fixes are appended only when the gap exceeds the minimum (a setting in
					// seconds, times 1000) and the distance exceeds the minimum in metres.
					if (mLastTrackLocation != null) {
						if (location.getTime() - mLastTrackLocation.getTime() > 
								MainActivity.MIN_TIME_VALUES[mMinTimeBetweenPts] * 1000
								&& location.distanceTo(mLastTrackLocation) > 
								MainActivity.MIN_DISTANCE_VALUES[mMinDistBetweenPts]) {
							if (location.distanceTo(mLastTrackLocation) > 200) { // Hardcoded min distance between tracks 200m
								mTrackBuffer.append("---").append("\n");
							}

							// Each record is lat|lon|time|speed|altitude, with six-decimal
							// coordinates and fix seconds minus 1280000000. For example,
							// 1300000000000 ms gives 20000000. Speed is in m/s and altitude is
							// truncated to metres.
							mTrackBuffer.append(mCoordFormat.format(latitude)).append("|")
								.append(mCoordFormat.format(longitude)).append("|")
								.append((mFixTime / 1000) - 1280000000).append("|")
								.append(speed).append("|")
								.append((int)altitude).append("\n");

							if (mTrackBuffer.length() > 2000) {
								saveCurrentTrack();
							}

							mLastTrackLocation = location;
			            }
		            } else {
						mLastTrackLocation = location;
		            }
            	}
            
				if (mFirstFixTime == 0) {
					mFirstFixTime = mFixTime;
					mIsVehicleMoving = (speed > 0) ? true : false;
					mStateChangedTime = mFirstFixTime;
				}

				mLastLocation = location;
            } else {
	            updateNotification(getString(R.string.low_position_accuracy), 
	            		locationAccuracy + " m");
            }
    		break;
        }
    }

	@SuppressLint("NewApi")
	private void updateNotification(String title, String body) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
        	mBuilder.setContentTitle(title)
                .setContentText(body);
        	if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
        		mNotification = mBuilder.getNotification();
        	else
        		mNotification = mBuilder.build();
        } else {
            mNotification.setLatestEventInfo(this, title, body, mPendingIntent);
        }
        mNotificationManager.notify(R.string.app_name, mNotification);
	}

	/**
	 * Converts m/s and truncates: 27.78 m/s gives 100 km/h, 62 mph or 53 knots. An unknown unit
	 * index yields 0.
	 */
	private int getDisplaySpeed(float speed) {
    	int displaySpeed = 0;
    	
    	// speed is in m/s; units: 0 = mph, 1 = km/h, 2 = knots
    	switch (mDisplayUnits) {
    	case MainActivity.MPH:
            displaySpeed = (int) (2.2369F * speed);
    		break;
    	case MainActivity.KPH:
            displaySpeed = (int) (3.6F * speed);
    		break;
    	case MainActivity.KNOTS:
            displaySpeed = (int) (1.9438F * speed);
    		break;
    	}
    	
    	return (displaySpeed);
    }

    /**
     * Below 1000 units it shows two decimals with a suffix; for example, 5234 m gives "5.23 km".
     * From 1000 units on it shows a grouped whole number without a suffix; for example, 1234567 m
     * gives "1,235".
     */
    private String distanceToString() {
    	String distance = "";
    	
    	switch (mDisplayUnits) {
    	case MainActivity.MPH:
			if (mStoredDistance < 1.609344E06F)
				distance = new DecimalFormat("0.00").format(
						mStoredDistance / 1609.344) + " mi";
			else
				distance = new DecimalFormat("#,###").format(
						mStoredDistance / 1609.344);
    		break;
    	case MainActivity.KPH:
			if (mStoredDistance < 1E06F)
				distance = new DecimalFormat("0.00").format(
						mStoredDistance / 1000.0F) + " km";
			else
				distance = new DecimalFormat("#,###").format(
						mStoredDistance / 1000.0F);
    		break;
    	case MainActivity.KNOTS:
			if (mStoredDistance < 1.852E06F)
				distance = new DecimalFormat("0.00").format(
						mStoredDistance / 1852.0F) + " M";
			else
				distance = new DecimalFormat("#,###").format(
						mStoredDistance / 1852.0F);
    		break;
    	}
    	
    	return (distance);
    }
    
	private void saveCurrentTrack() {
		if (mTrackBuffer.length() != 0) {
			try {
				// The file is chosen once per service instance, on the first flush. Names past the
				// newest three .log files are deleted (five files lose the two earliest), and
				// today's date names the new file. Later flushes append there even after the date
				// changes.
				if (mTrackLogFile == null) {
					File dir = new File(Environment.getExternalStorageDirectory() + "/Android/data/com.dornefen.indrive/files/");
					if (!dir.exists()) {
						dir.mkdirs();
					}

					String[] logFilenames = dir.list(mLogExtensionFilter);
					Arrays.sort(logFilenames);
					for (int i = 0; i < logFilenames.length - 3; i++) {
						File file = new File(dir, logFilenames[i]);
						file.delete();
					}

					mTrackLogFile = new File(dir, mDateFormat.format(new Date()) + ".log");
				}

				// "rwd" mode writes content synchronously. Seeking to the end appends, and
				// writeBytes keeps only each char's low byte.
				RandomAccessFile raf = new RandomAccessFile(mTrackLogFile, "rwd");
				try {
					raf.seek(raf.length());
					raf.writeBytes(mTrackBuffer.toString());
				} finally {
					raf.close();
				}

				// Cleared only after a successful write; on failure the lines stay buffered for
				// the next flush.
				mTrackBuffer.setLength(0);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
    }
    
    /**
     * Holds the service weakly so queued messages do not keep it reachable. Messages that arrive
     * after it is collected are dropped.
     */
    private static final class ServiceHandler extends Handler {
		private final WeakReference<BackgroundService> mService; 

		private ServiceHandler(BackgroundService bgService) {
            mService = new WeakReference<BackgroundService>(bgService);
		}

		public void handleMessage(Message msg) {
            BackgroundService bgService = mService.get();
            
            if (bgService != null) {
                bgService.handleMessage(msg);
            }
		}
    }
    
	private class MyLocationListener implements LocationListener {
		@Override
		public void onLocationChanged(Location loc) {
			if (loc != null) {
				Message msg = mServiceHandler.obtainMessage();
				msg.arg1 = 2;
				msg.obj = loc;
				mServiceHandler.sendMessage(msg);
			}
		}

		@Override
		public void onProviderDisabled(String provider) {
	        updateNotification(getString(R.string.gps_is_disabled),
	        		getString(R.string.please_turn_on_gps));
		}

		@Override
		public void onProviderEnabled(String provider) {
	        updateNotification(getString(R.string.searching_for_satellites),
	        		getString(R.string.no_satellites_found));
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
		}
	}
	
	private class MyGPSListener implements GpsStatus.Listener {
		private GpsStatus gpsStatus;
		private boolean hasGPSFix;

		@Override
		public void onGpsStatusChanged(int event) {
			switch (event) {
			case GpsStatus.GPS_EVENT_SATELLITE_STATUS:
                if (mIsRunning) {
                	// Passing the previous GpsStatus lets getGpsStatus refill it.
                	gpsStatus = mLocationManager.getGpsStatus((gpsStatus == null) ? null : gpsStatus);
                    Iterator<GpsSatellite> sats = gpsStatus.getSatellites().iterator();
                    int satsInView = 0;
                    while (sats.hasNext()) {
                        sats.next();
                        satsInView++;
                    }

                    if (mLastLocationTime != 0) {
                    	// A fix counts as current if any location arrived within 10 s. Until the
                    	// first one arrives, hasGPSFix stays false.
                    	hasGPSFix = ((SystemClock.elapsedRealtime() - mLastLocationTime) < 10000) ? true : false;
                    }
                    if (!hasGPSFix) {
	                    // Fewer than 4 satellites reads as still searching, and 4 or more as
	                    // waiting for a fix. Only exactly 1 takes the singular string.
	                    updateNotification(satsInView < 4 ? getString(R.string.searching_for_satellites) : getString(R.string.waiting_for_gps_fix),
	                            satsInView + " " + (satsInView != 1 ? getString(R.string.satellites_found) : 
	            					getString(R.string.satellite_found)));
                    }
                }
				break;
			}
		}
	}
}
