package com.zalralia.rantaudenpanjauah.djminangapps6;

final class Audioplayer_1593235258_a92a96f260$16 implements DataRequest.Listener {
	final Audioplayer_1593234926_012a5ff1b4 player;
	final AudioItem item;

	Audioplayer_1593235258_a92a96f260$16(Audioplayer_1593234926_012a5ff1b4 player, AudioItem item) {
		this.player = player;
		this.item = item;
	}

	@Override
	public final void onResult(DataResult result) {
		player.showTrackInfo(item, result);
	}

	@Override
	public final void onError(String message, int error) {
		// Only codes -3 and -1 record the message in lastBadHtml. Other codes leave it
		// unchanged.
		if (error == -3 || error == -1) {
			player.lastBadHtml = message;
		}
	}
}
