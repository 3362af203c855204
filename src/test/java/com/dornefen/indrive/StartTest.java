/*
 * Checks what a start shows. The launcher activity hands on to MainActivity, whose pager has three
 * pages and opens on GPS with a welcome dialog on this first start. A saved page number brings
 * back that page along with its neighbours' titles. A trial start time written to external storage
 * more than thirty days back brings a dialog whose button closes the dashboard.
 */
package com.dornefen.indrive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.widget.TextView;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
	@Test
	public void launcherStartReachesTheDashboardWithItsThreePages() {
		StartupActivity startup = Robolectric.buildActivity(StartupActivity.class).setup().get();
		Intent next = shadowOf(startup).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());

		MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
		ViewPager pager = (ViewPager) main.findViewById(R.id.view_pager);
		assertEquals(3, pager.getAdapter().getCount());
		assertEquals("GPS", ((TextView) main.findViewById(R.id.current_screen)).getText().toString());
		assertEquals("Welcome to InDrive", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
	}

	@Test
	public void eachStartShowsTheTitlesOfTheSavedPage() {
		// Row n holds the previous, current and next titles expected for page n, and an empty
		// string marks a hidden neighbour at either end of the pager.
		String[][] titles = { { "", "Apps", "GPS" }, { "Apps", "GPS", "Music" }, { "GPS", "Music", "" } };
		// The pages are saved out of order, so each start must load a page other than the one the
		// previous start showed.
		for (int page : new int[] { 2, 0, 1 }) {
			PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
					.putInt("currentScreen", page).commit();
			Dashboard d = new Dashboard().gpsEnabled(true).start();
			assertEquals(page, ((ViewPager) d.activity.findViewById(R.id.view_pager)).getCurrentItem());
			assertEquals(titles[page][0], d.shown(R.id.prev_screen_layout) ? d.text(R.id.prev_screen) : "");
			assertEquals(titles[page][1], d.text(R.id.current_screen));
			assertEquals(titles[page][2], d.shown(R.id.next_screen_layout) ? d.text(R.id.next_screen) : "");
			// Each pass tears the activity down, so the next pass builds a new one that reads the
			// newly saved page.
			d.controller.pause().stop().destroy();
		}
	}

	@Test
	public void trialFileOlderThanThirtyDaysBringsTheExpiredDialog() throws Exception {
		File trial = new File(Environment.getExternalStorageDirectory(), "Android/data/com.android.providers.media/.meta");
		trial.getParentFile().mkdirs();
		// Thirty-one days before now in milliseconds, written below as the eight bytes of a long.
		long started = System.currentTimeMillis() - 31L * 24 * 60 * 60 * 1000;
		Files.write(trial.toPath(), ByteBuffer.allocate(8).putLong(started).array());

		// There is no start call here, because StartupActivity and MainActivity are built directly
		// below, as on a launcher start.
		Dashboard d = new Dashboard().gpsEnabled(true);
		StartupActivity startup = Robolectric.buildActivity(StartupActivity.class).setup().get();
		MainActivity main = Robolectric.buildActivity(MainActivity.class, shadowOf(startup).getNextStartedActivity()).setup().get();
		AlertDialog expired = (AlertDialog) ShadowAlertDialog.getShownDialogs().get(0);
		assertEquals("Trial has expired", shadowOf(expired).getTitle());
		expired.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		d.idle();
		assertTrue(main.isFinishing());
	}
}
