/*
 * Removes dialog 3 and shows a long toast saying that track info could not be fetched.
 */
package com.zalralia.rantaudenpanjauah.djminangapps6;

import android.widget.Toast;

final class Audioplayer_1593235258_a92a96f260$19 implements Runnable {
	final Audioplayer_1593234926_012a5ff1b4 player;

	Audioplayer_1593235258_a92a96f260$19(Audioplayer_1593234926_012a5ff1b4 player) {
		this.player = player;
	}

	@Override
	public final void run() {
		player.removeDialog(3);
		// Dialog 3 is removed before the message appears.
		Toast.makeText(player, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
