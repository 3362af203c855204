package com.dornefen.indrive;

import android.content.Context;
import android.location.Location;

import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Sunrise and sunset for one place, after the sunrise equation of the Nautical Almanac Office's
 * "Almanac for Computers" (1990). A zenith of 90.8333 degrees is the official sunrise and sunset.
 */
public class SunCalculator {
	private final double mLatitude;
	private final double mLongitude;
	private final TimeZone mTimeZone;

	public SunCalculator(Location location, String timeZoneId) {
		mLatitude = location.getLatitude();
		mLongitude = location.getLongitude();
		mTimeZone = TimeZone.getTimeZone(timeZoneId);
	}

	/**
	 * Local time of day of sunrise on the date, in hours (6.5 is 06:30); NaN when the sun does
	 * not rise that day.
	 */
	public double computeSunriseTime(double zenith, Calendar date) {
		return compute(zenith, date, true);
	}

	/**
	 * Local time of day of sunset on the date, in hours; NaN when the sun does not set that day.
	 */
	public double computeSunsetTime(double zenith, Calendar date) {
		return compute(zenith, date, false);
	}

	private double compute(double zenith, Calendar date, boolean rising) {
		int dayOfYear = date.get(Calendar.DAY_OF_YEAR);
		double lngHour = mLongitude / 15;
		double t = dayOfYear + ((rising ? 6 : 18) - lngHour) / 24;

		// Sun's mean anomaly and true longitude
		double m = 0.9856 * t - 3.289;
		double l = normalize(m + 1.916 * sin(m) + 0.020 * sin(2 * m) + 282.634, 360);

		// Right ascension, in the same quadrant as the longitude, in hours
		double ra = normalize(Math.toDegrees(Math.atan(0.91764 * tan(l))), 360);
		ra += Math.floor(l / 90) * 90 - Math.floor(ra / 90) * 90;
		ra /= 15;

		// Declination and local hour angle
		double sinDec = 0.39782 * sin(l);
		double cosDec = Math.cos(Math.asin(sinDec));
		double cosH = (cos(zenith) - sinDec * sin(mLatitude)) / (cosDec * cos(mLatitude));
		if (cosH > 1 || cosH < -1) return Double.NaN;
		double h = Math.toDegrees(Math.acos(cosH));
		if (rising) h = 360 - h;
		h /= 15;

		double localMeanTime = h + ra - 0.06571 * t - 6.622;
		double utc = localMeanTime - lngHour;
		date = (Calendar) date.clone();
		date.setTimeZone(mTimeZone);
		double offset = mTimeZone.getOffset(date.getTimeInMillis()) / 3600000.0;
		return normalize(utc + offset, 24);
	}

	/**
	 * Hours of the day as "h:mm a" or, with the device's 24-hour setting, "HH:mm"; null for NaN.
	 */
	public static String timeToString(double hours, Context context) {
		if (Double.isNaN(hours)) return null;
		int minutes = (int) Math.round(hours * 60) % (24 * 60);
		int hour = minutes / 60, minute = minutes % 60;
		if (android.text.format.DateFormat.is24HourFormat(context))
			return String.format(Locale.getDefault(), "%02d:%02d", hour, minute);
		Calendar c = Calendar.getInstance();
		c.set(Calendar.HOUR_OF_DAY, hour);
		c.set(Calendar.MINUTE, minute);
		return new java.text.SimpleDateFormat("h:mm a").format(c.getTime());
	}

	private static double normalize(double value, double range) {
		return ((value % range) + range) % range;
	}

	private static double sin(double degrees) {
		return Math.sin(Math.toRadians(degrees));
	}

	private static double cos(double degrees) {
		return Math.cos(Math.toRadians(degrees));
	}

	private static double tan(double degrees) {
		return Math.tan(Math.toRadians(degrees));
	}
}
