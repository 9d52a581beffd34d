package com.zalralia.rantaudenpanjauah.djminangapps6;

final class Audioplayer_1593234418_5eb11e5195$16 implements TrackInfoListener {

	private final AudioItem item;
	/*enclosing*/ private final Audioplayer_1593234926_012a5ff1b4 this$0;
	Audioplayer_1593234418_5eb11e5195$16(Audioplayer_1593234926_012a5ff1b4 this$0,
																																	 AudioItem argItem) {
		this.this$0 = this$0;
		this.item = argItem;
	}

	/**
	 * Dialog 3 is removed first. A null result leaves artist, album and genre as empty strings,
	 * never null. showingTrackInfo is set only after every field is filled, and then dialog 2 is
	 * shown.
	 */
	@Override
	public final void onTrackInfo(TrackInfo value) {
		(this$0).removeDialog(3);
		(this$0).resetState();
		(this$0).trackInfoTitle = this.item.title;

		if (value != null) {
			(this$0).trackInfoArtist = value.artist;
			(this$0).trackInfoAlbum = value.album;
			(this$0).trackInfoGenre = value.genre;
		} else {
			(this$0).trackInfoArtist = "";
			(this$0).trackInfoAlbum = "";
			(this$0).trackInfoGenre = "";
		}

		(this$0).trackInfoComment = "";
		(this$0).trackInfoDescription = this.item.description;
		(this$0).updateTitle();
		(this$0).showingTrackInfo = true;
		(this$0).scrollY = 0;
		(this$0).showDialog(2);
	}
}
