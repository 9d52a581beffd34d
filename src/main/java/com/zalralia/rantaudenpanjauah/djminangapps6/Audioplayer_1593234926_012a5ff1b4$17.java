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
		// Fallback that fills only the item's title and URL. The other info fields are blanked.
		outer.removeDialog(3);
		Audioplayer_1593234926_012a5ff1b4.access$4600(outer);
		Audioplayer_1593234926_012a5ff1b4.access$4800(outer);
		outer.infoTitle = item.title;
		outer.infoArtist = "";
		outer.infoAlbum = "";
		outer.infoGenre = "";
		outer.infoComment = "";
		outer.infoUrl = item.url;
		Audioplayer_1593234926_012a5ff1b4.access$4400(outer);
		// Set before showDialog(2) so the dialog sees loaded info.
		outer.infoLoaded = true;
		outer.showDialog(2);
	}
}
