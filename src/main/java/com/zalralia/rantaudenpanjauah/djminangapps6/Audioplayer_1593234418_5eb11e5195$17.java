package com.zalralia.rantaudenpanjauah.djminangapps6;

final class Audioplayer_1593234418_5eb11e5195$17 implements Runnable {

	private final AudioItem item;
	/*enclosing*/ private final Audioplayer_1593234926_012a5ff1b4 this$0;
	Audioplayer_1593234418_5eb11e5195$17(Audioplayer_1593234926_012a5ff1b4 this$0,
																																	 AudioItem argItem) {
		this.this$0 = this$0;
		this.item = argItem;
	}

	/**
	 * Fills in track details from the item alone, leaving artist, album, genre and comment empty.
	 * Unlike the track info callback, the scroll reset runs here before the fields are set.
	 */
	@Override
	public final void run() {
		(this$0).removeDialog(3);
		(this$0).resetState();
		(this$0).scrollY = 0;
		(this$0).trackInfoTitle = this.item.title;
		(this$0).trackInfoArtist = "";
		(this$0).trackInfoAlbum = "";
		(this$0).trackInfoGenre = "";
		(this$0).trackInfoComment = "";
		(this$0).trackInfoDescription = this.item.description;
		(this$0).updateTitle();
		(this$0).showingTrackInfo = true;
		(this$0).showDialog(2);
	}
}
