package com.zalralia.rantaudenpanjauah.djminangapps6;

/**
 * Passes a loaded item on to the activity, and keeps error messages only for codes -3 and -1.
 */
final class Audioplayer_1593234663_bcd342d9a5$16 implements Callbacks.ItemLoadListener {
	final Audioplayer_1593234663_bcd342d9a5 activity;
	final AudioItem                         item;

	Audioplayer_1593234663_bcd342d9a5$16( Audioplayer_1593234663_bcd342d9a5 activity, AudioItem item ) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onItemLoaded( DataResult result ) {
		Audioplayer_1593234663_bcd342d9a5.access$3300(this.activity, this.item, result);
	}

	@Override
	public final void onError( String message, int code ) {
		// Any other code is dropped, and errorMessage keeps its previous value.
		if( code != -3 && code != -1 ) {
			return;
		}

		this.activity.errorMessage = message;
	}
}
