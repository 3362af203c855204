/*
 * Tests the indicator slots on the dashboard. Fixes a second apart and 0.0001 degrees north of
 * each other build up distance, total, moving and stopped times and a top speed. The tests check
 * how slots show these in miles, kilometres or knots and how a slot is switched to another
 * indicator. They also check that totals, units, slot choices and the last fix come back after a
 * pause, and what a long press does.
 */
package com.dornefen.indrive;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.location.Location;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class TripIndicatorsTest {
	private static final double STEP = 0.0001; // degrees of latitude, about 11.1 m

	@Test
	public void slotsShowTheTripInTheChosenUnits() {
		Dashboard d = new Dashboard().gpsEnabled(true).start();
		// 73 fixes make 72 steps of about 11.1 m, or 799 m, shown as 0.50 mi or 0.80 km, and 72 s
		// shows as 01:12.
		for (int i = 0; i <= 72; i++) d.fix(51.5 + i * STEP, -0.1, 11.1f, 5);
		// 72 seconds and 72 steps of 11.1 m after the first fix
		assertEquals("Odometer", d.text(R.id.first_indic_title));
		assertEquals("0.50", d.text(R.id.first_indic_value));
		assertEquals("mi", d.text(R.id.first_indic_units));
		assertEquals("01:12", d.text(R.id.second_indic_value));
		assertEquals("01:12", d.text(R.id.third_indic_value));
		assertEquals("00:00", d.text(R.id.fourth_indic_value));

		d.choose(R.id.speed_layout, 1);
		assertEquals("km/h", d.text(R.id.speed_units));
		assertEquals("0.80", d.text(R.id.first_indic_value));
		assertEquals("km", d.text(R.id.first_indic_units));
		d.choose(R.id.speed_layout, 2);
		assertEquals("knots", d.text(R.id.speed_units));
		assertEquals("knots", d.text(R.id.fifth_indic_units));
		assertEquals("knots", d.text(R.id.sixth_indic_units));

		d.choose(R.id.first_indic_layout, 6);
		assertEquals("Max speed", d.text(R.id.first_indic_title));
		// 11.1 m/s is about 21.6 knots, shown truncated as 21.
		assertEquals("21", d.text(R.id.first_indic_value));
		assertEquals("Total time", d.text(R.id.second_indic_title));
	}

	@Test
	public void movingAndStoppedFixesSplitTheTimeFromTheSecondFix() {
		Dashboard d = new Dashboard().gpsEnabled(true).start();
		d.fix(51.5, -0.1, 10, 5);
		assertEquals("0.00", d.text(R.id.first_indic_value));
		assertEquals("00:00", d.text(R.id.second_indic_value));
		// The first fix gives no distance or time, and the next five add a second each, so the
		// total reaches 00:05.
		d.fix(51.5 + STEP, -0.1, 10, 5);
		d.fix(51.5 + 2 * STEP, -0.1, 16, 5);
		d.fix(51.5 + 2 * STEP, -0.1, 0, 5);
		d.fix(51.5 + 2 * STEP, -0.1, 0, 5);
		d.fix(51.5 + 2 * STEP, -0.1, 0, 5);
		assertEquals("00:05", d.text(R.id.second_indic_value));
		assertEquals("00:03", d.text(R.id.third_indic_value));
		// Three moving seconds and two stopped seconds fit each second being counted by the speed
		// of the fix that begins it: 10, 10, 16, then 0 and 0.
		assertEquals("00:02", d.text(R.id.fourth_indic_value));
		assertEquals("0.01", d.text(R.id.first_indic_value));
		d.choose(R.id.first_indic_layout, 6);
		// 16 m/s is about 35.8 mph, shown as 35.
		assertEquals("35", d.text(R.id.first_indic_value));
	}

	@Test
	public void totalsUnitsAndSlotsComeBackAfterAPause() {
		Dashboard d = new Dashboard().gpsEnabled(true).start();
		for (int i = 0; i <= 20; i++) d.fix(51.5 + i * STEP, -0.1, 11.1f, 5);
		d.choose(R.id.speed_layout, 1);
		d.choose(R.id.third_indic_layout, 6);
		String distance = d.text(R.id.first_indic_value);
		String total = d.text(R.id.second_indic_value);
		// The last fix is read from the activity's field so that each of its values can be
		// compared after the pause.
		Location last = ReflectionHelpers.getField(d.activity, "mLastLocation");

		d.pauseAndResume();
		Location restored = ReflectionHelpers.getField(d.activity, "mLastLocation");
		assertEquals(last.getLatitude(), restored.getLatitude(), 0);
		assertEquals(last.getLongitude(), restored.getLongitude(), 0);
		assertEquals(last.getTime(), restored.getTime());
		assertEquals(last.getSpeed(), restored.getSpeed(), 0);
		assertEquals(last.getAltitude(), restored.getAltitude(), 0);
		assertEquals("km/h", d.text(R.id.speed_units));
		assertEquals(distance, d.text(R.id.first_indic_value));
		assertEquals(total, d.text(R.id.second_indic_value));
		assertEquals("Max speed", d.text(R.id.third_indic_title));
		// 11.1 m/s is 39.96 km/h, shown as 39 in the km/h unit chosen above.
		assertEquals("39", d.text(R.id.third_indic_value));
	}

	@Test
	public void longPressResetsWhatTheSlotShows() {
		Dashboard d = new Dashboard().gpsEnabled(true).start();
		d.activity.findViewById(R.id.first_indic_layout).performLongClick();
		// With no fixes yet, the slot has nothing to reset.
		assertEquals("There is no data to clear", ShadowToast.getTextOfLatestToast());
		for (int i = 0; i <= 3; i++) d.fix(51.5 + i * STEP, -0.1, 11.1f, 5);
		d.pauseAndResume();
		d.activity.findViewById(R.id.first_indic_layout).performLongClick();
		d.latestDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		d.idle();
		assertEquals("Distance and times reset", ShadowToast.getTextOfLatestToast());
		assertEquals("0.00", d.text(R.id.first_indic_value));
		assertEquals("00:00", d.text(R.id.second_indic_value));

		d.choose(R.id.sixth_indic_layout, 7);
		d.activity.findViewById(R.id.sixth_indic_layout).performLongClick();
		assertEquals("This indicator cannot be reset", ShadowToast.getTextOfLatestToast());
	}
}
