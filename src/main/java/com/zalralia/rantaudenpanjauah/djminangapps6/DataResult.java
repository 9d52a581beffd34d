package com.zalralia.rantaudenpanjauah.djminangapps6;

/**
 * Status of a live stream as its server reports it on the status page. empty() stands for a
 * stream whose status is unknown; callers compare against it by reference.
 */
public class DataResult
{
	private static final DataResult EMPTY = new DataResult();

	public int online;
	public int currentListeners;
	public int httpListeners;
	public int peakListeners;
	public int maxListeners;
	public int bitrate;
	private String contentTitle = "";

	public static DataResult empty()
	{
		return EMPTY;
	}

	/**
	 * Parses the status line: current listeners, stream status, peak listeners, max listeners,
	 * unique listeners, bitrate and song title, comma separated. Commas after the sixth belong to
	 * the title. Example: "5,1,10,100,4,128,Song" is online with 5 (4 unique) listeners.
	 * Throws a RuntimeException when the line has fewer fields or a count is not a number.
	 */
	static DataResult parse(String status)
	{
		String[] values = status.split(",", 7);
		DataResult result = new DataResult();
		result.currentListeners = Integer.parseInt(values[0].trim());
		result.online = Integer.parseInt(values[1].trim());
		result.peakListeners = Integer.parseInt(values[2].trim());
		result.maxListeners = Integer.parseInt(values[3].trim());
		result.httpListeners = Integer.parseInt(values[4].trim());
		result.bitrate = Integer.parseInt(values[5].trim());
		result.contentTitle = values[6].trim();
		return result;
	}

	public String getContentTitle()
	{
		return contentTitle;
	}
}
