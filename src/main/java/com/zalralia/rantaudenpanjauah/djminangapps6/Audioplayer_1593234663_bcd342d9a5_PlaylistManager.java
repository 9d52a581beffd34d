/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome to in-app receivers through LocalBroadcastManager. The current playlist
 * lives in a static field so it outlasts the service between requests: LOAD sets it from a file,
 * EXPAND builds a larger playlist from it plus string-array resources, and SAVE writes it out.
 * Each step records a PlaylistStatus both in a field and in private SharedPreferences, so other
 * components can poll progress through the static readStatus helpers. A CANCEL intent is acted on
 * in onStartCommand, before queueing, by raising flags that the worker checks after its long
 * steps.
 */
package com.zalralia.rantaudenpanjauah.djminangapps6;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1593234663_bcd342d9a5_PlaylistManager extends IntentService
{
	/**
	 * Storage object for the load or save in progress, replaced by each loadPlaylist and
	 * savePlaylist call. It is volatile because onStartCommand and onDestroy read it on the main
	 * thread while the worker writes it.
	 */
	private volatile Playlist.PlaylistStorage storage;
	/**
	 * Builder for the expansion in progress, kept in a field so the main thread can cancel it
	 * during addTracks or build.
	 */
	private volatile Playlist.PlaylistBuilder builder;
	/**
	 * Static so the playlist outlives this service instance, which an IntentService stops once its
	 * queue drains. It is written on a successful load or expand, or through setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Set true by a CANCEL intent on the main thread and checked by the LOAD and EXPAND branches
	 * on the worker thread.
	 */
	private volatile boolean cancelled;
	/**
	 * Last status passed to setStatus, mirrored in SharedPreferences under "STATUS". onDestroy
	 * uses it to spare a save in progress, and error broadcasts carry its name.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager broadcastManager;

	public Audioplayer_1593234663_bcd342d9a5_PlaylistManager()
	{
		super("Audioplayer_1593234663_bcd342d9a5_PlaylistManager");
	}

	/**
	 * Builds a LOAD request for startService. The max age is set to 0, which loadPlaylist treats
	 * as no age limit, so the one-day default in onHandleIntent applies only to intents that lack
	 * this extra.
	 */
	static Intent loadIntent(Context ctx, String filename)
	{
		Intent service;
		service = new Intent("com.zalralia.rantaudenpanjauah.djminangapps6.Audioplayer_1593234663_bcd342d9a5.PlaylistManager.action.LOAD", null, ctx, Audioplayer_1593234663_bcd342d9a5_PlaylistManager.class);
		service.putExtra("com.zalralia.rantaudenpanjauah.djminangapps6.PlaylistManager.extra.FILENAME", filename);
		service.putExtra("com.zalralia.rantaudenpanjauah.djminangapps6.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return service;
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	/**
	 * These status queries read the persisted value rather than a field, so any component with a
	 * Context can use them even when no service instance is running.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper ctx)
	{
		PlaylistStatus status;
		status = readStatus(ctx);
		if (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING)
			return true;
		return false;
	}

	static boolean isExpanding(ContextWrapper ctx)
	{
		PlaylistStatus status;
		status = readStatus(ctx);
		if (status == PlaylistStatus.EXPANDING)
			return true;
		return false;
	}

	static boolean isSavingOrExpanding(ContextWrapper ctx)
	{
		PlaylistStatus status;
		status = readStatus(ctx);
		if (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING)
			return true;
		return false;
	}

	public static String getPrefix()
	{
		return "com.zalralia.rantaudenpanjauah.djminangapps6.Audioplayer_1593234663_bcd342d9a5.PlaylistManager.";
	}

	static void setCurrentPlaylist(Playlist p)
	{
		currentPlaylist = p;
	}

	/**
	 * Returns UNKNOWN when nothing has been stored yet. A stored string is converted with
	 * Enum.valueOf, which throws IllegalArgumentException for a name that is not in
	 * PlaylistStatus.
	 */
	static PlaylistStatus readStatus(ContextWrapper ctx)
	{
		String statusRep;
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences p;
		p = ctx.getSharedPreferences("com.zalralia.rantaudenpanjauah.djminangapps6.Audioplayer_1593234663_bcd342d9a5.PlaylistManager", Context.MODE_PRIVATE);
		if (p != null && p.contains("STATUS"))
		{
			statusRep = p.getString("STATUS", PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(statusRep);
		}
		return status;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		// Broadcasts sent through this manager reach only receivers registered inside this app's
		// process.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		Resources resources;
		int filesResId;
		int titlesResId;
		int descriptionsResId;
		int trackTypesResId;
		String filename;
		String playlistId;
		String action;
		Playlist baseP = null;
		boolean saveAfterExpanding;
		Playlist p;
		long maxAgeMillis;

		// A null intent carries no action, so it is ignored.
		if (intent == null)
			return;
		action = intent.getAction();
		if ("com.zalralia.rantaudenpanjauah.djminangapps6.Audioplayer_1593234663_bcd342d9a5.PlaylistManager.action.LOAD".equals(action))
		{
			// LOADING is set first so pollers see progress while the file is read; loadPlaylist
			// then replaces it with FRESH, STALE, NOT_FOUND or ERROR_LOADING.
			setStatus(PlaylistStatus.LOADING);
			filename = intent.getStringExtra("com.zalralia.rantaudenpanjauah.djminangapps6.PlaylistManager.extra.FILENAME");
			// One day, used only when the caller sent no max age.
			maxAgeMillis = intent.getLongExtra("com.zalralia.rantaudenpanjauah.djminangapps6.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
			// A missing or empty filename fails at once without creating storage.
			if (filename == null || "".equals(filename))
			{
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			p = loadPlaylist(filename, maxAgeMillis);
			// Cancellation is checked only after the load returns. The flag from onStartCommand,
			// or a cancelled storage or builder, turns the result into CANCELLED_LOADING even if a
			// playlist was read.
			if (cancelled ||
				(storage != null && storage.isCancelled()) ||
				(builder != null && builder.isCancelled()))
			{
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}
			if (p != null)
			{
				if (p != null)
				{
					Intent broadcast = new Intent();
					broadcast.setAction("com.zalralia.rantaudenpanjauah.djminangapps6.Audioplayer_1593234663_bcd342d9a5.PlaylistManager.broadcast.PLAYLIST_LOADED");
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					// The static playlist is replaced before the broadcast is sent, so receivers
					// that call getCurrentPlaylist see the new one.
					currentPlaylist = p;
					broadcast.putExtra("com.zalralia.rantaudenpanjauah.djminangapps6.PlaylistManager.extra.FILENAME", filename);
					broadcast.putExtra("com.zalralia.rantaudenpanjauah.djminangapps6.PlaylistManager.extra.PLAYLIST_ID", p.id);
					broadcastManager.sendBroadcast(broadcast);
				}
				return;
			}
			else
			{
				Intent broadcast = new Intent();
				broadcast.setAction("com.zalralia.rantaudenpanjauah.djminangapps6.Audioplayer_1593234663_bcd342d9a5.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				// The status name tells receivers why nothing loaded, for example STALE when the
				// file is older than the max age or NOT_FOUND when it does not exist.
				broadcast.putExtra("com.zalralia.rantaudenpanjauah.djminangapps6.PlaylistManager.extra.STATUS", status.name());
				broadcast.putExtra("com.zalralia.rantaudenpanjauah.djminangapps6.PlaylistManager.extra.FILENAME", filename);
				broadcastManager.sendBroadcast(broadcast);
				return;
			}
		}
		else if ("com.zalralia.rantaudenpanjauah.djminangapps6.Audioplayer_1593234663_bcd342d9a5.PlaylistManager.action.EXPAND".equals(action))
		{
			setStatus(PlaylistStatus.EXPANDING);
			// EXPAND needs a playlist already in currentPlaylist. Without one it ends as
			// ERROR_EXPANDING, and the broadcast carries neither a filename nor an id.
			baseP = currentPlaylist;
			if (baseP == null)
			{
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			playlistId = baseP.id;
			// Four string-array resource ids name the files, titles, descriptions and track types
			// to add; a missing extra reads as 0.
			filesResId = intent.getIntExtra("com.zalralia.rantaudenpanjauah.djminangapps6.PlaylistManager.extra.FILES_RES_ID", 0);
			titlesResId = intent.getIntExtra("com.zalralia.rantaudenpanjauah.djminangapps6.PlaylistManager.extra.TITLES_RES_ID", 0);
			descriptionsResId = intent.getIntExtra("com.zalralia.rantaudenpanjauah.djminangapps6.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
			trackTypesResId = intent.getIntExtra("com.zalralia.rantaudenpanjauah.djminangapps6.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
			filename = intent.getStringExtra("com.zalralia.rantaudenpanjauah.djminangapps6.PlaylistManager.extra.FILENAME");
			// An empty filename switches saving off. A null filename still reads the flag, and
			// savePlaylist then reports ERROR_SAVING.
			saveAfterExpanding = "".equals(filename) ? false : intent.getBooleanExtra("com.zalralia.rantaudenpanjauah.djminangapps6.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
			if (cancelled)
			{
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, baseP.id);
				p = null;
				return;
			}
			else if (baseP != null)
			{
				resources = getResources();
				if (resources != null)
				{
					builder = new Playlist.PlaylistBuilder(baseP.id, baseP.title);
					if (builder != null)
					{
						String[] files = resources.getStringArray(filesResId);
						String[] titles = resources.getStringArray(titlesResId);
						String[] descriptions = resources.getStringArray(descriptionsResId);
						String[] trackTypes = resources.getStringArray(trackTypesResId);
						// Carry the base playlist's metadata over to the expanded one
						builder.description = baseP.description;
						builder.artwork = baseP.artwork;
						builder.author = baseP.author;
						builder.genre = baseP.genre;
						p = builder.addTracks(files, titles, descriptions, trackTypes).build();
					}
					else p = null;
				}
				else p = null;
			}
			else p = null;
			// A builder cancelled during the build yields CANCELLED_EXPANDING whether or not build
			// returned a playlist.
			if (builder != null && builder.isCancelled())
			{
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
				return;
			}
			if (p != null)
			{
				setStatus(PlaylistStatus.EXPANDED);
				// AudioService is given the expanded playlist before it replaces currentPlaylist.
				AudioService.onPlaylistExpanded(p);
				if (p != null)
				{
					Intent broadcast = new Intent();
					broadcast.setAction("com.zalralia.rantaudenpanjauah.djminangapps6.Audioplayer_1593234663_bcd342d9a5.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					currentPlaylist = p;
					broadcast.putExtra("com.zalralia.rantaudenpanjauah.djminangapps6.PlaylistManager.extra.PLAYLIST_ID", p.id);
					broadcastManager.sendBroadcast(broadcast);
				}
				if (saveAfterExpanding)
				{
					// The save runs synchronously on the worker thread after the EXPANDED
					// broadcast and moves the status on to SAVING, then to SAVED or ERROR_SAVING.
					savePlaylist(p, filename);
				}
			}
			else
			{
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
			}
			return;
		}
		else if ("com.zalralia.rantaudenpanjauah.djminangapps6.Audioplayer_1593234663_bcd342d9a5.PlaylistManager.action.SAVE".equals(action))
		{
			setStatus(PlaylistStatus.SAVING);
			// Saves whatever currentPlaylist holds; savePlaylist reports a null playlist or
			// filename as ERROR_SAVING.
			p = currentPlaylist;
			filename = intent.getStringExtra("com.zalralia.rantaudenpanjauah.djminangapps6.PlaylistManager.extra.FILENAME");
			savePlaylist(p, filename);
			return;
		}
		else if ("com.zalralia.rantaudenpanjauah.djminangapps6.Audioplayer_1593234663_bcd342d9a5.PlaylistManager.action.CANCEL".equals(action))
		{
			// The cancel work was already done in onStartCommand when this intent arrived, so the
			// request only drains from the queue here.
			return;
		}
	}

	@Override
	public void onDestroy()
	{
		// Abort pending storage work unless a save is in progress
		if (status != PlaylistStatus.SAVING)
		{
			if (storage != null)
				if (storage.isPending() || storage.isRunning())
					storage.cancelMode = Playlist.PlaylistStorage.CancelMode.CANCEL;
		}
		// The builder is cancelled whatever the status.
		if (builder != null && (builder.isPending() || builder.isRunning()))
			builder.cancel();
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		String action;
		if (intent != null)
		{
			action = intent.getAction();
			// Handled here on the main thread because onHandleIntent would see this request only
			// after the running one finished. The storage and builder are signalled directly and
			// stopSelf ends the service; super.onStartCommand still queues the intent.
			if ("com.zalralia.rantaudenpanjauah.djminangapps6.Audioplayer_1593234663_bcd342d9a5.PlaylistManager.action.CANCEL".equals(action))
			{
				this.cancelled = true;
				if (storage != null)
					storage.cancelMode = Playlist.PlaylistStorage.CancelMode.CANCEL;
				if (builder != null)
					builder.cancel();
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Opens the file, applies the age rule, then reads the playlist. It returns null, with the
	 * status already set, when the storage is cancelled or has failed, the file is stale or
	 * missing, or an IOException is thrown.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis)
	{
		storage = new Playlist.PlaylistStorage();
		Playlist p = null;
		long startTime, timeDiff;
		if (storage != null)
		{
			try
			{
				startTime = System.currentTimeMillis();
				storage.open(this, filename);
				if (!(storage.isCancelled() || storage.hasFailed()))
				{
					// Reject playlists older than maxAgeMillis; 0 disables the check
					timeDiff = startTime - storage.timestamp;
					// With the one-day default of 86,400,000 ms, a file stamped 90,000,000 ms
					// before startTime gives a timeDiff above the limit and is STALE. A timestamp
					// later than startTime gives a negative timeDiff and is also STALE.
					if (maxAgeMillis > 0 && (timeDiff < 0 || timeDiff > maxAgeMillis))
					{
						setStatus(PlaylistStatus.STALE);
						return p;
					}
					p = storage.readPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					// AudioService is notified on the worker thread before onHandleIntent sends
					// the LOADED broadcast.
					AudioService.onPlaylistLoaded(p);
				}
			}
			catch (FileNotFoundException fnfe)
			{
				// This catch must come before the IOException one because FileNotFoundException is
				// a subclass, which the general handler would otherwise catch.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException ioe)
			{
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return p;
	}

	/**
	 * Sets SAVING again so a save started from EXPAND shows as a save, then writes through a new
	 * storage object built from the playlist. Success broadcasts PLAYLIST_SAVED, and an
	 * IOException broadcasts ERROR with ERROR_SAVING.
	 */
	private void savePlaylist(Playlist p, String filename)
	{
		if (p == null || filename == null || "".equals(filename))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		storage = new Playlist.PlaylistStorage(p);
		if (storage == null)
			return;
		try
		{
			storage.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			broadcastSaved(filename);
		}
		catch (IOException ioe)
		{
			ioe.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * Updates both the field and SharedPreferences. commit writes synchronously, so a readStatus
	 * call that follows sees the new value.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		putStatus("STATUS", status);
	}

	/**
	 * Carries the current status name so receivers can tell which operation failed; the filename
	 * and playlist id are added only when they are non-null.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent broadcast = new Intent();
		broadcast.setAction("com.zalralia.rantaudenpanjauah.djminangapps6.Audioplayer_1593234663_bcd342d9a5.PlaylistManager.broadcast.ERROR");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.zalralia.rantaudenpanjauah.djminangapps6.PlaylistManager.extra.STATUS", status.name());
		if (filename != null)
			broadcast.putExtra("com.zalralia.rantaudenpanjauah.djminangapps6.PlaylistManager.extra.FILENAME", filename);
		if (playlistId != null)
			broadcast.putExtra("com.zalralia.rantaudenpanjauah.djminangapps6.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		broadcastManager.sendBroadcast(broadcast);
	}

	private void broadcastSaved(String filename)
	{
		Intent broadcast = new Intent();
		broadcast.setAction("com.zalralia.rantaudenpanjauah.djminangapps6.Audioplayer_1593234663_bcd342d9a5.PlaylistManager.broadcast.PLAYLIST_SAVED");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.zalralia.rantaudenpanjauah.djminangapps6.PlaylistManager.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(broadcast);
	}

	private void putStatus(String key, PlaylistStatus status)
	{
		SharedPreferences p;
		p = getSharedPreferences("com.zalralia.rantaudenpanjauah.djminangapps6.Audioplayer_1593234663_bcd342d9a5.PlaylistManager", Context.MODE_PRIVATE);
		if (p != null)
		{
			SharedPreferences.Editor e = p.edit();
			if (e != null)
			{
				e.putString(key, status.name());
				e.commit();
			}
		}
	}
}
