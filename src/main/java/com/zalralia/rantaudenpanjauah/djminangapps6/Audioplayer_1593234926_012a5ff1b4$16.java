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
		// Dialog 3 is removed before the info fields are filled and dialog 2 is shown.
		outer.removeDialog(3);
		Audioplayer_1593234926_012a5ff1b4.access$4600(outer);
		outer.infoTitle = item.title;
		if (info != null)
		{
			outer.infoArtist = info.artist;
			outer.infoAlbum = info.album;
			outer.infoGenre = info.genre;
		}
		else
		{
			outer.infoArtist = "";
			outer.infoAlbum = "";
			outer.infoGenre = "";
		}
		outer.infoComment = "";
		outer.infoUrl = item.url;
		Audioplayer_1593234926_012a5ff1b4.access$4400(outer);
		outer.infoLoaded = true;
		Audioplayer_1593234926_012a5ff1b4.access$4800(outer);
		outer.showDialog(2);
	}
}
