/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. Every phase is recorded through setStatus, both
 * in a volatile field and in private SharedPreferences, so other components can poll progress with
 * getStatus and the is... helpers. A load reads a file through Playlist.PlaylistStorage, rejects
 * it when too old, and on success makes it the static current playlist. An expand rebuilds the
 * current playlist's tracks from four string-array resources, tells AudioService, publishes the
 * result and can save it. A cancel request is acted on in onStartCommand on the main thread, so it
 * can reach a loader or builder that the worker is still using.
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

public class Audioplayer_1593234926_012a5ff1b4_PlaylistManager extends IntentService {

	/**
	 * ACTION_CANCEL is handled in onStartCommand before queueing; the other three actions are
	 * dispatched in onHandleIntent.
	 */
	private final static String ACTION_LOAD = "com.zalralia.rantaudenpanjauah.djminangapps6.Audioplayer_1593234926_012a5ff1b4.PlaylistManager.action.LOAD";
	private final static String ACTION_SAVE = "com.zalralia.rantaudenpanjauah.djminangapps6.Audioplayer_1593234926_012a5ff1b4.PlaylistManager.action.SAVE";
	private final static String ACTION_EXPAND = "com.zalralia.rantaudenpanjauah.djminangapps6.Audioplayer_1593234926_012a5ff1b4.PlaylistManager.action.EXPAND";
	private final static String ACTION_CANCEL = "com.zalralia.rantaudenpanjauah.djminangapps6.Audioplayer_1593234926_012a5ff1b4.PlaylistManager.action.CANCEL";
	
	private final static String EXTRA_FILENAME = "com.zalralia.rantaudenpanjauah.djminangapps6.PlaylistManager.extra.FILENAME";
	private final static String EXTRA_PLAYLIST_ID = "com.zalralia.rantaudenpanjauah.djminangapps6.PlaylistManager.extra.PLAYLIST_ID";
	private final static String EXTRA_FILES_RES_ID = "com.zalralia.rantaudenpanjauah.djminangapps6.PlaylistManager.extra.FILES_RES_ID";
	private final static String EXTRA_TITLES_RES_ID = "com.zalralia.rantaudenpanjauah.djminangapps6.PlaylistManager.extra.TITLES_RES_ID";
	private final static String EXTRA_DESCRIPTIONS_RES_ID = "com.zalralia.rantaudenpanjauah.djminangapps6.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private final static String EXTRA_TRACK_TYPES_RES_ID = "com.zalralia.rantaudenpanjauah.djminangapps6.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private final static String EXTRA_SAVE_AFTER_EXPANDING = "com.zalralia.rantaudenpanjauah.djminangapps6.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private final static String EXTRA_MAX_AGE_MILLISECS = "com.zalralia.rantaudenpanjauah.djminangapps6.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private final static String EXTRA_STATUS = "com.zalralia.rantaudenpanjauah.djminangapps6.PlaylistManager.extra.STATUS";
	
	private final static String BROADCAST_PLAYLIST_LOADED = "com.zalralia.rantaudenpanjauah.djminangapps6.Audioplayer_1593234926_012a5ff1b4.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private final static String BROADCAST_PLAYLIST_SAVED = "com.zalralia.rantaudenpanjauah.djminangapps6.Audioplayer_1593234926_012a5ff1b4.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private final static String BROADCAST_PLAYLIST_EXPANDED = "com.zalralia.rantaudenpanjauah.djminangapps6.Audioplayer_1593234926_012a5ff1b4.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private final static String BROADCAST_PLAYLIST_NOT_LOADED = "com.zalralia.rantaudenpanjauah.djminangapps6.Audioplayer_1593234926_012a5ff1b4.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private final static String BROADCAST_ERROR = "com.zalralia.rantaudenpanjauah.djminangapps6.Audioplayer_1593234926_012a5ff1b4.PlaylistManager.broadcast.ERROR";
	
