package com.zalralia.rantaudenpanjauah.djminangapps6;

/**
 * Receives the info found for a track, or null when none was found.
 */
public interface TrackInfoListener
{
	void onTrackInfo(TrackInfo info);
}
