/*
 * Tests how the dashboard handles generic music-player broadcasts while Poweramp integration is
 * switched off. Covered are the track and artist text, cover art fetched from the local web
 * services host, duplicate announcements, and the play, next and previous buttons. Those buttons
 * must send music service command broadcasts. Covers arrive asynchronously, so tests poll until
 * the album art drawable stops being the no-art image.
 */
package com.dornefen.indrive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.preference.PreferenceManager;
import android.widget.ImageView;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import host.WebServices;

@RunWith(RobolectricTestRunner.class)
public class OtherPlayersTest {
	@Before
	public void otherPlayerSettings() throws Exception {
		// The local host must be running before the dashboard asks for a cover, and the Poweramp
		// preference is stored as off before any dashboard starts.
		WebServices.start();
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putBoolean("integrate_with_poweramp", false).commit();
	}

	/** A player announces its track; the dashboard handles every other announcement. */
	private static void nowPlaying(Dashboard d, String artist, String album, String track) {
		// Sent as a metachanged broadcast with the artist, album and track extras; the idle lets
		// the registered receivers run.
		d.app.sendBroadcast(new Intent("com.android.music.metachanged").putExtra("artist", artist)
				.putExtra("album", album).putExtra("track", track));
		d.idle();
	}

	private static Drawable art(Dashboard d) {
		return ((ImageView) d.activity.findViewById(R.id.album_art)).getDrawable();
	}

	@Test
	public void broadcastsShowTheTrackAndDiscogsCoverAndButtonsSendCommands() throws Exception {
		Dashboard d = new Dashboard().gpsEnabled(true).start();
		// Before any announcement the views show their placeholder texts and the seek bar is
		// disabled.
		assertEquals("Track title", d.text(R.id.track_title));
		assertEquals("Artist name", d.text(R.id.artist_name));
		assertFalse(d.activity.findViewById(R.id.track_seekbar).isEnabled());

		nowPlaying(d, "Miles Davis", "Kind of Blue", "So What");
		assertEquals("So What", d.text(R.id.track_title));
		assertEquals("Miles Davis", d.text(R.id.artist_name));
		d.waitUntil(() -> shadowOf(art(d)).getCreatedFromResId() != R.drawable.no_album_art);
		Drawable cover = art(d);
		// The cover served for this album is expected to be 64 pixels wide.
		assertEquals(64, cover.getIntrinsicWidth());

		nowPlaying(d, "Miles Davis", "Kind of Blue", "So What"); // the duplicate a player sends
		nowPlaying(d, "Miles Davis", "Kind of Blue", "Blue in Green");
		assertEquals("Blue in Green", d.text(R.id.track_title));
		// After a short pause the art must be the very same Drawable instance, so neither the
		// duplicate nor the new track on the same album replaced the cover.
		Thread.sleep(300);
		d.idle();
		assertSame(cover, art(d));

		d.activity.findViewById(R.id.play_button).performClick();
		d.activity.findViewById(R.id.next_button).performClick();
		d.activity.findViewById(R.id.prev_button).performClick();
		List<Intent> sent = shadowOf(d.app).getBroadcastIntents();
		// Only musicservicecommand broadcasts are kept, and their command extras must appear in
		// click order.
		String[] commands = sent.stream().filter(i -> "com.android.music.musicservicecommand".equals(i.getAction()))
				.map(i -> i.getStringExtra("command")).toArray(String[]::new);
		assertEquals("[togglepause, next, previous]", java.util.Arrays.toString(commands));
	}

	@Test
	public void anAlbumTheCatalogDoesNotHoldBringsTheNoArtImage() throws Exception {
		Dashboard d = new Dashboard().gpsEnabled(true).start();
		nowPlaying(d, "AC/DC", "Back in Black", "Hells Bells");
		d.waitUntil(() -> shadowOf(art(d)).getCreatedFromResId() != R.drawable.no_album_art);
		// The first album is one the catalog holds, so a real cover replaces the no-art image.
		assertNotEquals(R.drawable.no_album_art, shadowOf(art(d)).getCreatedFromResId());
		nowPlaying(d, "AC/DC", "Back in Black", "Hells Bells");
		nowPlaying(d, "Nobody", "Unreleased Demos", "Track 1");
		// After a repeat of the first track, an album the catalog lacks must bring the no-art
		// image back.
		d.waitUntil(() -> shadowOf(art(d)).getCreatedFromResId() == R.drawable.no_album_art);
		assertEquals(R.drawable.no_album_art, shadowOf(art(d)).getCreatedFromResId());
	}
}
