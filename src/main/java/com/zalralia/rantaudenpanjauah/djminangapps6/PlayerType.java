package com.zalralia.rantaudenpanjauah.djminangapps6;

/**
 * How a track is played: streamed from its place.
 */
public enum PlayerType
{
	STREAM
}
