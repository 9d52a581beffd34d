package com.zalralia.rantaudenpanjauah.djminangapps6;

import android.content.Context;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The tracks of one soundboard with a cursor on the current one. A playlist's id is the asset
 * folder of its tracks, so two lists with the same id are the same playlist.
 */
public class Playlist
{
	public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

	public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

	public enum SortOrder { MANUAL }

	/**
	 * Who asks to move on: the user, or a track that has played to its end.
	 */
	public enum ChangeSource { MANUAL, TRACK_ENDED }

	/**
	 * The application's assets, kept by the first builder made with a context, so that a
	 * builder made from an id alone can still list a folder entry's files.
	 */
	private static AssetManager assets;

	public String id;
	public String title;
	public String folder;
	public String description;
	public String artwork;
	public String author;
	public String genre;
	public String artist;
	public String album;
	public String year;
	public String copyright;
	public String category;
	public String source;
	public SortOrder sortOrder = SortOrder.MANUAL;
	public RepeatMode repeatMode = RepeatMode.OFF;
	public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
	/**
	 * Where playback stands in the current track, in milliseconds.
	 */
	public int position;

	private final List<AudioItem> items;
	private int currentIndex;

	Playlist(String id, String title, List<AudioItem> items)
	{
		this.id = id;
		this.title = title;
		this.folder = id;
		this.items = items;
		this.currentIndex = items.isEmpty() ? -1 : 0;
	}

	/**
	 * Playlists are shared by the screen and the player, which both run on the main thread.
	 */
	static void checkState()
	{
		if (Looper.myLooper() != Looper.getMainLooper())
			throw new IllegalStateException("Playlist used off the main thread");
	}

	/**
	 * True when one of the tracks is a folder of assets, which the playlist manager expands.
	 */
	static boolean isExpandable(Context context, int typesResId, int filesResId)
	{
		String[] types = context.getResources().getStringArray(typesResId);
		String[] files = context.getResources().getStringArray(filesResId);
		for (int i = 0; i < types.length && i < files.length; i++) {
			if (AudioItem.Type.fromWord(types[i]) == AudioItem.Type.FOLDER)
				return true;
		}
		return false;
	}

	public int size()
	{
		return items.size();
	}

	public boolean isValidIndex(int index)
	{
		return index >= 0 && index < items.size();
	}

	public AudioItem getItem(int index)
	{
		return isValidIndex(index) ? items.get(index) : null;
	}

	public String getUri(int index)
	{
		AudioItem item = getItem(index);
		return item != null ? item.uri : null;
	}

	public int indexOf(AudioItem item)
	{
		for (int i = 0; i < items.size(); i++) {
			if (items.get(i).matches(item))
				return i;
		}
		return -1;
	}

	public int indexOf(String uri)
	{
		for (int i = 0; i < items.size(); i++) {
			if (items.get(i).uri != null && items.get(i).uri.equals(uri))
				return i;
		}
		return -1;
	}

	public int getCurrentIndex()
	{
		return currentIndex;
	}

	public void setCurrentIndex(int index)
	{
		if (isValidIndex(index))
			currentIndex = index;
	}

	public boolean isCurrentIndex(int index)
	{
		return index != -1 && index == currentIndex;
	}

	public AudioItem getCurrentItem()
	{
		return getItem(currentIndex);
	}

	/**
	 * Moves to the next track and tells whether there is one to play. A manual move always moves,
	 * from the last track to the first. A track that ends repeats itself with ONE_TRACK, goes round
	 * with ALL_TRACKS, and with OFF the last one ends the list.
	 */
	public boolean next(ChangeSource source)
	{
		if (items.isEmpty())
			return false;
		if (source == ChangeSource.TRACK_ENDED) {
			if (repeatMode == RepeatMode.ONE_TRACK)
				return isValidIndex(currentIndex);
			if (repeatMode == RepeatMode.OFF && currentIndex >= items.size() - 1)
				return false;
		}
		currentIndex = (currentIndex + 1) % items.size();
		return true;
	}

	/**
	 * Moves to the previous track, from the first one to the last.
	 */
	public boolean previous()
	{
		if (items.isEmpty())
			return false;
		currentIndex = currentIndex <= 0 ? items.size() - 1 : currentIndex - 1;
		return true;
	}

	public boolean isSame(Playlist other)
	{
		return other != null && id != null && id.equals(other.id);
	}

	/**
	 * The same playlist holding the same tracks in the same order.
	 */
	public boolean matches(Object other)
	{
		if (!(other instanceof Playlist) || !isSame((Playlist)other))
			return false;
		Playlist that = (Playlist)other;
		if (that.items.size() != items.size())
			return false;
		for (int i = 0; i < items.size(); i++) {
			if (!items.get(i).matches(that.items.get(i)))
				return false;
		}
		return true;
	}