	/**
	 * Serves as the preferences file name and, with a dot added, as the prefix of every action and
	 * broadcast string above; the extra keys use a different prefix.
	 */
	private static final String PREFS_NAME = "com.zalralia.rantaudenpanjauah.djminangapps6.Audioplayer_1593234926_012a5ff1b4.PlaylistManager";
    
    private static final String PREFS_KEY_STATUS = "STATUS";

	/**
	 * Static, so it outlives any one service instance; broadcastPlaylistLoaded and
	 * broadcastPlaylistExpanded replace it, and ACTION_SAVE and ACTION_EXPAND read it.
	 */
	private static Playlist currentPlaylist = null;
	
	/**
	 * These fields are volatile because onStartCommand and onDestroy run on the main thread while
	 * onHandleIntent runs on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;	
	private volatile Playlist.PlaylistStorage loader;
	private volatile Playlist.PlaylistBuilder builder;
	private volatile boolean cancelled;
	
	private LocalBroadcastManager broadcastManager;
	
	/**
	 * Reads the persisted value, so it reflects the last setStatus of any service instance;
	 * without a stored key it returns UNKNOWN.
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		PlaylistStatus retval = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains(PREFS_KEY_STATUS)) {
				retval = PlaylistStatus.valueOf(prefs.getString(PREFS_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
			}
		}
		return retval;
	}
	
	static Playlist getCurrent() {
		return currentPlaylist;
	}
	
	static void setCurrent(Playlist currentPlaylist) {
		Audioplayer_1593234926_012a5ff1b4_PlaylistManager.currentPlaylist = currentPlaylist;
	}
	
	/**
	 * A max age of 0 turns off the age check in loadPlaylist, so a file of any age is loaded;
	 * without this extra, onHandleIntent falls back to 24 hours.
	 */
	static Intent createLoadIntent(Context context, String fileName) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1593234926_012a5ff1b4_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, fileName);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	/**
	 * Matches the action and broadcast strings but not the extra keys.
	 */
	public static String getActionPrefix() {
		return PREFS_NAME + ".";
	}
	
    static boolean isExpanding(ContextWrapper contextWrapper) {
    	return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }
    
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
    	PlaylistStatus status = getStatus(contextWrapper);
    	return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
    	PlaylistStatus status = getStatus(contextWrapper);
    	return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }
    
    public Audioplayer_1593234926_012a5ff1b4_PlaylistManager() {
        super("Audioplayer_1593234926_012a5ff1b4_PlaylistManager");
    }
    
    @Override
    public void onCreate() {
    	super.onCreate();
    	
    	// prepare broadcast manager so we can send information back to callers
    	broadcastManager = LocalBroadcastManager.getInstance(this);
    }
    
    /**
     * The loader is left alone while saving so that a write in progress is not aborted; a builder
     * is cancelled in any phase.
     */
    @Override
    public void onDestroy() {
    	// cancel loading and building using provided facilities
    	if (status != PlaylistStatus.SAVING && loader != null) {
    		if (loader.isPending() || loader.isRunning()) loader.cancelMode = Playlist.PlaylistStorage.CancelMode.CANCEL;  // abort only if NOT done
    	}
    	if (builder != null) {
    		if (builder.isPending() || builder.isRunning()) builder.cancel();  // abort only if NOT done
    	}
		super.onDestroy();
    }
    
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
            	// Persisted before any work so that isLoadingOrExpanding is true while the file is
            	// read.
            	setStatus(PlaylistStatus.LOADING);
            	final String fileName = intent.getStringExtra(EXTRA_FILENAME);
            	// The default of 24 * 60 * 60 * 1000 is 86,400,000 ms.
            	final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
            	if (fileName != null && !"".equals(fileName)) {
	            	Playlist loadedPlaylist = loadPlaylist(fileName, maxAgeMillisecs);
	            	// Checked after loading, so a playlist that did load is still discarded and
	            	// reported as an error once any cancel flag is set; the builder may be left
	            	// from an earlier expand in this instance.
	            	if (cancelled || loader != null && loader.isCancelled() || builder != null && builder.isCancelled()) {
	            		setStatus(PlaylistStatus.CANCELLED_LOADING);
	            		broadcastError(fileName, null);
	            		return;
	            	}
	            	// A null result covers STALE, NOT_FOUND and ERROR_LOADING, and also a
	            	// cancelled or failed open, which leaves the status at LOADING; the not-loaded
	            	// broadcast carries whichever status is current.
	            	if (loadedPlaylist != null) {
	            		broadcastPlaylistLoaded(fileName, loadedPlaylist);
	            	}
	            	else {
	            		broadcastPlaylistNotLoaded(fileName);
	            	}
            	}
            	else {
            		// Reached for a null or empty file name.
            		setStatus(PlaylistStatus.ERROR_LOADING);
            		broadcastError(fileName, null);
            	}
            }
            else if (ACTION_EXPAND.equals(action)) {
            	setStatus(PlaylistStatus.EXPANDING);
            	// Expanding needs a playlist already set by an earlier load or expand.
            	Playlist current = getCurrent();
            	if (current != null) {
	            	String playlistId = current.id;
	            	Playlist expandedPlaylist = null;
	            	// All four resource ids must be supplied: a missing id defaults to 0, and
	            	// getStringArray throws Resources.NotFoundException for it.
	            	final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
	            	final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
	            	final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
	            	final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
	            	final String fileName = intent.getStringExtra(EXTRA_FILENAME);
	            	// A null name passes this test; savePlaylist then rejects it and reports
	            	// ERROR_SAVING.
	            	final boolean saveAfterExpanding = !"".equals(fileName) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
	            	// The flag is read only here; a cancel that arrives during the build is seen
	            	// through builder.isCancelled below.
	            	if (cancelled) {
	            		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	            		broadcastError(null, current.id);
	            		return;
	            	}
	            	else if (current != null) {
	            		Resources res = getResources();
	            		if (res != null) {
							// Stored in the field so that onStartCommand or onDestroy can cancel
							// it mid-build. The new playlist keeps the current id, title,
							// description, artwork, author and genre; only the tracks come from
							// resources.
							builder = new Playlist.PlaylistBuilder(current.id, current.title); 
							if (builder != null) {
								final String[] files = res.getStringArray(filesResId);
								final String[] titles = res.getStringArray(titlesResId);
								final String[] descriptions = res.getStringArray(descriptionsResId);
								final String[] trackTypes = res.getStringArray(trackTypesResId);
								builder.description = current.description;
								builder.artwork = current.artwork;
								builder.author = current.author;
								builder.genre = current.genre;
								expandedPlaylist = builder.addTracks(files, titles, descriptions, trackTypes).build();
							}
	            		}
	            	}
	            	// Tested before the null check so a playlist from a cancelled build is never
	            	// published.
	            	if (builder != null && builder.isCancelled()) {
	            		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	            		broadcastError(null, playlistId);
	            	}
	            	else if (expandedPlaylist != null) {
	            		// The status is EXPANDED before AudioService and receivers hear of it; the
	            		// optional save then moves it on to SAVING and SAVED or ERROR_SAVING.
	            		setStatus(PlaylistStatus.EXPANDED);
	                    AudioService.onPlaylistExpanded(expandedPlaylist);
	            		broadcastPlaylistExpanded(expandedPlaylist);
	            		if (saveAfterExpanding) {
	            			savePlaylist(expandedPlaylist, fileName);
	            		}
	            	}
	            	else {
	            		setStatus(PlaylistStatus.ERROR_EXPANDING);
	            		broadcastError(null, playlistId);
	            	}
            	}
            	else {
            		setStatus(PlaylistStatus.ERROR_EXPANDING);
            		broadcastError(null, null);
            	}
            }
            else if (ACTION_SAVE.equals(action)) {
            	// A null current playlist or an empty or null name ends in ERROR_SAVING inside
            	// savePlaylist.
            	setStatus(PlaylistStatus.SAVING);
            	final Playlist current = getCurrent();
            	final String fileName = intent.getStringExtra(EXTRA_FILENAME);
            	savePlaylist(current, fileName);
            }
            else if (ACTION_CANCEL.equals(action)) {
            	// do nothing
            }
                        
        }
    }
    
    /**
     * Runs on the main thread as each request arrives, before it is queued, so a cancel can reach
     * work in progress. The cancel intent is still queued and ignored by onHandleIntent, and the
     * cancelled flag stays set for the rest of this instance.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	if (intent != null) {
	    	String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
            	cancelled = true;
	    		if (loader != null) loader.cancelMode = Playlist.PlaylistStorage.CancelMode.CANCEL;
	    		if (builder != null) builder.cancel();
	    		stopSelf();
            }
    	}
    	return super.onStartCommand(intent, flags, startId);
    }
    
    /**
     * The storage object goes into the loader field so a cancel can set its cancel mode while open
     * or readPlaylist runs.
     */
    private Playlist loadPlaylist(final String fileName, final long maxAgeMillisecs) {
		Playlist retval = null;
		loader = new Playlist.PlaylistStorage();
		if (loader != null) {
			try {
				// Taken before open, so the time spent opening does not count toward the age.
				final long tsNow = System.currentTimeMillis();
				loader.open(this, fileName);
				// A cancelled or failed open returns null without changing the status.
				if (! loader.isCancelled() && ! loader.hasFailed()) {
					final long age = tsNow - loader.timestamp;
					// For example, a 24-hour limit of 86,400,000 ms and a file written two hours
					// ago give an age of 7,200,000 ms, so it is read; a timestamp later than now
					// gives a negative age and STALE unless the limit is 0 or less.
					if (maxAgeMillisecs <= 0 || (age >= 0 && age <= maxAgeMillisecs)) {
						retval = loader.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
                        // AudioService hears of the playlist before the loaded broadcast goes out.
                        AudioService.onPlaylistLoaded(retval);
					}
					else {
						setStatus(PlaylistStatus.STALE);
					}
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return retval;
    }
    
    /**
     * Sets SAVING itself so it also serves the save step after an expand. Every path except a
     * successful save falls through to ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(final Playlist playlist, final String fileName) {
        if (playlist != null && fileName != null && !"".equals(fileName)) {
        	setStatus(PlaylistStatus.SAVING);
	        loader = new Playlist.PlaylistStorage(playlist);
	        if (loader != null) {
	        	try {
					loader.save(this, fileName);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(fileName);
					return;
				} catch (IOException e) {
					e.printStackTrace();
				}
	        }
        }
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(fileName, null);
    }
    
	/**
	 * Uses commit, which writes synchronously, so getStatus in another component sees the new
	 * value at once.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus(PREFS_KEY_STATUS, status);
	}
	
	private void saveStatus(String key, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * The current playlist is replaced before sending, so receivers can call getCurrent for it.
	 */
	private void broadcastPlaylistLoaded(final String fileName, final Playlist playlist) {
		if (playlist != null) {
			Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_LOADED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
            setCurrent(playlist);
            intent.putExtra(EXTRA_FILENAME, fileName);
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(intent);
		}
	}
	
	/**
	 * The status extra tells receivers why nothing was loaded, for example STALE or NOT_FOUND.
	 */
	private void broadcastPlaylistNotLoaded(final String fileName) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		intent.putExtra(EXTRA_FILENAME, fileName);
		broadcastManager.sendBroadcast(intent);
	}
	
	/**
	 * The file name and playlist id are added only when non-null, so receivers must handle either
	 * being absent.
	 */
	private void broadcastError(final String fileName, final String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (fileName != null) intent.putExtra(EXTRA_FILENAME, fileName);
		if (playlistId != null) intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(intent);
	}
	
	private void broadcastPlaylistSaved(final String fileName) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, fileName);
		broadcastManager.sendBroadcast(intent);
	}
	
	/**
	 * Like the loaded broadcast, this makes the playlist current before receivers are told.
	 */
	private void broadcastPlaylistExpanded(final Playlist playlist) {
		if (playlist != null) {
			Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			setCurrent(playlist);
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist != null ? playlist.id : null);
			broadcastManager.sendBroadcast(intent);
		}
	}
	
}
