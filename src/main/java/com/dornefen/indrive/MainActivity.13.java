package com.dornefen.indrive;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.GpsSatellite;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public class MainActivity extends Activity implements
		View.OnClickListener,
		View.OnLongClickListener,
		View.OnTouchListener,
		SharedPreferences.OnSharedPreferenceChangeListener {
	
	// 2 - Auto
	public static int mDisplayMode = 0;
	public static boolean mIsInNightMode = false;
	
	private ImageView mCurrentPage;
	
	private RelativeLayout mShortcutsScreen1;
	private RelativeLayout mShortcutsScreen2;
	private RelativeLayout mShortcutsScreen3;
	private RelativeLayout mShortcutsScreen4;
	private RelativeLayout mShortcutsScreen5;
	
	private TextView mSpeedValue;
	private TextView mNumberOfSats;

	private ImageView mSignalStrength;
	private TextView mLatitudeValue;
	private TextView mLongitudeValue;
	private TextView mAccuracyValue;
	private TextView mAddressLine0;
	private TextView mAddressLine1;

	private boolean mIsPowerampInst = false;
	private boolean mIsPlaybackPaused = true;
	private boolean mHasPowerampInit = false;
	private boolean mShowStreetAddress;
	private boolean mIntegrateWithPamp;
	private boolean mHasNetworkAccess;
	private boolean mHasShownWeather = false;
	private boolean mHasGPSFix = false;

	private int mCurrentScreenId;
	private int mMainIndicType = 0;    // 2 - Weather

	private Bundle mCurrentTrack;
	private Location mLastAddress;
	
	private long mLastLocationTime = 0;
	
	private LocationManager mLocationManager;
	
	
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
        	long id = Long.parseLong(track.get("KEY_ID"));
            return id;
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

	private class MyFoldersAdatper extends BaseAdapter {
		 
        // Declare Variables
        LayoutInflater inflater;
        HashMap<String, String> album;
        ArrayList<HashMap<String, String>> data;
 
        public MyFoldersAdatper(Context context, ArrayList<HashMap<String, String>> albumsList) {
            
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
        	long id = Long.parseLong(album.get("KEY_ID"));
            return id;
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
	
	private class AlbumListViewHolder {
		ImageView albumImage;
		TextView albumTitle;
		TextView albumArtist;
		TextView albumCount;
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
					if(mDisplayMode == 2){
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
					if(mMainIndicType == 2){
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
	
	private class LocationSerializer implements JsonSerializer<Location> {

		@Override
		public JsonElement serialize(Location t, Type type,
				JsonSerializationContext jsc) {
			
		    JsonObject jo = new JsonObject();
		    
		    jo.addProperty("mProvider", t.getProvider());
		    jo.addProperty("mAccuracy", t.getAccuracy());
		    jo.addProperty("mAltitude", t.getAltitude());
		    jo.addProperty("mBearing", t.getBearing());
		    jo.addProperty("mLatitude", t.getLatitude());
		    jo.addProperty("mLongitude", t.getLongitude());
		    jo.addProperty("mSpeed", t.getSpeed());
		    jo.addProperty("mTime", t.getTime());
		 
		    return jo;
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
	            	if(mCurrentScreenId == 0){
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
	            	}else if(mCurrentScreenId == 2){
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
	            	if(mCurrentScreenId == 0){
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
	            	}else if(mCurrentScreenId == 2){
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

}
