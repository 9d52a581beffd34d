package com.zalralia.rantaudenpanjauah.djminangapps6;

final class Audioplayer_1593235258_a92a96f260$16 implements Callbacks.ItemLoadListener {
	final Audioplayer_1593235258_a92a96f260 player;
	final AudioItem item;

	Audioplayer_1593235258_a92a96f260$16(Audioplayer_1593235258_a92a96f260 player, AudioItem item) {
		this.player = player;
		this.item = item;
	}

	@Override
	public final void onLoaded(DataResult result) {
		Audioplayer_1593235258_a92a96f260.applyItemData(player, item, result);
	}

	@Override
	public final void onStatus(String key, int result) {
		// Only results -3 and -1 record the key in failedItemKey. Other results leave it
		// unchanged.
		if (result == -3 || result == -1) {
			player.failedItemKey = key;
		}
	}
}
