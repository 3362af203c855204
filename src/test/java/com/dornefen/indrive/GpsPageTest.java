/*
 * Robolectric tests of the GPS page, driven through Dashboard with simulated fixes, satellite
 * status and geocoder answers. They check the waiting and searching messages and how a fix becomes
 * speed, accuracy, coordinates, heading and an address. They also check when the address is looked
 * up again, how an inaccurate fix or a sudden speed jump is handled, and what a tap on the address
 * does with GPS off or with no fix. Geocoder answers arrive on another thread, so those tests wait
 * with waitUntil or sleep before checking.
 */
package com.dornefen.indrive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.provider.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class GpsPageTest {
	@Test
	public void fixesBecomeReadingsAndAnAddress() throws Exception {
		Dashboard d = new Dashboard().gpsEnabled(true).start();
		assertEquals("Starting the GPS service…", d.text(R.id.address_line_0));
		assertEquals("Please wait a moment", d.text(R.id.address_line_1));
		assertEquals("---", d.text(R.id.speed_value));

		// Three satellites are seen and none is used in a fix, so the page still reports
		// searching.
		d.satellites(3, 0);
		assertEquals("Searching for satellites", d.text(R.id.address_line_0));
		assertEquals("3 satellites found", d.text(R.id.address_line_1));

		d.geocoder("10 Downing Street", "London SW1A 2AA");
		// A speed of 13.9 m/s shows as 31 mph; the bearing of 100 that Dashboard.fix sets shows as
		// 100° E.
		d.fix(51.5034, -0.1276, 13.9f, 8);
		d.waitUntil(() -> d.text(R.id.address_line_0).equals("10 Downing Street"));
		assertEquals("London SW1A 2AA", d.text(R.id.address_line_1));
		assertEquals("31", d.text(R.id.speed_value));
		assertEquals("mph", d.text(R.id.speed_units));
		assertEquals("8 m", d.text(R.id.accuracy_value));
		assertEquals("51.503400", d.text(R.id.latitude_value));
		assertEquals("-0.127600", d.text(R.id.longitude_value));
		assertEquals("100°", d.text(R.id.main_indic_value));
		assertEquals("E", d.text(R.id.main_indic_units));
		assertEquals(R.drawable.ic_signal_excellent, shadowOf(((android.widget.ImageView) d.activity
				.findViewById(R.id.signal_strength)).getDrawable()).getCreatedFromResId());

		d.satellites(7, 5);
		// Only satellites used in the fix are counted: 5 of the 7.
		assertEquals("5 sats.", d.text(R.id.number_of_sats));

		d.activity.findViewById(R.id.address_view).performClick();
		Intent map = shadowOf(d.activity).getNextStartedActivity();
		// The address tap opens a geo URI with six-decimal coordinates and a labelled query.
		assertEquals("geo:51.503400,-0.127600?q=51.503400,-0.127600 (My location)", map.getData().toString());
	}

	@Test
	public void addressLookupRepeatsOnlyAfterTheDistanceForTheSpeed() throws Exception {
		Dashboard d = new Dashboard().gpsEnabled(true).start();
		d.geocoder("First Street");
		d.fix(51.5000, -0.1000, 10, 8);
		d.waitUntil(() -> d.text(R.id.address_line_0).equals("First Street"));
		d.geocoder("Second Street");
		d.fix(51.5005, -0.1000, 10, 8); // about 56 m on
		// Gives any lookup for the 56 m step time to arrive; the address must still read First
		// Street.
		Thread.sleep(200);
		d.idle();
		assertEquals("First Street", d.text(R.id.address_line_0));
		d.fix(51.5012, -0.1000, 10, 8); // about 133 m from the first
		d.waitUntil(() -> d.text(R.id.address_line_0).equals("Second Street"));
		d.geocoder("Third Street");
		d.fix(51.5030, -0.1000, 20, 8); // 200 m on, but above 15.6 m/s the step is 1000 m
		Thread.sleep(200);
		d.idle();
		assertEquals("Second Street", d.text(R.id.address_line_0));

		// With no lines the geocoder fails, and the page shows the network error text.
		d.geocoder();
		d.fix(51.5200, -0.1000, 20, 8);
		d.waitUntil(() -> d.text(R.id.address_line_0).equals("Network problem"));
		assertEquals("Unable to get address", d.text(R.id.address_line_1));
	}

	@Test
	public void inaccurateFixHidesCoordinatesAndShowsTheWarning() {
		Dashboard d = new Dashboard().gpsEnabled(true).start();
		d.fix(51.5, -0.1, 10, 8);
		assertTrue(d.shown(R.id.coords_layout));
		assertFalse(d.shown(R.id.low_accy_warning));
		d.fix(51.5, -0.1, 10, 350); // the default minimum accuracy is 200 m
		assertEquals("---", d.text(R.id.speed_value));
		assertEquals("350 m", d.text(R.id.accuracy_value));
		assertFalse(d.shown(R.id.coords_layout));
		assertTrue(d.shown(R.id.low_accy_warning));
		d.fix(51.5, -0.1, 1.2f, 15);
		// Once an accurate fix returns, the speed is shown again, and 1.2 m/s is expected to read
		// 0.
		assertEquals("0", d.text(R.id.speed_value));
	}

	@Test
	public void speedJumpWithinTwoSecondsIsDropped() {
		Dashboard d = new Dashboard().gpsEnabled(true).start();
		d.fix(51.5, -0.1, 5, 8);
		d.fix(51.5001, -0.1, 12, 8); // +7 m/s in one second
		// The 12 m/s fix is dropped, so the page still shows 5 m/s, which is 11 mph.
		assertEquals("11", d.text(R.id.speed_value));
		d.fix(51.5002, -0.1, 11, 8); // +6 m/s over the kept fix
		// This fix is kept: 11 m/s shows as 24 mph.
		assertEquals("24", d.text(R.id.speed_value));
	}

	@Test
	public void gpsOffAsksOnceAndTheAddressOpensLocationSettings() {
		// The provider is off before start, so the page shows the disabled message and the address
		// tap opens location settings.
		Dashboard d = new Dashboard().gpsEnabled(false);
		d.start();
		assertEquals("GPS is disabled", d.text(R.id.address_line_0));
		assertEquals("Tap to open services", d.text(R.id.address_line_1));
		d.activity.findViewById(R.id.address_view).performClick();
		assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(d.activity).getNextStartedActivity().getAction());
	}

	@Test
	public void tapOnTheAddressWithoutAFixSaysTheLocationIsUnknown() {
		Dashboard d = new Dashboard().gpsEnabled(true).start();
		d.activity.findViewById(R.id.address_view).performClick();
		// With no fix yet, the tap only shows a toast.
		assertEquals("Location is unknown", ShadowToast.getTextOfLatestToast());
	}
}
