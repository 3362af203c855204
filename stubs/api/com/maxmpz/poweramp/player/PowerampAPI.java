/*
 * Stand-in for the Poweramp player's API constant that the dashboard imports: the root of the
 * player's content provider. The player itself is not part of this project.
 */
package com.maxmpz.poweramp.player;

import android.net.Uri;

public final class PowerampAPI {
	public static final Uri ROOT_URI = Uri.parse("content://com.maxmpz.audioplayer.data");

	private PowerampAPI() {
	}
}
