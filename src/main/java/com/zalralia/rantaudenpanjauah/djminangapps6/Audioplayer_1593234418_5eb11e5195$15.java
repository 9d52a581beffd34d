/*
 * Forwards a data result for the stored item to the activity's showTrackInfo; on error codes -1 or
 * -3 it keeps the message in the activity's lastBadHtml, and it ignores other codes.
 */
package com.zalralia.rantaudenpanjauah.djminangapps6;

/**
 * Forwards a loaded item and its result to the activity.
 */
final class Audioplayer_1593234418_5eb11e5195$15 implements DataRequest.Listener {

	private final AudioItem item;
	private final Audioplayer_1593234926_012a5ff1b4 activity;
	Audioplayer_1593234418_5eb11e5195$15(Audioplayer_1593234926_012a5ff1b4 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onResult(DataResult value) {
		activity.showTrackInfo(this.item, value);
	}

	@Override
	public final void onError(String msg, int err) {
		if (err == -3 || err == -1)
			activity.lastBadHtml = msg;
	}
}
