package com.zalralia.rantaudenpanjauah.djminangapps6;

/**
 * What a playlist manager is doing or last did. The managers keep the name in their shared
 * preferences, so the constant names must not change.
 */
public enum PlaylistStatus
{
	UNKNOWN,
	LOADING,
	FRESH,
	STALE,
	NOT_FOUND,
	ERROR_LOADING,
	CANCELLED_LOADING,
	EXPANDING,
	EXPANDED,
	ERROR_EXPANDING,
	CANCELLED_EXPANDING,
	SAVING,
	SAVED,
	ERROR_SAVING
}
