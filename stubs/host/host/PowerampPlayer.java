/*
 * Host stand-in for the Poweramp player, a host program that this project does not rebuild. It
 * installs itself in the package manager, keeps its library (from poweramp/library.txt) in a
 * SQLite folders.db where the dashboard looks for it, serves that library as a content provider
 * at PowerampAPI.ROOT_URI, obeys the API_COMMAND intents that the dashboard starts (playing the
 * files of folders.db in their order, the position moving by the device's clock while it plays)
 * and answers with the sticky TRACK_CHANGED, STATUS_CHANGED, PLAYING_MODE_CHANGED and AA_CHANGED
 * broadcasts.
 * Robolectric does not start services, so the host (a run or a test) hands the started intents
 * on with handOn.
 */
package host;

import android.app.Application;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.ApplicationInfo;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.maxmpz.poweramp.player.PowerampAPI;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.Shadows;

public class PowerampPlayer extends ContentProvider {
	public static final String PACKAGE = "com.maxmpz.audioplayer";
	private static final String API_COMMAND = PACKAGE + ".API_COMMAND";

	private static SQLiteDatabase sDb;
	private static PowerampPlayer sPlayer;

	private final Application mApp;
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private long mFileId;
	private boolean mPaused = true;
	private int mPosition; // seconds, at mSince while playing
	private long mSince;
	private int mShuffle;
	private int mRepeat;
	private int mSeekStep;

	private final Runnable mSeeking = new Runnable() {
		@Override
		public void run() {
			seekTo(position() + mSeekStep);
			mHandler.postDelayed(this, 500);
		}
	};

	public PowerampPlayer() {
		mApp = null;
	}

	private PowerampPlayer(Application app) {
		mApp = app;
	}

	/** Installs the player's package and activities. */
	public static void installPackage(Application app) {
		PackageInfo info = new PackageInfo();
		info.packageName = PACKAGE;
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = PACKAGE;
		Shadows.shadowOf(app.getPackageManager()).installPackage(info);
		Shadows.shadowOf(app.getPackageManager()).addOrUpdateActivity(activity("PlayerUIActivity"));
		Shadows.shadowOf(app.getPackageManager()).addOrUpdateActivity(activity("PlayListActivity"));
	}

	private static android.content.pm.ActivityInfo activity(String name) {
		android.content.pm.ActivityInfo activity = new android.content.pm.ActivityInfo();
		activity.packageName = PACKAGE;
		activity.name = PACKAGE + "." + name;
		activity.applicationInfo = new ApplicationInfo();
		activity.applicationInfo.packageName = PACKAGE;
		return activity;
	}

