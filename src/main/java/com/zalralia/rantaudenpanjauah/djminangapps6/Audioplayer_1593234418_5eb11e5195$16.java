package com.zalralia.rantaudenpanjauah.djminangapps6;

final class Audioplayer_1593234418_5eb11e5195$16 implements TrackInfoListener {

	private final AudioItem item;
	private final Audioplayer_1593234926_012a5ff1b4 activity;
	Audioplayer_1593234418_5eb11e5195$16(Audioplayer_1593234926_012a5ff1b4 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	/**
	 * Dialog 3 is removed first. A null result leaves artist, album and genre as empty strings,
	 * never null. showingTrackInfo is set only after every field is filled, and then dialog 2 is
	 * shown.
	 */
	@Override
	public final void onTrackInfo(TrackInfo value) {
		activity.removeDialog(3);
		activity.resetState();
		activity.trackInfoTitle = this.item.title;

		if (value != null) {
			activity.trackInfoArtist = value.artist;
			activity.trackInfoAlbum = value.album;
			activity.trackInfoGenre = value.genre;
		} else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoGenre = "";
		}

		activity.trackInfoComment = "";
		activity.trackInfoDescription = this.item.description;
		activity.updateTitle();
		activity.showingTrackInfo = true;
		activity.scrollY = 0;
		activity.showDialog(2);
	}
}
