package com.zalralia.rantaudenpanjauah.djminangapps6;

/**
 * How a track is played: streamed from its place, or from a downloaded copy.
 */
public enum PlayerType
{
	STREAM,
	DOWNLOAD
}