	/**
	 * Installs the player, sets it up with the library (its folders.db and the music folders on
	 * external storage), registers its provider and broadcasts its state, the first track paused.
	 */
	public static PowerampPlayer setUp(Application app) throws Exception {
		installPackage(app);
		String dataDir = app.getApplicationInfo().dataDir;
		File dbFile = new File(dataDir.substring(0, dataDir.indexOf(app.getPackageName())) + PACKAGE + "/databases/folders.db");
		dbFile.getParentFile().mkdirs();
		dbFile.delete();
		sDb = SQLiteDatabase.openOrCreateDatabase(dbFile, null);
		sDb.execSQL("CREATE TABLE folders (_id INTEGER PRIMARY KEY, name TEXT, parent_name TEXT, path TEXT, num_files INTEGER)");
		sDb.execSQL("CREATE TABLE folder_files (_id INTEGER PRIMARY KEY, folder_id INTEGER, name TEXT, title_tag TEXT, album_id INTEGER, artist_id INTEGER, duration INTEGER)");
		sDb.execSQL("CREATE TABLE artists (_id INTEGER PRIMARY KEY, artist TEXT, artist_sort TEXT)");
		sDb.execSQL("CREATE TABLE albums (_id INTEGER PRIMARY KEY, album TEXT, album_sort TEXT)");

		sPlayer = new PowerampPlayer(app);
		Map<String, Long> folders = new LinkedHashMap<String, Long>(), artists = new LinkedHashMap<String, Long>(),
				albums = new LinkedHashMap<String, Long>();
		InputStream in = PowerampPlayer.class.getResourceAsStream("/poweramp/library.txt");
		BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
		String line;
		while ((line = reader.readLine()) != null) {
			if (line.startsWith("#") || line.trim().isEmpty()) continue;
			String[] f = line.split("\\|");
			File folder = new File(Environment.getExternalStorageDirectory(), f[0]);
			Long folderId = folders.get(f[0]);
			if (folderId == null) {
				folderId = insert("folders", "name", folder.getName(), "parent_name", folder.getParent(), "path",
						folder.getPath() + "/", "num_files", 0);
				folders.put(f[0], folderId);
				folder.mkdirs();
				Files.copy(PowerampPlayer.class.getResourceAsStream("/poweramp/cover.png"),
						new File(folder, "albumart.pamp").toPath(), StandardCopyOption.REPLACE_EXISTING);
			}
			sDb.execSQL("UPDATE folders SET num_files = num_files + 1 WHERE _id = ?", new Object[] { folderId });
			Long artistId = artists.get(f[3]);
			if (artistId == null) artists.put(f[3], artistId = insert("artists", "artist", f[3], "artist_sort", f[3]));
			Long albumId = albums.get(f[4]);
			if (albumId == null) albums.put(f[4], albumId = insert("albums", "album", f[4], "album_sort", f[4]));
			insert("folder_files", "folder_id", folderId, "name", f[1], "title_tag", f[2], "album_id", albumId,
					"artist_id", artistId, "duration", Integer.parseInt(f[5]) * 1000);
		}
		reader.close();
		sPlayer.mFileId = sPlayer.fileAfter(0, 1);
		Robolectric.setupContentProvider(PowerampPlayer.class, PowerampAPI.ROOT_URI.getAuthority());
		sPlayer.sendTrack();
		sPlayer.sendStatus();
		sPlayer.sendMode();
		return sPlayer;
	}

	/** Inserts a row from alternating column names and values. */
	private static long insert(String table, Object... columns) {
		ContentValues values = new ContentValues();
		for (int i = 0; i < columns.length; i += 2) {
			if (columns[i + 1] instanceof String) values.put((String) columns[i], (String) columns[i + 1]);
			else values.put((String) columns[i], ((Number) columns[i + 1]).longValue());
		}
		return sDb.insert(table, null, values);
	}

	/** Hands every intent the app started as a service to the player, as Android would. */
	public static void handOn(Application app) {
		Intent started;
		while ((started = Shadows.shadowOf(app).getNextStartedService()) != null) {
			if (sPlayer != null && API_COMMAND.equals(started.getAction())) sPlayer.command(started);
		}
	}

	public static PowerampPlayer get() {
		return sPlayer;
	}

	void command(Intent intent) {
		seekTo(position());
		switch (intent.getIntExtra("cmd", 0)) {
		case 1: mPaused = !mPaused; break;
		case 3: mPaused = false; break;
		// Next and previous always walk folder_files in _id order and wrap round at the ends.
		// mShuffle and mRepeat are only stored and broadcast. Poweramp itself shuffles and repeats
		// according to those modes.
		case 4: moveTo(fileAfter(mFileId, 1)); break;
		case 5: moveTo(mPosition > 3 ? mFileId : fileAfter(mFileId, -1)); break;
		case 8: mRepeat = intent.getIntExtra("repeat", 0); sendMode(); return;
		case 9: mShuffle = intent.getIntExtra("shuffle", 0); sendMode(); return;
		case 10: startSeeking(5); return;
		case 12: startSeeking(-5); return;
		case 11: case 13: mHandler.removeCallbacks(mSeeking); sendStatus(); return;
		case 14: mPaused = true; mPosition = 0; break;
		case 15: seekTo(intent.getIntExtra("pos", 0)); break;
		case 20: {
			String fileId = intent.getData().getLastPathSegment();
			if (DatabaseUtils.longForQuery(sDb, "SELECT COUNT(*) FROM folder_files WHERE _id = ?", new String[] { fileId }) > 0)
				moveTo(Long.parseLong(fileId));
			mPaused = false;
			break;
		}
		default: return;
		}
		sendStatus();
	}

	private void startSeeking(int step) {
		mSeekStep = step;
		mHandler.removeCallbacks(mSeeking);
		mHandler.post(mSeeking);
	}

