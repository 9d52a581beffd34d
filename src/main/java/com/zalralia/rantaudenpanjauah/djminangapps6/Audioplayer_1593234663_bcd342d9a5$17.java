/*
 * Fills the activity's track-info fields for one AudioItem, then closes dialog 3 and opens dialog
 * 2. Title and description always come from the item. Artist, album and genre come from the
 * TrackInfo, or are set to empty strings when it is null.
 */
package com.zalralia.rantaudenpanjauah.djminangapps6;

final class Audioplayer_1593234663_bcd342d9a5$17 implements TrackInfoListener {
	final Audioplayer_1593234926_012a5ff1b4 activity;
	final AudioItem                         item;

	Audioplayer_1593234663_bcd342d9a5$17( Audioplayer_1593234926_012a5ff1b4 activity, AudioItem item ) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onTrackInfo( TrackInfo trackInfo ) {
		this.activity.removeDialog(3);

		this.activity.resetState();

		this.activity.trackInfoTitle = this.item.title;

		if( trackInfo != null ) {
			this.activity.trackInfoArtist = trackInfo.artist;
			this.activity.trackInfoAlbum = trackInfo.album;

			this.activity.trackInfoGenre = trackInfo.genre;
		}
		else {
			this.activity.trackInfoArtist = "";
			this.activity.trackInfoAlbum = "";
			this.activity.trackInfoGenre = "";
		}

		// The comment field is cleared in both cases.
		this.activity.trackInfoComment = "";

		this.activity.trackInfoDescription = this.item.description;

		// updateTitle runs only after every field is set, and scrollY is zeroed before dialog 2 is
		// shown.
		this.activity.updateTitle();

		this.activity.showingTrackInfo = true;

		this.activity.scrollY = 0;
		this.activity.showDialog(2);
	}
}
