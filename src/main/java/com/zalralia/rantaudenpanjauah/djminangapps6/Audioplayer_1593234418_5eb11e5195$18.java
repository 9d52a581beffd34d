package com.zalralia.rantaudenpanjauah.djminangapps6;

import android.widget.Toast;

final class Audioplayer_1593234418_5eb11e5195$18 implements Runnable {

	private final Audioplayer_1593234926_012a5ff1b4 activity;
	Audioplayer_1593234418_5eb11e5195$18(Audioplayer_1593234926_012a5ff1b4 activity) {
		this.activity = activity;
	}

	/**
	 * Removes dialog 3 and shows a long toast. The track fields and showingTrackInfo are left
	 * unchanged.
	 */
	@Override
	public final void run() {
		activity.removeDialog(3);
		Toast.makeText(activity,
				R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
