package com.zalralia.rantaudenpanjauah.djminangapps6;

/**
 * Holds the tick that makes the elapsed time blink.
 */
public class BlinkTimer
{
	private final Runnable tick;

	public BlinkTimer(Runnable tick)
	{
		this.tick = tick;
	}
}
