package com.zalralia.rantaudenpanjauah.djminangapps6;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. An asset's uri is relative to the playlist's folder; a remote file's
 * or a live stream's uri is its address.
 */
public class AudioItem implements Parcelable
{
	/**
	 * The track types, written as plain words in a playlist's track-types array.
	 */
	public enum Type
	{
		ASSET("asset"),
		REMOTE("remote"),
		STREAM("stream"),
		FOLDER("folder");

		final String word;

		Type(String word)
		{
			this.word = word;
		}

		public boolean isLiveStream()
		{
			return this == STREAM;
		}

		/**
		 * An unknown or missing word is an asset, the plainest track there is.
		 */
		static Type fromWord(String word)
		{
			for (Type type : values()) {
				if (type.word.equalsIgnoreCase(word != null ? word.trim() : ""))
					return type;
			}
			return ASSET;
		}
	}

	private static final AudioItem EMPTY = new AudioItem("", "", "", Type.ASSET);

	public String title;
	public String artist;
	public String album;
	public String year;
	public String uri;
	public String description;
	public Type type;

	public AudioItem(String uri, String title, String description, Type type)
	{
		this.uri = uri;
		this.title = title;
		this.description = description;
		this.type = type;
	}

	public static AudioItem empty()
	{
		return EMPTY;
	}

	public boolean isRemote()
	{
		return type == Type.REMOTE || type == Type.STREAM;
	}

	public boolean isAsset()
	{
		return type == Type.ASSET;
	}

	public boolean isDownloadable()
	{
		return type == Type.REMOTE;
	}

	/**
	 * The same track: the same type at the same uri. Titles and tags may differ.
	 */
	public boolean matches(AudioItem other)
	{
		return other != null && type == other.type
				&& (uri == null ? other.uri == null : uri.equals(other.uri));
	}

	public static boolean same(AudioItem a, AudioItem b)
	{
		return a == b || (a != null && a.matches(b));
	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags)
	{
		out.writeString(uri);
		out.writeString(title);
		out.writeString(description);
		out.writeString(type.name());
		out.writeString(artist);
		out.writeString(album);
		out.writeString(year);
	}

	public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>()
	{
		@Override
		public AudioItem createFromParcel(Parcel in)
		{
			AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(),
					Type.valueOf(in.readString()));
			item.artist = in.readString();
			item.album = in.readString();
			item.year = in.readString();
			return item;
		}

		@Override
		public AudioItem[] newArray(int size)
		{
			return new AudioItem[size];
		}
	};
}
