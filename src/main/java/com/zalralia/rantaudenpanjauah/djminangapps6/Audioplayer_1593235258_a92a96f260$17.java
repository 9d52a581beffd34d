/*
 * Fills the player's track-info fields from the item and the received info, then shows dialog 2
 * scrolled to the top after removing dialog 3. With null info the artist, album and genre are
 * blank; the comment is always blank.
 */
package com.zalralia.rantaudenpanjauah.djminangapps6;

final class Audioplayer_1593235258_a92a96f260$17 implements TrackInfoListener {
	final Audioplayer_1593234926_012a5ff1b4 player;
	final AudioItem item;

	Audioplayer_1593235258_a92a96f260$17(Audioplayer_1593234926_012a5ff1b4 player, AudioItem item) {
		this.player = player;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		player.removeDialog(3);
		player.resetState();
		player.trackInfoTitle = item.title;
		if (info != null) {
			player.trackInfoArtist = info.artist;
			player.trackInfoAlbum = info.album;
			player.trackInfoGenre = info.genre;
		} else {
			player.trackInfoArtist = "";
			player.trackInfoAlbum = "";
			player.trackInfoGenre = "";
		}
		player.trackInfoComment = "";
		player.trackInfoDescription = item.description;
		player.updateTitle();
		player.showingTrackInfo = true;
		player.scrollY = 0;
		player.showDialog(2);
	}
}