	/**
	 * Builds a playlist, either straight from a screen's resource arrays or, in a playlist manager
	 * on its worker thread, from an id with its folder entries expanded. A cancel from another
	 * thread stops the work between two tracks.
	 */
	public static class PlaylistBuilder
	{
		private enum State { PENDING, RUNNING, DONE }

		/**
		 * The asset folder of the tracks; it also names the playlist.
		 */
		public String path;
		public String title;
		public String className;
		public SortOrder sortOrder = SortOrder.MANUAL;
		public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
		public RepeatMode repeatMode = RepeatMode.OFF;
		public String description;
		public String artwork;
		public String author;
		public String genre;
		public String artist;
		public String album;
		public String year;
		public String copyright;
		public String category;
		public String source;

		private final List<AudioItem> items = new ArrayList<AudioItem>();
		private volatile State state = State.PENDING;
		private volatile boolean cancelled;

		public PlaylistBuilder(Context context)
		{
			assets = context.getApplicationContext().getAssets();
		}

		public PlaylistBuilder(String id, String title)
		{
			this.path = id;
			this.title = title;
		}

		public PlaylistBuilder fromResources(Context context, int filesResId, int titlesResId,
				int descriptionsResId, int trackTypesResId)
		{
			Resources res = context.getResources();
			return addTracks(res.getStringArray(filesResId), res.getStringArray(titlesResId),
					res.getStringArray(descriptionsResId), res.getStringArray(trackTypesResId));
		}

		/**
		 * Adds one track per entry, except that a folder entry adds one asset track per file in
		 * that asset folder, sorted by name, titled by the file's name without its extension.
		 */
		public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions,
				String[] trackTypes)
		{
			state = State.RUNNING;
			for (int i = 0; i < files.length && !cancelled; i++) {
				String title = i < titles.length ? titles[i] : files[i];
				String description = i < descriptions.length ? descriptions[i] : "";
				AudioItem.Type type = AudioItem.Type.fromWord(i < trackTypes.length ? trackTypes[i] : null);
				if (type != AudioItem.Type.FOLDER) {
					items.add(new AudioItem(files[i], title, description, type));
					continue;
				}
				String[] names = listAssets(files[i]);
				Arrays.sort(names);
				for (String name : names) {
					int dot = name.lastIndexOf('.');
					items.add(new AudioItem(files[i] + "/" + name, dot > 0 ? name.substring(0, dot) : name,
							description, AudioItem.Type.ASSET));
				}
			}
			return this;
		}

		private String[] listAssets(String entry)
		{
			String folder = path != null && path.length() > 0 ? path + "/" + entry : entry;
			try {
				String[] names = assets != null ? assets.list(folder) : null;
				return names != null ? names : new String[0];
			} catch (IOException e) {
				return new String[0];
			}
		}

		/**
		 * Returns null once cancelled.
		 */
		public Playlist build()
		{
			state = State.RUNNING;
			Playlist playlist = null;
			if (!cancelled) {
				playlist = new Playlist(path, title != null ? title : path, items);
				playlist.sortOrder = sortOrder;
				playlist.shuffleMode = shuffleMode;
				playlist.repeatMode = repeatMode;
				playlist.description = description;
				playlist.artwork = artwork;
				playlist.author = author;
				playlist.genre = genre;
				playlist.artist = artist;
				playlist.album = album;
				playlist.year = year;
				playlist.copyright = copyright;
				playlist.category = category;
				playlist.source = source;
			}
			state = State.DONE;
			return playlist;
		}

		public boolean isPending()
		{
			return state == State.PENDING;
		}

		public boolean isRunning()
		{
			return state == State.RUNNING;
		}

		public boolean isCancelled()
		{
			return cancelled;
		}

