package com.zalralia.rantaudenpanjauah.djminangapps6;

final class Audioplayer_1593235258_a92a96f260$17 implements TrackInfoCallback {
	final Audioplayer_1593235258_a92a96f260 player;
	final AudioItem item;

	Audioplayer_1593235258_a92a96f260$17(Audioplayer_1593235258_a92a96f260 player, AudioItem item) {
		this.player = player;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		player.removeDialog(3);
		Audioplayer_1593235258_a92a96f260.resetState(player);
		player.trackTitle = item.title;
		// Without info, artist, album and genre are set to empty strings, so nothing from the
		// earlier track is left over.
		if (info != null) {
			player.trackArtist = info.artist;
			player.trackAlbum = info.album;
			player.trackGenre = info.genre;
		} else {
			player.trackArtist = "";
			player.trackAlbum = "";
			player.trackGenre = "";
		}
		player.trackComment = "";
		player.trackDescription = item.description;
		Audioplayer_1593235258_a92a96f260.updateTitle(player);
		// Set after the title is updated and before the view refresh, so the refresh sees complete
		// track data.
		player.trackInfoReady = true;
		Audioplayer_1593235258_a92a96f260.refreshView(player);
		player.showDialog(2);
	}
}
