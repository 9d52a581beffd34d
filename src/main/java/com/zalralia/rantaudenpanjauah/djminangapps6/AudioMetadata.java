package com.zalralia.rantaudenpanjauah.djminangapps6;

/**
 * Tags read from an audio file. Any of them may be null when the file does not carry it.
 */
public class AudioMetadata
{
	public String title;
	public String artist;
	public String album;
	public String year;
}