	private void seekTo(int position) {
		mPosition = Math.max(0, Math.min(position, duration()));
		mSince = SystemClock.elapsedRealtime();
	}

	private void moveTo(long fileId) {
		mFileId = fileId;
		mPosition = 0;
		sendTrack();
	}

	/** The library's next (step 1) or previous (step -1) file after fileId, round the end. */
	private long fileAfter(long fileId, int step) {
		String pick = step > 0 ? "MIN(_id)" : "MAX(_id)";
		return DatabaseUtils.longForQuery(sDb, "SELECT IFNULL((SELECT " + pick + " FROM folder_files WHERE _id " + (step > 0 ? ">" : "<")
				+ " ?), (SELECT " + pick + " FROM folder_files))", new String[] { String.valueOf(fileId) });
	}

	private int duration() {
		return (int) DatabaseUtils.longForQuery(sDb, "SELECT duration FROM folder_files WHERE _id = ?",
				new String[] { String.valueOf(mFileId) }) / 1000;
	}

	public String currentTitle() {
		return track().getString("title");
	}

	public boolean isPaused() {
		return mPaused;
	}

	/** Where the track is now: it moves on by the device's clock while playing. */
	public int position() {
		if (mPaused) return mPosition;
		// Play stops at the end of the track instead of going on to the next file as Poweramp
		// does. The position is capped at duration() while mPaused stays false, so a 200 s track
		// reports 200 when polled 250 s after it started.
		return Math.min(duration(), mPosition + (int) ((SystemClock.elapsedRealtime() - mSince) / 1000));
	}

	private Bundle track() {
		Cursor c = sDb.rawQuery("SELECT f.title_tag, a.artist, b.album, d.path, f.name, f.duration, f.folder_id FROM folder_files f"
				+ " JOIN artists a ON a._id = f.artist_id JOIN albums b ON b._id = f.album_id JOIN folders d ON d._id = f.folder_id"
				+ " WHERE f._id = ?", new String[] { String.valueOf(mFileId) });
		c.moveToFirst();
		Bundle track = new Bundle();
		track.putLong("id", mFileId);
		track.putString("title", c.getString(0));
		track.putString("artist", c.getString(1));
		track.putString("album", c.getString(2));
		track.putString("path", c.getString(3) + c.getString(4));
		track.putInt("dur", c.getInt(5) / 1000);
		track.putParcelable("catUri", PowerampAPI.ROOT_URI.buildUpon().appendEncodedPath("folders")
				.appendEncodedPath(Long.toString(c.getLong(6))).appendEncodedPath("files").build());
		c.close();
		return track;
	}

	private void sendTrack() {
		Bundle track = track();
		mApp.sendStickyBroadcast(new Intent(PACKAGE + ".TRACK_CHANGED").putExtra("track", track));
		String folder = new File(track.getString("path")).getParent();
		mApp.sendStickyBroadcast(new Intent(PACKAGE + ".AA_CHANGED").putExtra("aaPath", folder + "/albumart.pamp"));
	}

	private void sendStatus() {
		mApp.sendStickyBroadcast(new Intent(PACKAGE + ".STATUS_CHANGED").putExtra("status", 1)
				.putExtra("paused", mPaused).putExtra("pos", position()));
	}

	private void sendMode() {
		mApp.sendStickyBroadcast(new Intent(PACKAGE + ".PLAYING_MODE_CHANGED").putExtra("shuffle", mShuffle)
				.putExtra("repeat", mRepeat));
	}

	@Override
	public boolean onCreate() {
		return true;
	}

	/** Runs the projection and sort order the caller passes over the table its URI names. */
	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		List<String> path = uri.getPathSegments();
		String table = path.get(0);
		if (table.equals("folders") && path.size() == 3)
			return sDb.query("folder_files", projection, "folder_id = ?", new String[] { path.get(1) }, null, null, sortOrder);
		if (table.equals("folders") && path.size() == 2)
			return sDb.query("folders", projection, "_id = ?", new String[] { path.get(1) }, null, null, sortOrder);
		return sDb.query(table, projection, selection, selectionArgs, null, null, sortOrder);
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return null;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return 0;
	}
}
