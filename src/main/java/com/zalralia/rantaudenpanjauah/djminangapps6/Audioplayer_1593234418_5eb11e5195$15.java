package com.zalralia.rantaudenpanjauah.djminangapps6;

/**
 * Forwards a loaded item and its result to the enclosing activity.
 */
final class Audioplayer_1593234418_5eb11e5195$15 implements DataRequest.Listener {

	private final AudioItem item;
	/*enclosing*/ private final Audioplayer_1593234926_012a5ff1b4 this$0;
	Audioplayer_1593234418_5eb11e5195$15(Audioplayer_1593234926_012a5ff1b4 this$0,
																																	 AudioItem argItem) {
		this.this$0 = this$0;
		this.item = argItem;
	}

	@Override
	public final void onResult(DataResult value) {
		(this$0).showTrackInfo(this.item, value);
	}

	@Override
	public final void onError(String msg, int err) {
		// Only error codes -3 and -1 record the message. Any other code is ignored.
		if (err == -3 || err == -1)
			this$0.lastBadHtml = msg;
	}
}
