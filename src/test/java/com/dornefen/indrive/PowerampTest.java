/*
 * Tests the Poweramp integration against a fake player from the host package. Covered are track
 * display, the transport buttons, seeking, the track info toggle, and the library browser with its
 * album track list and folder list. After a control action the tests call PowerampPlayer.handOn
 * and then idle the looper; tap bundles a click with these two steps. Other tests cover the player
 * missing, installed but never set up, and tracks played from categories the browser does or does
 * not list.
 */
package com.dornefen.indrive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.maxmpz.poweramp.player.PowerampAPI;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import host.PowerampPlayer;

@RunWith(RobolectricTestRunner.class)
public class PowerampTest {
	/**
	 * Returns the resource id an image button's drawable was created from, which tells the play
	 * image from the pause image.
	 */
	private static int image(Dashboard d, int id) {
		return shadowOf(((ImageButton) d.activity.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	private static void tap(Dashboard d, int id) {
		d.activity.findViewById(id).performClick();
		PowerampPlayer.handOn(d.app);
		d.idle();
	}

	/**
	 * Builds one row fresh from the adapter. For list_current_track it returns "true" or "false"
	 * from that view's visibility, since that view marks the playing row rather than holding text.
	 */
	private static String row(Dashboard d, int position, int viewId) {
		ListView list = (ListView) d.activity.findViewById(android.R.id.list);
		View row = list.getAdapter().getView(position, null, list);
		return viewId == R.id.list_current_track ? String.valueOf(row.findViewById(viewId).getVisibility() == View.VISIBLE)
				: ((TextView) row.findViewById(viewId)).getText().toString();
	}

	/** The player reports a track played from the given category; returns the category's URI. */
	private static Uri playing(Dashboard d, long id, String album, String path, String category) {
		Bundle track = new Bundle();
		track.putLong("id", id);
		track.putString("album", album);
		track.putString("path", path);
		// The category URI is the player's root URI with a relative path such as "albums/2/files"
		// appended; it rides in the track bundle of a sticky TRACK_CHANGED broadcast.
		Uri catUri = PowerampAPI.ROOT_URI.buildUpon().appendEncodedPath(category).build();
		track.putParcelable("catUri", catUri);
		d.app.sendStickyBroadcast(new Intent(PowerampPlayer.PACKAGE + ".TRACK_CHANGED").putExtra("track", track));
		d.idle();
		return catUri;
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE) // so that a thumbnail file that isn't there decodes to nothing
	public void theDashboardRemoteControlsThePlayerAndBrowsesItsLibrary() throws Exception {
		// The player is set up through a separate Dashboard's application before the real
		// dashboard starts.
		PowerampPlayer player = PowerampPlayer.setUp(new Dashboard().app);
		Dashboard d = new Dashboard().gpsEnabled(true).start();
		PowerampPlayer.handOn(d.app);
		assertEquals("So What", d.text(R.id.track_title));
		assertEquals("Miles Davis", d.text(R.id.artist_name));
		assertEquals("9:22", d.text(R.id.track_duration));
		assertEquals(R.drawable.button_play, image(d, R.id.play_button));
		java.io.File thumb = new java.io.File(android.os.Environment.getExternalStorageDirectory(), "Music/Miles Davis/Kind of Blue/thumb.id");
		// Waits until the album's thumbnail file exists, then expects it to decode at 100 pixels
		// wide.
		d.waitUntil(thumb::exists);
		assertEquals(100, android.graphics.BitmapFactory.decodeFile(thumb.getPath()).getWidth());

		tap(d, R.id.play_button);
		assertFalse(player.isPaused());
		assertEquals(R.drawable.button_pause, image(d, R.id.play_button));
		tap(d, R.id.next_button);
		assertEquals("Freddie Freeloader", d.text(R.id.track_title));
		tap(d, R.id.prev_button);
		assertEquals("So What", d.text(R.id.track_title));
		tap(d, R.id.shuffle_button);
		tap(d, R.id.repeat_button);
		assertTrue(d.activity.findViewById(R.id.shuffle_button).isSelected());
		assertTrue(d.activity.findViewById(R.id.repeat_button).isSelected());

		SeekBar seek = (SeekBar) d.activity.findViewById(R.id.track_seekbar);
		// Mimics a user drag that ends at 120: a from-user progress change, the progress itself,
		// then the end of tracking. After handOn the player's position must be 120.
		shadowOf(seek).getOnSeekBarChangeListener().onProgressChanged(seek, 120, true);
		seek.setProgress(120);
		shadowOf(seek).getOnSeekBarChangeListener().onStopTrackingTouch(seek);
		PowerampPlayer.handOn(d.app);
		assertEquals(120, player.position());

		// Tapping track info switches the two lines to the album title and its folder path.
		tap(d, R.id.track_info);
		assertEquals("Kind of Blue", d.text(R.id.track_title));
		assertEquals("/Music/Miles Davis/Kind of Blue/", d.text(R.id.artist_name));

		// The selection button opens the album screen once dialogs are dismissed. Its header reads
		// three tracks, row 0 is marked as current, and row 2 lasts 5:37.
		tap(d, R.id.selection_button);
		d.dismissDialogs();
		assertTrue(d.shown(R.id.selection_screen));
		assertEquals("Kind of Blue", d.text(R.id.head_album_title));
		assertEquals("Miles Davis", d.text(R.id.head_album_artist));
		assertEquals("3 tracks", d.text(R.id.head_album_count));
		assertEquals("So What", row(d, 0, R.id.list_track_title));
		assertEquals("true", row(d, 0, R.id.list_current_track));
		assertEquals("5:37", row(d, 2, R.id.list_track_duration));
		ListView list = (ListView) d.activity.findViewById(android.R.id.list);
		// Clicking row 2 must make the player play that track and close the selection screen.
		shadowOf(list).performItemClick(2);
		PowerampPlayer.handOn(d.app);
		d.idle();
		assertEquals("Blue in Green", player.currentTitle());
		assertFalse(d.shown(R.id.selection_screen));

		// A long press opens the folder list with three entries, and the first shows a real
		// thumbnail rather than the small no-art image.
		d.activity.findViewById(R.id.selection_button).performLongClick();
		d.idle();
		int folders = list.getAdapter().getCount();
		assertEquals(3, folders);
		View first = list.getAdapter().getView(0, null, list);
		assertEquals("Back in Black", ((TextView) first.findViewById(R.id.list_album_title)).getText().toString());
		android.graphics.drawable.Drawable thumbnail = ((android.widget.ImageView) first.findViewById(R.id.list_album_image)).getDrawable();
		assertNotEquals(R.drawable.no_album_art_small, shadowOf(thumbnail).getCreatedFromResId());
		shadowOf(list).performItemClick(0);
		d.idle();
		assertEquals("Hells Bells", row(d, 0, R.id.list_track_title));
		// The first Back returns from a folder's tracks to the three folders; the second closes
		// the browser.
		d.activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		d.idle();
		assertEquals(3, list.getAdapter().getCount());
		d.activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertFalse(d.shown(R.id.selection_screen));
	}

	@Test
	public void withoutThePlayerTheControlsAreOffAndTheTrackInfoOpensTheStore() {
		Dashboard d = new Dashboard().gpsEnabled(true).start();
		// With no player installed the controls are disabled, and track info opens the player's
		// store page.
		assertEquals("Poweramp is not installed", d.text(R.id.track_title));
		assertEquals("tap to find on Play", d.text(R.id.artist_name));
		assertFalse(d.activity.findViewById(R.id.play_button).isEnabled());
		d.activity.findViewById(R.id.track_info).performClick();
		assertEquals("market://details?id=com.maxmpz.audioplayer", shadowOf(d.activity).getNextStartedActivity().getDataString());
	}

	@Test
	public void installedButNeverStartedAsksToFinishItsSetup() {
		Dashboard d = new Dashboard();
		// The package is only installed, without setUp, which gives the not-set-up texts, disabled
		// controls and a hidden selection button.
		PowerampPlayer.installPackage(d.app);
		d.gpsEnabled(true).start();
		assertEquals("Poweramp is not set up", d.text(R.id.track_title));
		assertEquals("Start Poweramp to finish its setup", d.text(R.id.artist_name));
		assertFalse(d.activity.findViewById(R.id.next_button).isEnabled());
		assertFalse(d.shown(R.id.selection_button));
	}

	@Test
	public void aTrackPlayedFromAnotherCategoryListsTheFolderNamedAfterItsAlbumOrArtist() throws Exception {
		PowerampPlayer.setUp(new Dashboard().app);
		Dashboard d = new Dashboard().gpsEnabled(true).start();
		// The reported album differs from the folder name in case and punctuation. Even so, the
		// browser must head the list with the folder's name and list its two tracks.
		playing(d, 4, "back in black!", "/sdcard/Music/AC-DC/Back in Black/01 Hells Bells.mp3", "albums/2/files");
		tap(d, R.id.selection_button);
		d.dismissDialogs();
		assertEquals("Back in Black", d.text(R.id.head_album_title));
		assertEquals("2 tracks", d.text(R.id.head_album_count));
		assertEquals("Shoot to Thrill", row(d, 1, R.id.list_track_title));
	}

	@Test
	public void aTrackOutsideTheMusicFoldersFromAnUnlistedCategoryShowsWholeAndOpensInThePlayer() throws Exception {
		PowerampPlayer.setUp(new Dashboard().app);
		Dashboard d = new Dashboard().gpsEnabled(true).start();
		// A path outside the music folders from an artist-album category shows whole under track
		// info. The selection button then starts the player's playlist activity with that category
		// URI.
		Uri category = playing(d, 9, "Podcasts", "/sdcard/Podcasts/Live music session.mp3", "artists/3/albums/files");
		tap(d, R.id.track_info);
		assertEquals("/sdcard/Podcasts/Live music session.mp3", d.text(R.id.artist_name));
		tap(d, R.id.selection_button);
		Intent list = shadowOf(d.activity).getNextStartedActivity();
		assertEquals("com.maxmpz.audioplayer.PlayListActivity", list.getComponent().getClassName());
		assertEquals(category, list.getData());
	}
}
