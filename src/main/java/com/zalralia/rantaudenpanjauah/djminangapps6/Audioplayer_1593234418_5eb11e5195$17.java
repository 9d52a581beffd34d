package com.zalralia.rantaudenpanjauah.djminangapps6;

final class Audioplayer_1593234418_5eb11e5195$17 implements Runnable {

	private final AudioItem item;
	/*enclosing*/ private final Audioplayer_1593234418_5eb11e5195 this$0;
	Audioplayer_1593234418_5eb11e5195$17(Audioplayer_1593234418_5eb11e5195 this$0,
																																	 AudioItem argItem) {
		this.this$0 = this$0;
		this.item = argItem;
	}

	/**
	 * Fills in track details from the item alone, leaving artist, album, genre and comment empty.
	 * Unlike the track info callback, access$4800 runs here before the fields are set.
	 */
	@Override
	public final void run() {
		(this$0).removeDialog(3);
		Audioplayer_1593234418_5eb11e5195.access$4600(this$0);
		Audioplayer_1593234418_5eb11e5195.access$4800(this$0);
		(this$0).trackTitle = this.item.title;
		(this$0).trackArtist = "";
		(this$0).trackAlbum = "";
		(this$0).trackGenre = "";
		(this$0).trackComment = "";
		(this$0).trackDescription = this.item.description;
		Audioplayer_1593234418_5eb11e5195.access$4400(this$0);
		(this$0).trackInfoReady = true;
		(this$0).showDialog(2);
	}
}
