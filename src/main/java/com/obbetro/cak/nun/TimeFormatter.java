/*
 * Turns millisecond positions into minutes and seconds, with no hour field.
 */
package com.obbetro.cak.nun;

import java.util.Locale;

/**
 * Player times as the music controls show them.
 */
public class TimeFormatter {

	/**
	 * Milliseconds as "m:ss": whole minutes, then the seconds in two digits (65000 gives "1:05").
	 * Parts of a second are dropped.
	 */
	public static String format(int millis) {
		int seconds = millis / 1000;
		// Minutes never wrap into hours: 3725000 gives "62:05". Locale.US keeps the digits ASCII.
		return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
	}
}
