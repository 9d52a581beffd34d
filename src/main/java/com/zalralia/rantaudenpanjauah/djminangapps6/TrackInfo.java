package com.zalralia.rantaudenpanjauah.djminangapps6;

/**
 * Artist, album and genre found for a track.
 */
public class TrackInfo
{
	public String artist;
	public String album;
	public String genre;

	public TrackInfo(String artist, String album, String genre)
	{
		this.artist = artist;
		this.album = album;
		this.genre = genre;
	}
}
