/*
 * Robolectric tests for the dashboard's main indicator slot, which can show heading, battery or
 * weather. Before each test the local web services host is started and a fake orientation sensor
 * is registered. Each test then drives the indicator through the Dashboard helper with sensor
 * events, sticky battery broadcasts and GPS fixes, and reads back the value, units, loader and
 * icon views. The weather tests cover a reachable service, no active network, no fix, a server
 * error, and switching away while a request is still loading.
 */
package com.dornefen.indrive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.BatteryManager;

import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

import host.WebServices;

@RunWith(RobolectricTestRunner.class)
public class MainIndicatorTest {
	/**
	 * Sensor manager of the test application; its shadow is used both to add the orientation
	 * sensor and to push events to whatever listeners the dashboard has registered.
	 */
	private SensorManager mSensors;

	@Before
	public void device() throws Exception {
		WebServices.start();
		mSensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
		// Without this registration getDefaultSensor(TYPE_ORIENTATION) has nothing to return, and
		// the heading test could not build an event for it.
		shadowOf(mSensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ORIENTATION));
	}

	/**
	 * Scale is fixed at 100, so the level reads directly as the percentage shown; for example,
	 * level 45 is expected to display as "45%".
	 */
	private static Intent battery(int level, int status, int plugged) {
		return new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, level)
				.putExtra(BatteryManager.EXTRA_SCALE, 100).putExtra(BatteryManager.EXTRA_STATUS, status)
				.putExtra(BatteryManager.EXTRA_PLUGGED, plugged);
	}

	@Test
	public void headingBatteryAndWeatherEachShowTheirValue() throws Exception {
		Dashboard d = new Dashboard().gpsEnabled(true).start();
		// An azimuth of 315 degrees must show as "315°" with the compass point NW in the units
		// view.
		shadowOf(mSensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
				.setSensor(mSensors.getDefaultSensor(Sensor.TYPE_ORIENTATION)).setValues(new float[] { 315, 0, 0 }).build());
		assertEquals("315°", d.text(R.id.main_indic_value));
		assertEquals("NW", d.text(R.id.main_indic_units));

		d.choose(R.id.main_indic_layout, 1);
		// Switching to battery must unregister the heading listener, so the sensor shadow ends
		// with no listeners.
		assertTrue(shadowOf(mSensors).getListeners().isEmpty());
		// Charging on AC is expected to show "AC" as the units; the next broadcast, discharging
		// with plugged 0, is expected to show "NC".
		d.app.sendStickyBroadcast(battery(45, BatteryManager.BATTERY_STATUS_CHARGING, BatteryManager.BATTERY_PLUGGED_AC));
		d.idle();
		assertEquals("45%", d.text(R.id.main_indic_value));
		assertEquals("AC", d.text(R.id.main_indic_units));
		d.app.sendStickyBroadcast(battery(44, BatteryManager.BATTERY_STATUS_DISCHARGING, 0));
		d.idle();
		assertEquals("NC", d.text(R.id.main_indic_units));

		// A fix is supplied before weather is chosen so that the request has coordinates;
		// 51.5,-0.1 is also the key used below to read the expected temperature.
		d.fix(51.5, -0.1, 0, 5).satellites(6, 5);
		d.choose(R.id.main_indic_layout, 2);
		shadowOf(d.latestDialog()).clickOnItem(1); // Celsius
		assertTrue(d.shown(R.id.main_indic_loader));
		// The expected value is read from the same local service the app queries, so the assertion
		// does not depend on a fixed temperature.
		String celsius = WebServices.weather("51.5,-0.1").getAsJsonObject("data").getAsJsonArray("current_condition")
				.get(0).getAsJsonObject().get("temp_C").getAsString();
		d.waitUntil(() -> d.text(R.id.main_indic_value).equals(celsius + "°C"));
		assertEquals(celsius + "°C", d.text(R.id.main_indic_value));
		assertTrue(d.shown(R.id.main_indic_icon));
		d.idle();
		// Once weather shows, the indicator must lay out entirely to the right of the speed block.
		assertTrue(d.activity.findViewById(R.id.main_indic_layout).getLeft() >= d.activity.findViewById(R.id.speed_layout).getRight());
		// After leaving battery mode, no receiver for battery-changed broadcasts may remain
		// registered.
		assertEquals(0, shadowOf(d.app).getRegisteredReceivers().stream()
				.filter(r -> r.getIntentFilter().hasAction(Intent.ACTION_BATTERY_CHANGED)).count());
	}

	@Test
	public void weatherWithoutANetworkSaysNoConnection() {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A null active network is how the connectivity shadow reports that there is no
		// connection.
		shadowOf(cm).setActiveNetworkInfo(null);
		Dashboard d = new Dashboard().gpsEnabled(true).start();
		d.choose(R.id.main_indic_layout, 2);
		shadowOf(d.latestDialog()).clickOnItem(0);
		d.idle();
		assertEquals("ERROR", d.text(R.id.main_indic_value));
		assertEquals("No conn", d.text(R.id.main_indic_units));
	}

	@Test
	public void weatherWithoutAFixWaits() {
		Dashboard d = new Dashboard().gpsEnabled(true).start();
		d.choose(R.id.main_indic_layout, 2);
		shadowOf(d.latestDialog()).clickOnItem(0);
		d.idle();
		// Item 0 picks Fahrenheit, so the waiting placeholder reads "... °F", with "no fix" in the
		// units view.
		assertEquals("... °F", d.text(R.id.main_indic_value));
		assertEquals("no fix", d.text(R.id.main_indic_units));
	}

	@Test
	public void weatherServerErrorFallsBackToTheNoFixLook() throws Exception {
		Dashboard d = new Dashboard().gpsEnabled(true).start();
		d.fix(95, -0.1, 0, 5).satellites(6, 5); // a latitude the service can't place
		d.choose(R.id.main_indic_layout, 2);
		shadowOf(d.latestDialog()).clickOnItem(0);
		// A server error is expected to end in the same placeholder as having no fix at all.
		d.waitUntil(() -> d.text(R.id.main_indic_value).equals("... °F"));
		assertEquals("no fix", d.text(R.id.main_indic_units));
	}

	@Test
	public void leavingWeatherWhileItLoadsShowsTheNewIndicator() throws Exception {
		Dashboard d = new Dashboard().gpsEnabled(true).start();
		d.fix(51.5, -0.1, 0, 5).satellites(6, 5);
		d.choose(R.id.main_indic_layout, 2);
		shadowOf(d.latestDialog()).clickOnItem(1);
		// Reopens the indicator chooser while the weather request is still pending.
		d.activity.findViewById(R.id.main_indic_layout).performClick();
		shadowOf(d.latestDialog()).clickOnItem(1); // battery, before the weather has come
		d.app.sendStickyBroadcast(battery(45, BatteryManager.BATTERY_STATUS_CHARGING, BatteryManager.BATTERY_PLUGGED_AC));
		AtomicBoolean weatherTaskDone = new AtomicBoolean();
		// SERIAL_EXECUTOR runs its tasks in order, so once this marker has run, any weather task
		// queued before it has finished. The later idle then delivers that task's result, and the
		// battery view must still be showing.
		AsyncTask.SERIAL_EXECUTOR.execute(() -> weatherTaskDone.set(true));
		d.waitUntil(weatherTaskDone::get);
		d.idle();
		assertEquals("45%", d.text(R.id.main_indic_value));
		assertTrue(d.shown(R.id.main_indic_value) && d.shown(R.id.main_indic_units));
		assertFalse(d.shown(R.id.main_indic_loader) || d.shown(R.id.main_indic_icon));
	}
}
