package com.zalralia.rantaudenpanjauah.djminangapps6;

/**
 * Fills the activity's track fields for item and shows dialog 2 in place of dialog 3.
 */
final class Audioplayer_1593234663_bcd342d9a5$17 implements TrackInfoCallback {
	final Audioplayer_1593234663_bcd342d9a5 activity;
	final AudioItem                         item;

	Audioplayer_1593234663_bcd342d9a5$17( Audioplayer_1593234663_bcd342d9a5 activity, AudioItem item ) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onTrackInfo( TrackInfo trackInfo ) {
		this.activity.removeDialog(3);

		Audioplayer_1593234663_bcd342d9a5.access$5300(this.activity);

		this.activity.trackTitle = this.item.title;

		// Without track info, artist, album and genre become empty strings instead of keeping the
		// previous track's values.
		if( trackInfo != null ) {
			this.activity.trackArtist = trackInfo.artist;
			this.activity.trackAlbum = trackInfo.album;

			this.activity.trackGenre = trackInfo.genre;
		}
		else {
			this.activity.trackArtist = "";
			this.activity.trackAlbum = "";
			this.activity.trackGenre = "";
		}

		// The comment is always cleared, and title and description always come from the item
		// rather than from trackInfo.
		this.activity.trackComment = "";

		this.activity.trackDescription = this.item.description;

		Audioplayer_1593234663_bcd342d9a5.access$5100(this.activity);

		this.activity.showingTrackInfo = true;

		Audioplayer_1593234663_bcd342d9a5.access$5500(this.activity);
		this.activity.showDialog(2);
	}
}
