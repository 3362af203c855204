package com.dornefen.indrive;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.location.GnssStatus;
import android.location.Location;
import android.location.LocationManager;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.widget.TextView;

import android.location.Address;

import java.time.Duration;
import java.util.Collections;
import java.util.Locale;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

import host.ShadowLegacyGpsLocationManager;
import host.ShadowNetworkGeocoder;

/** Starts the dashboard from the launcher, as the app's users do, and feeds it as the device would. */
class Dashboard {
	final Application app = RuntimeEnvironment.getApplication();
	final LocationManager locationManager = (LocationManager) app.getSystemService(Application.LOCATION_SERVICE);
	ActivityController<MainActivity> controller;
	MainActivity activity;
	long fixTime = System.currentTimeMillis();

	Dashboard gpsEnabled(boolean enabled) {
		shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, enabled);
		return this;
	}

	Dashboard start() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		StartupActivity startup = Robolectric.buildActivity(StartupActivity.class).setup().get();
		Intent next = shadowOf(startup).getNextStartedActivity();
		controller = Robolectric.buildActivity(MainActivity.class, next).setup();
		activity = controller.get();
		dismissDialogs();
		return this;
	}

	void dismissDialogs() {
		idle();
		for (android.app.Dialog dialog : ShadowAlertDialog.getShownDialogs())
			if (dialog.isShowing()) dialog.dismiss();
	}

	/** A fix one second after the last one. */
	Dashboard fix(double latitude, double longitude, float speed, float accuracy) {
		waitFor(1);
		fixTime += 1000;
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(latitude);
		fix.setLongitude(longitude);
		fix.setSpeed(speed);
		fix.setAccuracy(accuracy);
		fix.setBearing(100);
		fix.setAltitude(35);
		fix.setTime(fixTime);
		fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		shadowOf(locationManager).simulateLocation(fix);
		idle();
		return this;
	}

	/** Taps the view and picks the entry at index from the context menu it opens. */
	void choose(int viewId, int index) {
		activity.findViewById(viewId).performClick();
		idle();
		shadowOf(latestDialog()).clickOnItem(index);
		idle();
	}

	/** Satellite status with the given number of satellites, of which the first usedInFix are used. */
	Dashboard satellites(int found, int usedInFix) {
		GnssStatus.Builder status = new GnssStatus.Builder();
		for (int i = 0; i < found; i++)
			status.addSatellite(GnssStatus.CONSTELLATION_GPS, i + 1, 30, 45, 90, true, true, i < usedInFix, false, 0, false, 0);
		Shadow.<ShadowLegacyGpsLocationManager>extract(locationManager).sendGpsStatus(status.build());
		idle();
		return this;
	}

	/** The device's geocoder answers with these address lines, or fails when there are none. */
	void geocoder(String... lines) {
		ShadowNetworkGeocoder geocoder = Shadow.extract(ReflectionHelpers.getField(activity, "mGeocoder"));
		if (lines.length == 0) {
			geocoder.setNetworkDown();
			return;
		}
		Address address = new Address(Locale.UK);
		for (int i = 0; i < lines.length; i++) address.setAddressLine(i, lines[i]);
		geocoder.setFromLocation(Collections.singletonList(address));
	}

	/** Waits for work on other threads (geocoder, web requests) to reach the screen. */
	void waitUntil(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
			Thread.sleep(25);
			idle();
		}
		assertTrue("still waiting", condition.getAsBoolean());
	}

	void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	void waitFor(int seconds) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
	}

	String text(int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	boolean shown(int id) {
		return activity.findViewById(id).getVisibility() == View.VISIBLE;
	}

	AlertDialog latestDialog() {
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	/** Pause and resume, as when another app comes to the front and goes. */
	void pauseAndResume() {
		controller.pause().stop();
		controller.restart().start().resume();
		idle();
	}
}
