/*
 * Closes the activity's dialog 3 and shows the unable_to_get_track_info string as a long toast,
 * without touching any track-info field.
 */
package com.zalralia.rantaudenpanjauah.djminangapps6;

import android.widget.Toast;

final class Audioplayer_1593234663_bcd342d9a5$19 implements Runnable {
	final Audioplayer_1593234926_012a5ff1b4 activity;

	Audioplayer_1593234663_bcd342d9a5$19( Audioplayer_1593234926_012a5ff1b4 activity ) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		this.activity.removeDialog(3);

		Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
