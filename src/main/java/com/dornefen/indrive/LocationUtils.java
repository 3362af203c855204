package com.dornefen.indrive;

import java.util.Locale;

/**
 * Formats coordinates for display, sharing and links.
 */
public class LocationUtils {
	/**
	 * A coordinate as plain decimal degrees with six decimals and a '.' separator, as the track
	 * log writes them: 51.5073509 gives "51.507351".
	 */
	public static String getPlainDD(double degrees) {
		return String.format(Locale.US, "%.6f", degrees);
	}
}
