package com.zalralia.rantaudenpanjauah.djminangapps6;

import java.util.Locale;

public final class TimeFormatter
{
	private TimeFormatter()
	{
	}

	/**
	 * Milliseconds as minutes and seconds, "m:ss": 65,000 gives "1:05", 3,600,000 gives "60:00".
	 */
	public static String format(long millis)
	{
		long seconds = millis / 1000;
		return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
	}
}
