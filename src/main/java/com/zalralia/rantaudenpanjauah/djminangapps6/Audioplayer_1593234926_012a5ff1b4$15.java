/*
 * Forwards a DataRequest result for one AudioItem to the outer showTrackInfo. Error codes -1 and
 * -3 store the message in the outer lastBadHtml field; other codes are ignored.
 */
package com.zalralia.rantaudenpanjauah.djminangapps6;

final class Audioplayer_1593234926_012a5ff1b4$15 implements DataRequest.Listener
{
	final Audioplayer_1593234926_012a5ff1b4 outer;

	Audioplayer_1593234926_012a5ff1b4$15(Audioplayer_1593234926_012a5ff1b4 outer, AudioItem item)
	{
		this.outer = outer;
		this.item = item;
	}

	final AudioItem item;

	@Override
	public final void onResult(DataResult result)
	{
		this.outer.showTrackInfo(item, result);
	}

	@Override
	public final void onError(String message, int error)
	{
		switch (error)
		{
			case -1:
			case -3:
				outer.lastBadHtml = message;
				break;
			default:
				break;
		}
	}
}
