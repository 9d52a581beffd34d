package com.zalralia.rantaudenpanjauah.djminangapps6;

/**
 * Gives the same result as the track-info callback when no info is found: metadata is cleared,
 * title and description come from the item, and dialog 2 replaces dialog 3.
 */
final class Audioplayer_1593234663_bcd342d9a5$18 implements Runnable {
	final Audioplayer_1593234663_bcd342d9a5 activity;
	final AudioItem                         item;

	Audioplayer_1593234663_bcd342d9a5$18( Audioplayer_1593234663_bcd342d9a5 activity, AudioItem item ) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void run() {
		this.activity.removeDialog(3);

		Audioplayer_1593234663_bcd342d9a5.access$5300(this.activity);
		Audioplayer_1593234663_bcd342d9a5.access$5500(this.activity);

		this.activity.trackTitle = this.item.title;

		this.activity.trackArtist = "";
		this.activity.trackAlbum = "";
		this.activity.trackGenre = "";

		this.activity.trackComment = "";

		this.activity.trackDescription = this.item.description;

		Audioplayer_1593234663_bcd342d9a5.access$5100(this.activity);

		this.activity.showingTrackInfo = true;

		this.activity.showDialog(2);
	}
}
