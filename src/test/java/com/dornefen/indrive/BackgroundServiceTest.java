/*
 * One Robolectric test follows a trip from the dashboard into BackgroundService and back. The
 * dashboard takes 11 fixes. A saved shortcut is then tapped, so pausing and stopping the activity
 * starts the service with the elapsed time. The test creates the service itself, feeds 30 more
 * fixes through the service's worker looper, and checks its notification. Finally it makes the
 * service look running and bindable and resumes the dashboard. It then checks that distance and
 * time continue from the service, that the service is stopped, and that the service wrote to the
 * track log.
 */
package com.dornefen.indrive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class BackgroundServiceTest {
	private static final double STEP = 0.0001; // about 11.1 m north

	@Test
	public void theServiceKeepsTheTripWhileAShortcutIsInFront() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		Intent maps = new Intent().setComponent(new ComponentName("com.example.maps", "com.example.maps.MapsActivity"));
		// Saved before the dashboard starts: background running and track logging switched on, a
		// currentVersion value, and slot 0 holding a Maps intent in URI form.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("run_in_the_background", true)
				.putBoolean("enable_track_logging", true).putInt("currentVersion", 20)
				.putString("shortcutTitle0", "Maps").putString("shortcutData0", maps.toUri(0)).commit();
		Dashboard d = new Dashboard().gpsEnabled(true).start();
		// Eleven fixes, one second apart, each about 11.1 m north of the last, at 11.1 m/s.
		for (int i = 0; i <= 10; i++) d.fix(51.5 + i * STEP, -0.1, 11.1f, 5);
		d.controller.pause();
		assertNull(shadowOf(d.app).getNextStartedService()); // no shortcut, no call: no service
		d.controller.resume();
		String before = d.text(R.id.first_indic_value);

		d.activity.findViewById(R.id.shortcut_button1).performClick();
		d.controller.pause().stop();
		Intent started = shadowOf(d.app).getNextStartedService();
		assertEquals(BackgroundService.class.getName(), started.getComponent().getClassName());
		// Fixes 0 to 10 span 10 seconds, handed to the service as total_time in milliseconds.
		assertEquals(10 * 1000L, started.getLongExtra("total_time", 0));

		// Android starts the service; the host does it here.
		ServiceController<BackgroundService> service = Robolectric.buildService(BackgroundService.class, started).create()
				.startCommand(0, 1);
		// The service's work runs on its own looper, read by reflection so the test can drain it.
		Looper worker = ReflectionHelpers.getField(service.get(), "mLooper");
		shadowOf(worker).idle();
		// Thirty more fixes, numbered 11 to 40, now reach the service; its looper is drained after
		// each one.
		for (int i = 11; i <= 40; i++) {
			d.fix(51.5 + i * STEP, -0.1, 11.1f, 5);
			shadowOf(worker).idle();
		}
		NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification shown = shadowOf(notifications).getNotification(R.string.app_name);
		assertEquals("Speed: 24 mph", shown.extras.getString(Notification.EXTRA_TITLE));
		// Forty steps of about 11.1 m make about 444 m, shown as 0.27 mi.
		assertEquals("Total distance: 0.27 mi", shown.extras.getString(Notification.EXTRA_TEXT));
		assertEquals(StartupActivity.class.getName(),
				shadowOf(shown.contentIntent).getSavedIntent().getComponent().getClassName());

		// Back on the dashboard: Android lists the running service and binds to it.
		ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
		running.service = new ComponentName(app, BackgroundService.class);
		// The shadow lists the service as running and answers bindService with this service's
		// binder, so the resumed dashboard connects to this instance.
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(Collections.singletonList(running));
		shadowOf(d.app).setComponentNameAndServiceForBindService(running.service, service.get().onBind(started));
		d.controller.restart().start().resume();
		d.idle();
		shadowOf(worker).idle();
		assertEquals("0.27", d.text(R.id.first_indic_value));
		assertTrue(!before.equals(d.text(R.id.first_indic_value)));
		assertEquals("00:39", d.text(R.id.second_indic_value)); // 10 s here, then 29 s from the service's second fix
		// After taking the trip back, the resumed dashboard has stopped the service.
		assertEquals(BackgroundService.class.getName(), shadowOf(d.app).getNextStoppedService().getComponent().getClassName());
		// The track log lives in the app's external files directory; the first file listed is
		// read.
		File[] logs = new File(Environment.getExternalStorageDirectory(), "Android/data/com.dornefen.indrive/files").listFiles();
		List<String> lines = Files.readAllLines(logs[0].toPath());
		assertTrue(lines.stream().anyMatch(line -> line.startsWith("51.503"))); // logged by the service
	}
}
