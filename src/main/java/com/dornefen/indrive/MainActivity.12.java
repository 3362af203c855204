/*
 * Builds a car-oriented music screen: it lists the tracks of a Poweramp folder, starts playback of
 * a tapped track through Poweramp service intents, and fills header and indicator views with album
 * art and the current temperature. populateWithFiles reads folders, artists, albums and files
 * through the Poweramp content provider and binds rows to mListView. GetAlbumArtTask and
 * GetWeatherInfoTask do their network work in doInBackground and touch views only in onPostExecute
 * on the UI thread. The weather task reads mLocation and the file listing may read mCurrentTrack,
 * so both must be set before those calls. DrawableUtils and FastBitmapDrawable supply icon-sized
 * bitmaps and a plain bitmap drawable.
 */
package com.dornefen.indrive;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import com.maxmpz.poweramp.player.PowerampAPI;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class MainActivity extends Activity implements View.OnClickListener,
		View.OnLongClickListener, View.OnTouchListener,
		SharedPreferences.OnSharedPreferenceChangeListener {

	/**
	 * Screen density, multiplied with dp values below to get pixel margins.
	 */
	public static float mDisplayDensity;
	/**
	 * Sent in the User-Agent header of the image downloads in both network tasks.
	 */
	public static String mVersionName;

	/**
	 * Set to true only after a weather result has been shown successfully.
	 */
	private boolean mHasShownWeather;

	/**
	 * Chooses the displayed unit: 0 shows Fahrenheit, any other value shows Celsius.
	 */
	private int mTempScale;

	/**
	 * Must be non-null when GetWeatherInfoTask runs; its coordinates form the weather query.
	 */
	private Location mLocation;
	/**
	 * Written by GetWeatherInfoTask on its background thread, together with mStoredTempC and
	 * mStoredWeatherIcon.
	 */
	private String mStoredTempF;
	private String mStoredTempC;
	private Drawable mStoredWeatherIcon;
	/**
	 * Read for its "album" and "artist" strings when populateWithFiles is called with source 1.
	 */
	private Bundle mCurrentTrack;


	private TextView mHeadAlbumTitle;
	private TextView mHeadAlbumArtist;
	private TextView mHeadAlbumCount;
	private ImageView mHeadAlbumCover;
	private ListView mListView;
	private ImageView mAlbumArt;
	private ImageView mMainIndicIcon;
	private ImageView mMainIndicLoader;
	private TextView mMainIndicUnits;
	private TextView mMainIndicValue;
	private RelativeLayout mSelectionScreen;


	@SuppressWarnings("unchecked")
	@SuppressLint("DefaultLocale")
	private boolean populateWithFiles(long folderId, int source) {
		final Cursor foldersCur;
		int albumCount = 0;
		//-- in album mode, find the folder whose name matches the current album or artist
		if (source == 1) {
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
					final int durationMinutes = (trackLength / (1000 * 60)) % 60;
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
	                        URL dogsUrl = new URL(IMG_URL);
	                        HttpURLConnection conn = (HttpURLConnection) dogsUrl.openConnection();
	                        conn.setRequestProperty("User-Agent", "InDrive/"
	                                + mVersionName
	                                + " +http://maker.example/indrive");
	                        InputStream discogsIS = conn.getInputStream();
	                        // The image is decoded straight from the connection stream; any
	                        // failure along the chain is caught and yields null.
	                        discogsResDr = Drawable.createFromStream(discogsIS, "Discogs");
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
			if (result != null && result.size() > 0) {
				final int floatEnd = 4;
				String tempF = (String) result.get(0);
				String tempC = (String) result.get(1);
				Drawable tempIcon = (Drawable) result.get(2);
				mMainIndicLoader.setVisibility(View.GONE);
				// Only the unit chosen by mTempScale is shown, although both temperatures are
				// fetched.
				if (mTempScale == 0) {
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
				if (mTempScale == 0) {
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


	/**
	 * Runs createFoldersThumbs off the UI thread and reports nothing back when done.
	 */
	private class FoldersThumbsTask extends AsyncTask<Void, Void, Void> {

		@Override
		protected Void doInBackground(Void... arg0) {
            createFoldersThumbs();
            return null;
		}
	}

}
