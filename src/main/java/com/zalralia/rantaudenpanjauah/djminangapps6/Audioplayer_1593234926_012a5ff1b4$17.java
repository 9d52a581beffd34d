/*
 * Runnable that opens dialog 2 from the AudioItem alone, after removing dialog 3 and resetting the
 * outer state.
 */
package com.zalralia.rantaudenpanjauah.djminangapps6;

final class Audioplayer_1593234926_012a5ff1b4$17 implements Runnable
{
	final Audioplayer_1593234926_012a5ff1b4 outer;

	Audioplayer_1593234926_012a5ff1b4$17(Audioplayer_1593234926_012a5ff1b4 outer, AudioItem item)
	{
		this.outer = outer;
		this.item = item;
	}

	final AudioItem item;

	@Override
	public final void run()
	{
		// Fallback that fills only the item's title and description. The other info fields are blanked.
		outer.removeDialog(3);
		outer.resetState();
		outer.scrollY = 0;
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoGenre = "";
		outer.trackInfoComment = "";
		outer.trackInfoDescription = item.description;
		// updateTitle runs after all fields are set and before showingTrackInfo is raised, in the
		// same order as the TrackInfoListener path.
		outer.updateTitle();
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}
}
