package com.zalralia.rantaudenpanjauah.djminangapps6;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of an asset file. The descriptor is closed when the task is done with it.
 */
public class AssetInfoTask extends TrackInfoTask<AssetFileDescriptor, AudioMetadata>
{
	private final MetadataListener listener;

	public AssetInfoTask(MetadataListener listener)
	{
		this.listener = listener;
	}

	@Override
	protected AudioMetadata doInBackground(AssetFileDescriptor... params)
	{
		AssetFileDescriptor fd = params[0];
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			retriever.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
			return readMetadata(retriever);
		} catch (RuntimeException e) {
			// setDataSource throws when the file is not a readable media file
			return null;
		} finally {
			try {
				retriever.release();
				fd.close();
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
