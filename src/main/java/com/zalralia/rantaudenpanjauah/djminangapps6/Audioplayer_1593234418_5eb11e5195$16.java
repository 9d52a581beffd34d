package com.zalralia.rantaudenpanjauah.djminangapps6;

final class Audioplayer_1593234418_5eb11e5195$16 implements TrackInfoCallback {

	private final AudioItem item;
	/*enclosing*/ private final Audioplayer_1593234418_5eb11e5195 this$0;
	Audioplayer_1593234418_5eb11e5195$16(Audioplayer_1593234418_5eb11e5195 this$0,
																																	 AudioItem argItem) {
		this.this$0 = this$0;
		this.item = argItem;
	}

	/**
	 * Dialog 3 is removed first. A null result leaves artist, album and genre as empty strings,
	 * never null. trackInfoReady is set only after every field is filled, and then dialog 2 is
	 * shown.
	 */
	@Override
	public final void onTrackInfo(TrackInfo value) {
		(this$0).removeDialog(3);
		Audioplayer_1593234418_5eb11e5195.access$4600(this$0);
		(this$0).trackTitle = this.item.title;

		if (value != null) {
			(this$0).trackArtist = value.artist;
			(this$0).trackAlbum = value.album;
			(this$0).trackGenre = value.genre;
		} else {
			(this$0).trackArtist = "";
			(this$0).trackAlbum = "";
			(this$0).trackGenre = "";
		}

		(this$0).trackComment = "";
		(this$0).trackDescription = this.item.description;
		Audioplayer_1593234418_5eb11e5195.access$4400(this$0);
		(this$0).trackInfoReady = true;
		Audioplayer_1593234418_5eb11e5195.access$4800(this$0);
		(this$0).showDialog(2);
	}
}
