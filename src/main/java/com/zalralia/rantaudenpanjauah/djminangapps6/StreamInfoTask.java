package com.zalralia.rantaudenpanjauah.djminangapps6;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of a file given by its uri, local or remote.
 */
public class StreamInfoTask extends TrackInfoTask<String, AudioMetadata>
{
	private final MetadataListener listener;

	public StreamInfoTask(MetadataListener listener)
	{
		this.listener = listener;
	}

	@Override
	protected AudioMetadata doInBackground(String... params)
	{
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			retriever.setDataSource(params[0], new HashMap<String, String>());
			return readMetadata(retriever);
		} catch (RuntimeException e) {
			// setDataSource throws when the uri cannot be opened or is not a media file
			return null;
		} finally {
			try {
				retriever.release();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	protected void onPostExecute(AudioMetadata metadata)
	{
		report(listener, metadata);
	}
}
