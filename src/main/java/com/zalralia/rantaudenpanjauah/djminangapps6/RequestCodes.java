package com.zalralia.rantaudenpanjauah.djminangapps6;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Request codes for PendingIntents, so that two of them never match only because their intents
 * differ in extras alone.
 */
public final class RequestCodes
{
	private static final AtomicInteger last = new AtomicInteger();

	private RequestCodes()
	{
	}

	/**
	 * A new code each call: 1, 2, 3...
	 */
	public static int next()
	{
		return last.incrementAndGet();
	}
}
