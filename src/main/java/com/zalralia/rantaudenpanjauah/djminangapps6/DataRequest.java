package com.zalralia.rantaudenpanjauah.djminangapps6;

/**
 * Callbacks of a request for an item's data.
 */
public interface DataRequest
{
	interface Listener
	{
		void onResult(DataResult result);

		void onError(String message, int error);
	}
}
