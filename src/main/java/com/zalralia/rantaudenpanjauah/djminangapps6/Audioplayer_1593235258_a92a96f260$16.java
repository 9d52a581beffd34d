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
	public final void onError(String key, int result) {
		// Only results -3 and -1 record the key in lastBadHtml. Other results leave it
		// unchanged.
		if (result == -3 || result == -1) {
			player.lastBadHtml = key;
		}
	}
}
