package com.zalralia.rantaudenpanjauah.djminangapps6;

final class Audioplayer_1593235258_a92a96f260$18 implements Runnable {
	final Audioplayer_1593235258_a92a96f260 player;
	final AudioItem item;

	Audioplayer_1593235258_a92a96f260$18(Audioplayer_1593235258_a92a96f260 player, AudioItem item) {
		this.player = player;
		this.item = item;
	}

	@Override
	public final void run() {
		// Used when no track info is available. Every field except title and description is
		// blanked before dialog 2 is shown.
		player.removeDialog(3);
		Audioplayer_1593235258_a92a96f260.resetState(player);
		Audioplayer_1593235258_a92a96f260.refreshView(player);
		player.trackTitle = item.title;
		player.trackArtist = "";
		player.trackAlbum = "";
		player.trackGenre = "";
		player.trackComment = "";
		player.trackDescription = item.description;
		Audioplayer_1593235258_a92a96f260.updateTitle(player);
		player.trackInfoReady = true;
		player.showDialog(2);
	}
}
