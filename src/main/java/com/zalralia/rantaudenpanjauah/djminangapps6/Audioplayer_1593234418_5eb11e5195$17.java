package com.zalralia.rantaudenpanjauah.djminangapps6;

final class Audioplayer_1593234418_5eb11e5195$17 implements Runnable {

	private final AudioItem item;
	private final Audioplayer_1593234926_012a5ff1b4 activity;
	Audioplayer_1593234418_5eb11e5195$17(Audioplayer_1593234926_012a5ff1b4 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	/**
	 * Fills in track details from the item alone, leaving artist, album, genre and comment empty.
	 * Unlike the track info callback, the scroll reset runs here before the fields are set.
	 */
	@Override
	public final void run() {
		activity.removeDialog(3);
		activity.resetState();
		activity.scrollY = 0;
		activity.trackInfoTitle = this.item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoGenre = "";
		activity.trackInfoComment = "";
		activity.trackInfoDescription = this.item.description;
		activity.updateTitle();
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}
