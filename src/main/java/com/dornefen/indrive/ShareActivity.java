/*
 * Reads the fix and the address from the starting intent and shows them. The text to share is
 * built fresh on each tap from the current state of the two checkboxes. A blank address is treated
 * as absent, so it adds no empty line. Without a fix, the status shows an error and the share
 * button is disabled before any listener is attached. Otherwise the text goes out as a plain-text
 * ACTION_SEND through a chooser.
 */
package com.dornefen.indrive;

import android.app.Activity;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

/**
 * Shares the last fix (extra last_location) and the address shown on the GPS page (extra
 * address_string) by e-mail, with the coordinates and address and a web map link as the user
 * ticks them.
 */
public class ShareActivity extends Activity {
	/**
	 * Null when the caller sent no fix; coordinates and shareText are reached only after onCreate
	 * has checked that.
	 */
	private Location mLocation;
	private String mAddress;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTheme(R.style.StyledTheme);
		setContentView(R.layout.share_location);

		mLocation = getIntent().getParcelableExtra("last_location");
		mAddress = getIntent().getStringExtra("address_string");
		// A whitespace-only address becomes null, so neither the status nor the shared text
		// includes it.
		if (mAddress != null && mAddress.trim().length() == 0) mAddress = null;

		final TextView status = (TextView) findViewById(R.id.share_loc_status);
		final View shareButton = findViewById(R.id.share_by_email_button);
		if (mLocation == null) {
			status.setText(R.string.error_getting_coords);
			shareButton.setEnabled(false);
			// Returning here leaves the button without a click listener, so shareText never runs
			// while mLocation is null.
			return;
		}
		status.setText(coordinates() + (mAddress != null ? "\n" + mAddress : ""));

		shareButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				final Intent send = new Intent(Intent.ACTION_SEND);
				send.setType("text/plain");
				send.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.my_location));
				send.putExtra(Intent.EXTRA_TEXT, shareText());
				// The chooser lets the user pick the sending app; subject and body travel as
				// extras.
				startActivity(Intent.createChooser(send, getString(R.string.share_by_email)));
			}
		});
	}

	private String coordinates() {
		return getString(R.string.lat) + " " + LocationUtils.getPlainDD(mLocation.getLatitude()) + ", "
				+ getString(R.string.lon) + " " + LocationUtils.getPlainDD(mLocation.getLongitude());
	}

	/**
	 * The text that is shared: the coordinates and address, then the map link, as ticked.
	 */
	String shareText() {
		final StringBuilder text = new StringBuilder();
		// Checkbox states are read when the user taps, so the text matches what is ticked at send
		// time, not when the screen opened.
		if (((CheckBox) findViewById(R.id.coord_addr_checkbox)).isChecked()) {
			text.append(getString(R.string.my_current_coords)).append("\n").append(coordinates()).append("\n");
			if (mAddress != null) text.append(mAddress).append("\n");
		}
		if (((CheckBox) findViewById(R.id.web_link_checkbox)).isChecked()) {
			// The link carries latitude then longitude, six decimals each, for example
			// q=51.503400,-0.127600.
			text.append(getString(R.string.web_link)).append(": http://maps.google.com/maps?q=")
					.append(LocationUtils.getPlainDD(mLocation.getLatitude())).append(",")
					.append(LocationUtils.getPlainDD(mLocation.getLongitude())).append("\n");
		}
		// The closing line is always added after a blank line, even when neither box is ticked.
		return text.append("\n").append(getString(R.string.sent_via_indrive)).toString();
	}
}
