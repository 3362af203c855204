/*
 * Drives one GPS fix with a known address through the dashboard into the share screen, then checks
 * the text that screen shows and the text it puts into an email chooser. Clicking the coordinates
 * opens ShareActivity with the intent the dashboard started. Each email click starts a chooser
 * that wraps an ACTION_SEND carrying the text, so unticking the web link box before the second
 * click must drop the map link but keep the coordinates.
 */
package com.dornefen.indrive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.CheckBox;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ShareTest {
	@Test
	public void theSharedTextHoldsWhatTheUserTicked() throws Exception {
		Dashboard d = new Dashboard().gpsEnabled(true).start();
		d.geocoder("10 Downing Street", "London SW1A 2AA");
		d.fix(51.5034, -0.1276, 0, 5);
		// The address is part of the shared text checked below, so the test waits until it has
		// reached the first address line before opening the share screen.
		d.waitUntil(() -> d.text(R.id.address_line_0).equals("10 Downing Street"));
		d.satellites(6, 5);
		d.activity.findViewById(R.id.coords_accuracy).performClick();
		Intent open = shadowOf(d.activity).getNextStartedActivity();
		ShareActivity share = Robolectric.buildActivity(ShareActivity.class, open).setup().get();
		String shown = ((android.widget.TextView) share.findViewById(R.id.share_loc_status)).getText().toString();
		// Coordinates appear with six decimals, so 51.5034 becomes 51.503400 and -0.1276 becomes
		// -0.127600.
		assertTrue(shown, shown.contains("51.503400") && shown.contains("-0.127600") && shown.contains("10 Downing Street"));

		share.findViewById(R.id.share_by_email_button).performClick();
		Intent chooser = shadowOf(share).getNextStartedActivity();
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("My location", send.getStringExtra(Intent.EXTRA_SUBJECT));
		String text = send.getStringExtra(Intent.EXTRA_TEXT);
		assertTrue(text, text.contains("51.503400") && text.contains("10 Downing Street")
				&& text.contains("http://maps.google.com/maps?q=51.503400,-0.127600"));

		((CheckBox) share.findViewById(R.id.web_link_checkbox)).setChecked(false);
		share.findViewById(R.id.share_by_email_button).performClick();
		text = ((Intent) shadowOf(share).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
		assertTrue(text.contains("51.503400"));
		assertFalse(text.contains("maps?q="));
	}
}
