package com.zalralia.rantaudenpanjauah.djminangapps6;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

/**
 * Base of the lookups started behind the track info progress dialog. The activity keeps the
 * running task so it can cancel it; a cancelled task reports nothing.
 */
public abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result>
{
	public interface MetadataListener
	{
		void onMetadataReady(AudioMetadata metadata);

		void onMetadataFailed();
	}

	/**
	 * Reads the tags of the retriever's data source. A tag the file lacks is left null.
	 */
	static AudioMetadata readMetadata(MediaMetadataRetriever retriever)
	{
		AudioMetadata metadata = new AudioMetadata();
		metadata.title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
		metadata.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
		metadata.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
		metadata.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
		return metadata;
	}

	/**
	 * A null result means the file could not be read.
	 */
	static void report(MetadataListener listener, AudioMetadata metadata)
	{
		if (metadata != null)
			listener.onMetadataReady(metadata);
		else
			listener.onMetadataFailed();
	}
}
