/*
 * Tests the track log. With logging on, GPS fixes reach one .log file in the app's external files
 * folder by the time the dashboard pauses, and leaving the dashboard exports a GPX file under
 * InDrive/tracks. Fixes come a second apart in steps of 0.0001 degrees north. The asserts pin down
 * which fixes are kept, where segments break, how GPX times are written, how many old logs survive
 * a save and how the menu clears the log.
 */
package com.dornefen.indrive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Environment;
import android.preference.PreferenceManager;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Instant;
import java.util.Arrays;
import java.util.List;
import java.util.TimeZone;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class TrackLogTest {
	private static final double STEP = 0.0001; // about 11.1 m north
	private File mLogs;

	@Before
	public void loggingOn() {
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putBoolean("enable_track_logging", true).commit();
		mLogs = new File(Environment.getExternalStorageDirectory(), "Android/data/com.dornefen.indrive/files");
	}

	private List<String> logLines() throws Exception {
		// Exactly one log file is expected, so a second log fails here instead of one of them
		// being read at random.
		File[] files = mLogs.listFiles((dir, name) -> name.endsWith(".log"));
		assertEquals(1, files.length);
		return Files.readAllLines(files[0].toPath());
	}

	/** Leaves the dashboard, which exports the log, and reads the one GPX file. */
	private static String exitAndReadGpx(Dashboard d) throws Exception {
		d.activity.finish();
		d.controller.pause().stop().destroy();
		File[] gpx = new File(Environment.getExternalStorageDirectory(), "InDrive/tracks").listFiles();
		assertEquals(1, gpx.length);
		return new String(Files.readAllBytes(gpx[0].toPath()), StandardCharsets.UTF_8);
	}

	@Test
	public void fixesAreLoggedAndExportedAsGpxOnExit() throws Exception {
		Dashboard d = new Dashboard().gpsEnabled(true).start();
		d.fix(51.5, -0.1, 11, 5); // the reference point
		// Fix 1 is skipped, fix 2 is logged at 2 s and 22 m, fix 3 comes only 1 s after it, fix 4
		// is logged, fix 5 has not moved, and the jump before fix 6 starts a new segment.
		d.fix(51.5 + STEP, -0.1, 11, 5); // one second on: not more than the minimum of 1 s
		d.fix(51.5 + 2 * STEP, -0.1, 11, 5);
		d.fix(51.5 + 3 * STEP, -0.1, 11, 5);
		d.fix(51.5 + 4 * STEP, -0.1, 11, 5);
		d.fix(51.5 + 4 * STEP, -0.1, 11, 5);
		d.fix(51.5 + 40 * STEP, -0.1, 11, 5); // a 400 m jump
		d.controller.pause();
		List<String> lines = logLines();
		assertEquals(4, lines.size());
		String[] point = lines.get(0).split("\\|");
		assertEquals("51.500200", point[0]);
		assertEquals("-0.100000", point[1]);
		// Fix 2 comes four fixes before the last one, hence fixTime minus 4000 ms, turned into
		// seconds less the offset the test subtracts. The fifth field reappears in the GPX as
		// <ele>.
		assertEquals(String.valueOf((d.fixTime - 4000) / 1000 - 1280000000L), point[2]);
		assertEquals("11.0", point[3]);
		assertEquals("35", point[4]);
		assertEquals("51.500400", lines.get(1).split("\\|")[0]);
		assertEquals("---", lines.get(2));
		assertEquals("51.504000", lines.get(3).split("\\|")[0]);

		// The activity is resumed first, so that the pause, stop and destroy in exitAndReadGpx
		// follow the usual lifecycle order.
		d.controller.resume();
		String text = exitAndReadGpx(d);
		assertTrue(text.startsWith("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<gpx\n"));
		assertEquals(2, text.split("<trkseg>", -1).length - 1);
		assertEquals(3, text.split("<trkpt ", -1).length - 1);
		assertTrue(text.contains("  <trkpt lat=\"51.500200\" lon=\"-0.100000\">\n"));
		// 11 m/s is about 24.6 mph, written as 24.
		assertTrue(text.contains("<desc>24 mph</desc>"));
		assertTrue(text.contains("<ele>35</ele>"));
	}

	@Test
	public void gpxTimesAreUtcWhateverThePhonesTimeZone() throws Exception {
		TimeZone zone = TimeZone.getDefault();
		// A zone far from UTC makes any local-time formatting show up as a shifted hour.
		TimeZone.setDefault(TimeZone.getTimeZone("America/Los_Angeles"));
		try {
			Dashboard d = new Dashboard().gpsEnabled(true).start();
			d.fixTime = Instant.parse("2024-06-02T03:00:02Z").toEpochMilli();
			for (int i = 0; i < 4; i++) d.fix(51.5 + 2 * i * STEP, -0.1, 11, 5);
			String text = exitAndReadGpx(d);
			assertTrue(text.contains("    <time>2024-06-02T03:00:05Z</time>\n"));
			// The first <time> in the file is not the kept point but a time within a minute of
			// now, so it is checked against the clock instead.
			String exported = text.substring(text.indexOf("<time>") + 6, text.indexOf("</time>"));
			assertTrue(Math.abs(Instant.parse(exported).getEpochSecond() - Instant.now().getEpochSecond()) < 60);
		} finally {
			TimeZone.setDefault(zone);
		}
	}

	@Test
	public void aPointNeedsBothTheMinimumTimeAndTheMinimumDistance() throws Exception {
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("min_dist_between_pts", "5").commit(); // 10 m
		Dashboard d = new Dashboard().gpsEnabled(true).start();
		d.fix(51.5, -0.1, 3, 5);
		d.fix(51.50003, -0.1, 3, 5);
		d.fix(51.50006, -0.1, 3, 5); // 2 s but only 6.7 m on
		d.fix(51.5001, -0.1, 3, 5); // 3 s and 11.1 m on
		d.controller.pause();
		List<String> lines = logLines();
		assertEquals(1, lines.size());
		assertTrue(lines.get(0).startsWith("51.500100|"));
	}

	@Test
	public void savingALogKeepsOnlyTheThreeNewestOldLogs() throws Exception {
		mLogs.mkdirs();
		// Five older logs plus the one this run saves: the two oldest by name are deleted and four
		// files remain.
		for (String day : new String[] { "2020-01-01", "2020-01-02", "2020-01-03", "2020-01-04", "2020-01-05" })
			Files.write(new File(mLogs, day + ".log").toPath(), "1|2|3|4|5\n".getBytes(StandardCharsets.UTF_8));
		Dashboard d = new Dashboard().gpsEnabled(true).start();
		for (int i = 0; i < 3; i++) d.fix(51.5 + 2 * i * STEP, -0.1, 11, 5);
		d.controller.pause();
		List<String> names = Arrays.asList(mLogs.list());
		assertFalse(names.contains("2020-01-01.log"));
		assertFalse(names.contains("2020-01-02.log"));
		assertTrue(names.containsAll(Arrays.asList("2020-01-03.log", "2020-01-04.log", "2020-01-05.log")));
		assertEquals(4, names.size());
	}

	@Test
	public void clearLogFileDeletesTheLog() throws Exception {
		mLogs.mkdirs();
		File log = new File(mLogs, "2020-01-01.log");
		Files.write(log.toPath(), "1|2|3|4|5\n".getBytes(StandardCharsets.UTF_8));
		Dashboard d = new Dashboard().gpsEnabled(true).start();
		shadowOf(d.activity).clickMenuItem(R.id.clear_log_file);
		d.latestDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		d.idle();
		assertFalse(log.exists());
		assertEquals("Log file cleared", ShadowToast.getTextOfLatestToast());
	}
}
