/*
 * Stand-in for the Poweramp API's WidgetUtilsLite: formats a track time into a CharArrayBuffer.
 */
package com.maxmpz.poweramp.widget;

import android.database.CharArrayBuffer;

public final class WidgetUtilsLite {
	private WidgetUtilsLite() {
	}

	/**
	 * Writes seconds as "m:ss", or "h:mm:ss" from an hour on; a negative time is "-:--" when
	 * unknownAsDashes is set, else "0:00".
	 */
	public static void formatTimeBuffer(CharArrayBuffer buffer, int seconds, boolean unknownAsDashes) {
		final String text;
		if (seconds < 0) {
			text = unknownAsDashes ? "-:--" : "0:00";
		} else if (seconds >= 3600) {
			text = String.format("%d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
		} else {
			text = String.format("%d:%02d", seconds / 60, seconds % 60);
		}
		if (buffer.data == null || buffer.data.length < text.length()) buffer.data = new char[Math.max(16, text.length())];
		text.getChars(0, text.length(), buffer.data, 0);
		buffer.sizeCopied = text.length();
	}
}
