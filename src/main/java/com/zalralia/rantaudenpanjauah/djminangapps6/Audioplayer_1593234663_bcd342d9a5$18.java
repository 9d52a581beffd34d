/*
 * Shows track info for one AudioItem using only its title and description. It closes dialog 3,
 * resets the activity, clears artist, album, genre and comment, and opens dialog 2, ending in the
 * same state as the null-TrackInfo path of $17.
 */
package com.zalralia.rantaudenpanjauah.djminangapps6;

final class Audioplayer_1593234663_bcd342d9a5$18 implements Runnable {
	final Audioplayer_1593234926_012a5ff1b4 activity;
	final AudioItem                         item;

	Audioplayer_1593234663_bcd342d9a5$18( Audioplayer_1593234926_012a5ff1b4 activity, AudioItem item ) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void run() {
		this.activity.removeDialog(3);

		this.activity.resetState();
		this.activity.scrollY = 0;

		this.activity.trackInfoTitle = this.item.title;

		this.activity.trackInfoArtist = "";
		this.activity.trackInfoAlbum = "";
		this.activity.trackInfoGenre = "";

		this.activity.trackInfoComment = "";

		this.activity.trackInfoDescription = this.item.description;

		this.activity.updateTitle();

		this.activity.showingTrackInfo = true;

		this.activity.showDialog(2);
	}
}
