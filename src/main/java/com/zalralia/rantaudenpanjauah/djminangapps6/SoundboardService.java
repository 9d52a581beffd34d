package com.zalralia.rantaudenpanjauah.djminangapps6;

/**
 * The soundboard's player: an AudioService whose commands are the soundboard's own actions.
 */
public class SoundboardService extends AudioService
{
	@Override
	protected String getActionPrefix()
	{
		return "com.zalralia.rantaudenpanjauah.djminangapps6.soundboard.action.";
	}
}
