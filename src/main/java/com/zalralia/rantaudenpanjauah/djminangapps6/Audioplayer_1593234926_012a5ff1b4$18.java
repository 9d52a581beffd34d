/*
 * Runnable that removes dialog 3 and shows a long toast saying track info could not be fetched,
 * with the outer activity as the toast's Context.
 */
package com.zalralia.rantaudenpanjauah.djminangapps6;

import android.widget.Toast;

final class Audioplayer_1593234926_012a5ff1b4$18 implements Runnable
{
	final Audioplayer_1593234926_012a5ff1b4 outer;

	Audioplayer_1593234926_012a5ff1b4$18(Audioplayer_1593234926_012a5ff1b4 outer)
	{
		this.outer = outer;
	}

	@Override
	public final void run()
	{
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
