/*
 * Shows dialog 2 with only the item's title and description after removing dialog 3, leaving
 * artist, album, genre and comment blank and the scroll at the top.
 */
package com.zalralia.rantaudenpanjauah.djminangapps6;

final class Audioplayer_1593235258_a92a96f260$18 implements Runnable {
	final Audioplayer_1593234926_012a5ff1b4 player;
	final AudioItem item;

	Audioplayer_1593235258_a92a96f260$18(Audioplayer_1593234926_012a5ff1b4 player, AudioItem item) {
		this.player = player;
		this.item = item;
	}

	@Override
	public final void run() {
		player.removeDialog(3);
		player.resetState();
		player.scrollY = 0;
		player.trackInfoTitle = item.title;
		player.trackInfoArtist = "";
		player.trackInfoAlbum = "";
		player.trackInfoGenre = "";
		player.trackInfoComment = "";
		player.trackInfoDescription = item.description;
		player.updateTitle();
		player.showingTrackInfo = true;
		player.showDialog(2);
	}
}
