/*
 * Runs a remote-control screen for an external music player. Four broadcast receivers each store
 * the latest track, album-art, status or playing-mode intent in a field and call a matching update
 * method, which redraws the title, artwork, play, shuffle and repeat buttons and the seek bar.
 * registerAndLoadStatus must run before the update methods have anything to show, and
 * unregMusicReceivers undoes it. A static Handler drives the overlay auto-hide and the paused
 * blink, and sendSeek throttles seek commands to the player service. The class also exports a
 * pipe-separated track log as GPX and builds a folder list, with 100x100 JPEG thumbnails, from the
 * player's folders provider.
 */
package com.dornefen.indrive;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import com.maxmpz.poweramp.player.PowerampAPI;
import com.maxmpz.poweramp.player.RemoteTrackTime;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

/**
 * Main activity of the application.
 */
public class MainActivity extends Activity implements View.OnClickListener, View.OnLongClickListener,
		View.OnTouchListener, SharedPreferences.OnSharedPreferenceChangeListener {

	private Resources mResources;
	
	/**
	 * Indexed by mDisplayUnits, so that field must stay in 0..2; the GPX export appends the chosen
	 * unit to each point's speed text.
	 */
	public static final String[] UNITS_ARRAY = {"mph", "km/h", "knots"};
	
	/**
	 * Static, so every instance of the activity shares one queue; the overlay and blink runnables
	 * are removed before being posted so only one copy of each is pending.
	 */
	private static final Handler mHandler = new Handler();
	
	/**
	 * Starts true so the screen treats the player as paused until a status broadcast says
	 * otherwise.
	 */
	private boolean mIsPlaybackPaused = true;
	
	private SeekBar mTrackSeekBar;
	private TextView mTrackElapsed, mTrackDuration, mTrackTitle, mArtistName;
	private ImageButton mPlayButton, mRepeatButton, mShuffleButton;
	
	/**
	 * The "track" bundle from the latest track broadcast; null when there is no broadcast or no
	 * bundle, which makes updateTrackUI show the placeholder strings.
	 */
	private Bundle mCurrentTrack;
	private ImageView mAlbumArt;
	private RelativeLayout mOverlayBar;
	
	/**
	 * Keeps the elapsed time moving locally between status broadcasts; every use is null-checked
	 * because this code never assigns it.
	 */
	private RemoteTrackTime mRemoteTrackTime;
	
	private Intent mTrackIntent, mAlbumArtIntent, mStatusIntent, mPlayingModeIntent;
	
	/**
	 * Time of the last seek command sent, in wall-clock milliseconds; 0 means none has been sent
	 * yet, so the first seek always goes out.
	 */
	private long mLastSeekSentTime;
	
	/**
	 * When true, updateTrackUI shows the album and the folder path instead of the title and
	 * artist.
	 */
	private boolean mIsShowingAlbumInfo;
	
	public static boolean mIsInNightMode;
	
	/**
	 * True while the user drags the seek bar; hideOverlay checks it so the bar does not fade out
	 * under the finger.
	 */
	private boolean mIsTrackingTouch;
	
	public static int mDisplayUnits;
	
	public static boolean mCompatMode;
	
	private ListView mListView;
	private RelativeLayout mSelectionHeader, mSelectionScreen;
	
	/**
	 * Set by performTrackExport to the log file it reads from the app's external files folder.
	 */
	private File mTrackLogFile;
	/**
	 * Colour of the elapsed-time text while playing.
	 */
	public final static int LIGHT_BLUE = Color.rgb(51, 181, 229);
	
	private SimpleDateFormat mTrackDateFmt;
	private SimpleDateFormat mTrackTimeFmt;
	
	/**
	 * Posted by holdOverlay; when it fires during a drag, hideOverlay does nothing and the overlay
	 * stays until another hide is scheduled.
	 */
	private final Runnable mOverlayRunnable = new Runnable() {
		@Override
		public void run() {
			hideOverlay();
		}
	};
	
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
				// "/Music/Artist/Album/". Paths without "music" are shown whole.
				if (artistName.toLowerCase(Locale.getDefault()).contains("music")) {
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
	 * Each receiver saves its intent before updating, so the update methods and later redraws
	 * always read the latest broadcast from the fields.
	 */
	private BroadcastReceiver mTrackReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context contxt, Intent intent) {			
			mTrackIntent = intent;
			processTrackIntent();
		}
	};

	private BroadcastReceiver mAlbumArtReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context contxt, Intent intent) {
			mAlbumArtIntent = intent;
			updateAlbumArt();
		}
	};
	
	private BroadcastReceiver mStatusReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context contxt, Intent intent) {
			mStatusIntent = intent;			
			updateStatusUI();
		}
	};
	
	private BroadcastReceiver mPlayingModeReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context contxt, Intent intent) {			
			mPlayingModeIntent = intent;
			updatePlayingModeUI();
		}
	};
	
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

		if (mTrackIntent != null)// you must unregister existing receiver
			try {
				unregisterReceiver(mTrackReceiver);
			} catch (Exception e) {
			}
		if (mAlbumArtIntent != null)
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
			outFile.write("<time>" + mTrackDateFmt.format(new Date()) + "T" + mTrackTimeFmt.format(new Date()) + "Z</time>\n");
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
					outFile.write("    <time>" + mTrackDateFmt.format(new Date(date)) + "T" + mTrackTimeFmt.format(new Date(date)) + "Z</time>\n");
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
		if (force || (mLastSeekSentTime == 0) || ((System.currentTimeMillis() - mLastSeekSentTime) > 500)) {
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
					String albumParent = cursor.getString(2);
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
				MyFoldersAdatper adapter = new MyFoldersAdatper(getApplicationContext(), albumsList);
				mListView.setAdapter(adapter);
				// Set the ListView row click listener
				mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

						// The row id the adapter reports is passed with 0 to populateWithFiles;
						// only when that succeeds does the header slide in and the tag switch to
						// the files screen.
						if (populateWithFiles(id, 0)) {
							Animation animFadeIn = AnimationUtils.loadAnimation(getApplicationContext(), android.R.anim.slide_in_left);
							mSelectionHeader.startAnimation(animFadeIn);
							mSelectionHeader.setVisibility(View.VISIBLE);
							setScreenTitle(getString(R.string.tracks));
							// 2 = files screen
							mSelectionScreen.setTag(2);
						} else
							Toast.makeText(getApplicationContext(), R.string.something_went_wrong, Toast.LENGTH_LONG).show();
					}
				});
				foldersFound = true;
				// Folders screen
				mSelectionScreen.setTag(1);
			} else {
				Toast.makeText(getApplicationContext(), R.string.music_folder_is_empty, Toast.LENGTH_LONG).show();
			}
		} else {
			// A null cursor means the provider query failed, shown as a general error toast.
			Toast.makeText(getApplicationContext(), R.string.something_went_wrong, Toast.LENGTH_LONG).show();
		}

		return foldersFound;
	}
	
}
