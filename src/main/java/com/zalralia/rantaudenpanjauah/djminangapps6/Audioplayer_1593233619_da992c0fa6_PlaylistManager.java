/*
 * Loads, expands and saves a playlist on the IntentService worker thread and reports each outcome
 * through local broadcasts. It also records its progress as a PlaylistStatus in private shared
 * preferences, so other components can poll it with readStatus. The last loaded or expanded
 * playlist is kept in a static field that outlives each service instance. Cancel intents are
 * caught in onStartCommand on the calling thread, which sets a flag and cancels the current loader
 * or expander, and onDestroy does the same. Expand needs a playlist already set by a load or by
 * setCurrentPlaylist, and it builds the tracks from four string-array resources.
 */
package com.zalralia.rantaudenpanjauah.djminangapps6;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1593233619_da992c0fa6_PlaylistManager extends IntentService {
	public static final String ACTION_CANCEL =
			"com.zalralia.rantaudenpanjauah.djminangapps6.Audioplayer_1593233619_da992c0fa6.PlaylistManager.action.CANCEL";
	public static final String ACTION_SAVE =
			"com.zalralia.rantaudenpanjauah.djminangapps6.Audioplayer_1593233619_da992c0fa6.PlaylistManager.action.SAVE";
	public static final String ACTION_LOAD =
			"com.zalralia.rantaudenpanjauah.djminangapps6.Audioplayer_1593233619_da992c0fa6.PlaylistManager.action.LOAD";
	public static final String ACTION_EXPAND =
			"com.zalralia.rantaudenpanjauah.djminangapps6.Audioplayer_1593233619_da992c0fa6.PlaylistManager.action.EXPAND";

	public static final String BROADCAST_ERROR =
			"com.zalralia.rantaudenpanjauah.djminangapps6.Audioplayer_1593233619_da992c0fa6.PlaylistManager.broadcast.ERROR";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED =
			"com.zalralia.rantaudenpanjauah.djminangapps6.Audioplayer_1593233619_da992c0fa6.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_LOADED =
			"com.zalralia.rantaudenpanjauah.djminangapps6.Audioplayer_1593233619_da992c0fa6.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_SAVED =
			"com.zalralia.rantaudenpanjauah.djminangapps6.Audioplayer_1593233619_da992c0fa6.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_PLAYLIST_EXPANDED =
			"com.zalralia.rantaudenpanjauah.djminangapps6.Audioplayer_1593233619_da992c0fa6.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

	private static final String EXTRA_FILENAME =
			"com.zalralia.rantaudenpanjauah.djminangapps6.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS =
			"com.zalralia.rantaudenpanjauah.djminangapps6.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS =
			"com.zalralia.rantaudenpanjauah.djminangapps6.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID =
			"com.zalralia.rantaudenpanjauah.djminangapps6.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID =
			"com.zalralia.rantaudenpanjauah.djminangapps6.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID =
			"com.zalralia.rantaudenpanjauah.djminangapps6.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID =
			"com.zalralia.rantaudenpanjauah.djminangapps6.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID =
			"com.zalralia.rantaudenpanjauah.djminangapps6.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING =
			"com.zalralia.rantaudenpanjauah.djminangapps6.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	private static final String SHARED_PREF_FILE =
			"com.zalralia.rantaudenpanjauah.djminangapps6.Audioplayer_1593233619_da992c0fa6.PlaylistManager";
	private static final String SHARED_PREF_STATUS = "STATUS";

	// Default maximum age of a playlist file when the load intent gives none
	private static final long ONE_DAY_MILLISECS = 86400000L;

	/**
	 * Gives the prefix shared by every ACTION_ and BROADCAST_ string; the EXTRA_ keys use a
	 * different prefix without the class segment, so they do not match it.
	 */
	public static String getActionPrefix() {
		return "com.zalralia.rantaudenpanjauah.djminangapps6.Audioplayer_1593233619_da992c0fa6.PlaylistManager.";
	}

	/**
	 * These four fields are volatile because onStartCommand and onDestroy read and change them on
	 * the main thread while onHandleIntent runs on the worker thread.
	 */
	private volatile boolean cancelled = false;
	private volatile Playlist.PlaylistBuilder expander;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistStorage loader;

	/**
	 * Static, so a playlist loaded by one service instance is still returned after that instance
	 * is destroyed and another is created.
	 */
	private static Playlist currentPlaylist;

	private LocalBroadcastManager broadcastManager;

	public Audioplayer_1593233619_da992c0fa6_PlaylistManager() {
		super("Audioplayer_1593233619_da992c0fa6_PlaylistManager");
	}

	/**
	 * Creates an intent that loads the playlist from the given file,
	 * regardless of the file's age.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		final Intent intent = new Intent(ACTION_LOAD, null, context,
				Audioplayer_1593233619_da992c0fa6_PlaylistManager.class);

		intent.putExtra(EXTRA_FILENAME, filename);
		// Zero makes the maxAgeMillis > 0 test in loadPlaylist false, so the file is read whatever
		// its timestamp.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

		return intent;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Returns UNKNOWN when nothing has been saved yet; a stored string that is not a
	 * PlaylistStatus name makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper ctx) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		final SharedPreferences prefs = ctx.getSharedPreferences(SHARED_PREF_FILE, Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains(SHARED_PREF_STATUS)) {
				status = PlaylistStatus.valueOf(prefs.getString(SHARED_PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
			}
		}

		return status;
	}

	static boolean isExpanding(ContextWrapper ctx) {
		return readStatus(ctx) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper ctx) {
		PlaylistStatus status = readStatus(ctx);
		return status == PlaylistStatus.LOADING ||
				status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper ctx) {
		PlaylistStatus status = readStatus(ctx);
		return status == PlaylistStatus.SAVING ||
				status == PlaylistStatus.EXPANDING;
	}

	static void setCurrentPlaylist(Playlist playlistToKeep) {
		currentPlaylist = playlistToKeep;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// An active save is not interrupted when the service is destroyed, but an active load is;
		// the expander is cancelled either way.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null) {
				if (loader.isPending() || loader.isRunning()) {
					loader.cancelMode = Playlist.PlaylistStorage.CancelMode.CANCEL;
				}
			}
		}
		if (expander != null) {
			if (expander.isPending() || expander.isRunning()) {
				expander.cancel();
			}
		}

		super.onDestroy();
	}

	/**
	 * Handles the load, expand and save actions. The cancel action is handled
	 * in {@link #onStartCommand(Intent, int, int)}.
	 *
	 * @param intent The value passed to {@link
	 * #startService(android.content.Intent)}. It
	 * should now contain the payload.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();

			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// When the extra is absent the limit is one day, so a file written 25 hours before
				// the load starts comes back STALE and is not read.
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, ONE_DAY_MILLISECS);
				Playlist loadedPlaylist = null;

				if (filename != null && !"".equals(filename)) {
					loadedPlaylist = loadPlaylist(filename, maxAgeMillis);

					// Cancellation is checked only after loadPlaylist returns, because the flag,
					// the loader or a leftover expander may each have been cancelled from the main
					// thread meanwhile.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {
						// A null result covers STALE, NOT_FOUND and ERROR_LOADING, which
						// loadPlaylist has already stored as the status.
						boolean error = true;

						if (loadedPlaylist != null) {
							error = false;

							if (loadedPlaylist != null) {
								final Intent response = new Intent();
								response.setAction(BROADCAST_PLAYLIST_LOADED);
								response.addCategory(Intent.CATEGORY_DEFAULT);

								setCurrentPlaylist(loadedPlaylist);

								response.putExtra(EXTRA_FILENAME, filename);
								response.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);

								broadcastManager.sendBroadcast(response);
							}
						}

						if (error) {
							final Intent response = new Intent();
							response.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							response.addCategory(Intent.CATEGORY_DEFAULT);

							// The status name lets receivers tell why the load failed, for example
							// STALE versus NOT_FOUND.
							response.putExtra(EXTRA_STATUS, status.name());
							response.putExtra(EXTRA_FILENAME, filename);

							broadcastManager.sendBroadcast(response);
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				Playlist expandedPlaylist = null;
				final Playlist lazyPlaylist = getCurrentPlaylist();

				if (lazyPlaylist != null) {
					final String lazyPlaylistId = lazyPlaylist.id;

					// Absent ids read as 0, and Resources.getStringArray throws
					// Resources.NotFoundException for an id that does not exist, so callers must
					// supply all four.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// An empty filename turns saving off; a null filename leaves the flag as
					// given, and savePlaylist then reports ERROR_SAVING.
					final boolean saveAfterExpanding = "".equals(filename) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, lazyPlaylist.id);
						return;
					} else if (lazyPlaylist != null) {
						final Resources res = getResources();

						if (res != null) {
							// The builder is stored in the field before the tracks are added, so a
							// cancel from onStartCommand or onDestroy can reach it while it
							// builds.
							expander = new Playlist.PlaylistBuilder(lazyPlaylist.id, lazyPlaylist.title);
							if (expander != null) {
								final String[] files = res.getStringArray(filesResId);
								final String[] titles = res.getStringArray(titlesResId);
								final String[] descriptions = res.getStringArray(descriptionsResId);
								final String[] trackTypes = res.getStringArray(trackTypesResId);

								// Id and title go to the constructor; the remaining metadata is
								// copied so the expanded playlist keeps every field of the lazy
								// one.
								expander.artist = lazyPlaylist.artist;
								expander.genre = lazyPlaylist.genre;
								expander.album = lazyPlaylist.album;
								expander.year = lazyPlaylist.year;

								expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes)
										.build();
							}
						}
					}

					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, lazyPlaylistId);
					} else {
						boolean error = true;

						if (expandedPlaylist != null) {
							error = false;

							setStatus(PlaylistStatus.EXPANDED);
							// The audio service is told of the expanded playlist before the
							// broadcast goes out and before it replaces the current playlist.
							AudioService.onPlaylistExpanded(expandedPlaylist);

							if (expandedPlaylist != null) {
								final Intent response = new Intent();
								response.setAction(BROADCAST_PLAYLIST_EXPANDED);
								response.addCategory(Intent.CATEGORY_DEFAULT);

								setCurrentPlaylist(expandedPlaylist);

								response.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);

								broadcastManager.sendBroadcast(response);
							}

							// Saving moves the status on from EXPANDED to SAVING and then to SAVED
							// or ERROR_SAVING, so a poller may never see EXPANDED.
							if (saveAfterExpanding) {
								savePlaylist(expandedPlaylist, filename);
							}
						}

						if (error) {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, lazyPlaylistId);
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever playlist is current; a null playlist or a missing filename ends
				// as an ERROR_SAVING broadcast.
				final Playlist currentPlaylist = getCurrentPlaylist();
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(currentPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand
			}
		}
	}

	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist loadedPlaylist = null;

		loader = new Playlist.PlaylistStorage();
		if (loader != null) {
			try {
				// Age is measured from the moment the load began. With a limit of 86400000 and a
				// timestamp 90000000 ms before start, fileAge exceeds the limit and the status
				// becomes STALE; a negative age, meaning a timestamp in the future, is also stale.
				final long startTime = System.currentTimeMillis();
				loader.open(this, filename);

				if (!loader.hasFailed() && !loader.isCancelled()) {
					final long fileAge = startTime - loader.timestamp;

					if (maxAgeMillis > 0 && (fileAge < 0 || fileAge > maxAgeMillis)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						loadedPlaylist = loader.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// The audio service receives the playlist here, before onHandleIntent
						// checks for cancellation and broadcasts it.
						AudioService.onPlaylistLoaded(loadedPlaylist);
					}
				}
			} catch (final FileNotFoundException err) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (final IOException err) {
				err.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return loadedPlaylist;
	}

	private void savePlaylist(Playlist playlistToSave, String filename) {
		if (playlistToSave == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			// The save reuses the loader field, so a cancel from onStartCommand can set its
			// cancelMode, while onDestroy leaves it alone because the status is SAVING.
			loader = new Playlist.PlaylistStorage(playlistToSave);
			if (loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
				} catch (final IOException err) {
					err.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// Runs on the main thread before the intent is queued, so it can stop work already
			// running in onHandleIntent. The intent is still passed to super and later reaches
			// onHandleIntent, which ignores it.
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.cancelMode = Playlist.PlaylistStorage.CancelMode.CANCEL;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * commit writes synchronously, so a readStatus made by another component after this returns
	 * sees the new value.
	 */
	private void saveStatus(String key, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(SHARED_PREF_FILE, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Keeps the in-memory status, used in broadcasts, and the stored one, read by readStatus,
	 * equal.
	 */
	private void setStatus(PlaylistStatus nextStatus) {
		status = nextStatus;
		saveStatus(SHARED_PREF_STATUS, nextStatus);
	}

	private void broadcastError(String filename, String playlistId) {
		final Intent response = new Intent();
		response.setAction(BROADCAST_ERROR);
		response.addCategory(Intent.CATEGORY_DEFAULT);

		// Carries whatever status was set last, such as CANCELLED_LOADING or ERROR_SAVING, so
		// receivers can tell the failures apart.
		response.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			response.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			response.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}

		broadcastManager.sendBroadcast(response);
	}

	private void broadcastPlaylistSaved(String filename) {
		final Intent response = new Intent();
		response.setAction(BROADCAST_PLAYLIST_SAVED);
		response.addCategory(Intent.CATEGORY_DEFAULT);

		response.putExtra(EXTRA_FILENAME, filename);

		broadcastManager.sendBroadcast(response);
	}
}
