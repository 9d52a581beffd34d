/*
 * Fills the outer activity's track-info fields when a TrackInfo arrives, then swaps dialog 3 for
 * dialog 2. The title and description always come from the AudioItem.
 */
package com.zalralia.rantaudenpanjauah.djminangapps6;

final class Audioplayer_1593234926_012a5ff1b4$16 implements TrackInfoListener
{
	final Audioplayer_1593234926_012a5ff1b4 outer;

	Audioplayer_1593234926_012a5ff1b4$16(Audioplayer_1593234926_012a5ff1b4 outer, AudioItem item)
	{
		this.outer = outer;
		this.item = item;
	}

	final AudioItem item;

	@Override
	public final void onTrackInfo(TrackInfo info)
	{
		outer.removeDialog(3);
		outer.resetState();
		outer.trackInfoTitle = item.title;
		// A null info still opens the dialog, with artist, album and genre set to empty strings;
		// the comment is empty in both cases.
		if (info != null)
		{
			outer.trackInfoArtist = info.artist;
			outer.trackInfoAlbum = info.album;
			outer.trackInfoGenre = info.genre;
		}
		else
		{
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoGenre = "";
		}
		outer.trackInfoComment = "";
		outer.trackInfoDescription = item.description;
		outer.updateTitle();
		outer.showingTrackInfo = true;
		outer.scrollY = 0;
		outer.showDialog(2);
	}
}
