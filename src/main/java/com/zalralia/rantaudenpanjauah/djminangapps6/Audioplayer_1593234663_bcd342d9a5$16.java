/*
 * Listens for one DataRequest on behalf of an AudioItem: a result goes to the activity's
 * showTrackInfo together with that item, and an error with code -3 or -1 stores its message in the
 * activity's lastBadHtml.
 */
package com.zalralia.rantaudenpanjauah.djminangapps6;

final class Audioplayer_1593234663_bcd342d9a5$16 implements DataRequest.Listener {
	final Audioplayer_1593234926_012a5ff1b4 activity;
	final AudioItem                         item;

	Audioplayer_1593234663_bcd342d9a5$16( Audioplayer_1593234926_012a5ff1b4 activity, AudioItem item ) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onResult( DataResult result ) {
		this.activity.showTrackInfo(this.item, result);
	}

	@Override
	public final void onError( String message, int code ) {
		// Any other code is dropped, and lastBadHtml keeps its previous value.
		if( code != -3 && code != -1 ) {
			return;
		}

		this.activity.lastBadHtml = message;
	}
}