		public void cancel()
		{
			cancelled = true;
		}
	}

	/**
	 * Keeps a whole playlist as JSON in one of the app's private files. The file's first field is
	 * the time it was saved, which open reads so that a caller can judge the file's age before
	 * reading the rest.
	 */
	public static class PlaylistStorage
	{
		public enum CancelMode { NONE, CANCEL }

		private enum State { PENDING, RUNNING, DONE, FAILED, CANCELLED }

		public volatile CancelMode cancelMode = CancelMode.NONE;
		/**
		 * When the opened file was saved, in milliseconds since the epoch.
		 */
		public long timestamp;

		private final Playlist playlist;
		private volatile State state = State.PENDING;
		private JSONObject json;

		public PlaylistStorage()
		{
			this.playlist = null;
		}

		public PlaylistStorage(Playlist playlist)
		{
			this.playlist = playlist;
		}

		/**
		 * Reads the file and its timestamp. A file that is not a saved playlist leaves the storage
		 * failed and throws, so that a loader reports an error.
		 */
		public void open(Context context, String fileName) throws IOException
		{
			state = State.RUNNING;
			FileInputStream in = context.openFileInput(fileName);
			try {
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				byte[] buffer = new byte[8192];
				int count;
				while ((count = in.read(buffer)) != -1) {
					if (cancelMode == CancelMode.CANCEL) {
						state = State.CANCELLED;
						return;
					}
					bytes.write(buffer, 0, count);
				}
				json = new JSONObject(bytes.toString("UTF-8"));
				timestamp = json.getLong("timestamp");
				state = State.DONE;
			} catch (JSONException e) {
				state = State.FAILED;
				throw new IOException(e);
			} finally {
				in.close();
			}
		}

		/**
		 * Returns the opened playlist, or null when it was cancelled or cannot be read.
		 */
		public Playlist readPlaylist(Context context)
		{
			if (json == null || cancelMode == CancelMode.CANCEL) {
				state = cancelMode == CancelMode.CANCEL ? State.CANCELLED : State.FAILED;
				return null;
			}
			try {
				JSONArray list = json.getJSONArray("items");
				List<AudioItem> items = new ArrayList<AudioItem>();
				for (int i = 0; i < list.length(); i++) {
					JSONObject entry = list.getJSONObject(i);
					AudioItem item = new AudioItem(text(entry, "uri"), text(entry, "title"),
							text(entry, "description"), AudioItem.Type.valueOf(entry.getString("type")));
					item.artist = text(entry, "artist");
					item.album = text(entry, "album");
					item.year = text(entry, "year");
					items.add(item);
				}
				Playlist read = new Playlist(text(json, "id"), text(json, "title"), items);
				read.folder = text(json, "folder");
				read.description = text(json, "description");
				read.artwork = text(json, "artwork");
				read.author = text(json, "author");
				read.genre = text(json, "genre");
				read.artist = text(json, "artist");
				read.album = text(json, "album");
				read.year = text(json, "year");
				read.copyright = text(json, "copyright");
				read.category = text(json, "category");
				read.source = text(json, "source");
				read.sortOrder = SortOrder.valueOf(json.getString("sortOrder"));
				read.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
				read.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
				read.position = json.getInt("position");
				read.setCurrentIndex(json.getInt("currentIndex"));
				state = State.DONE;
				return read;
			} catch (JSONException | IllegalArgumentException e) {
				state = State.FAILED;
				return null;
			}
		}

		private static String text(JSONObject json, String key) throws JSONException
		{
			return json.isNull(key) ? null : json.getString(key);
		}

		public void save(Context context, String fileName) throws IOException
		{
			state = State.RUNNING;
			try {
				JSONArray list = new JSONArray();
				for (AudioItem item : playlist.items) {
					list.put(new JSONObject()
							.put("uri", item.uri).put("title", item.title)
							.put("description", item.description).put("type", item.type.name())
							.put("artist", item.artist).put("album", item.album).put("year", item.year));
				}
				JSONObject out = new JSONObject()
						.put("timestamp", System.currentTimeMillis())
						.put("id", playlist.id).put("title", playlist.title).put("folder", playlist.folder)
						.put("description", playlist.description).put("artwork", playlist.artwork)
						.put("author", playlist.author).put("genre", playlist.genre)
						.put("artist", playlist.artist).put("album", playlist.album)
						.put("year", playlist.year).put("copyright", playlist.copyright)
						.put("category", playlist.category).put("source", playlist.source)
						.put("sortOrder", playlist.sortOrder.name())
						.put("repeatMode", playlist.repeatMode.name())
						.put("shuffleMode", playlist.shuffleMode.name())
						.put("position", playlist.position)
						.put("currentIndex", playlist.currentIndex)
						.put("items", list);
				FileOutputStream stream = context.openFileOutput(fileName, Context.MODE_PRIVATE);
				try {
					stream.write(out.toString().getBytes("UTF-8"));
				} finally {
					stream.close();
				}
				state = State.DONE;
			} catch (JSONException e) {
				state = State.FAILED;
				throw new IOException(e);
			}
		}

		public boolean isPending()
		{
			return state == State.PENDING;
		}

		public boolean isRunning()
		{
			return state == State.RUNNING;
		}

		public boolean isCancelled()
		{
			return state == State.CANCELLED;
		}

		public boolean hasFailed()
		{
			return state == State.FAILED;
		}
	}
}
