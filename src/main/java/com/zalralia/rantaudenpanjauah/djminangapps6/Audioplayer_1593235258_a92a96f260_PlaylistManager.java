package com.zalralia.rantaudenpanjauah.djminangapps6;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Loads, expands and saves the {@link Playlist} kept in memory and tracks the status of
 * these tasks.
 *
 * Because loading or expanding a {@link Playlist} runs on a worker thread, other
 * components stay informed through the status stored in the shared preferences and
 * through the local broadcasts this service sends.
 */
/**
 * Broadcasts sent:
 *
 * {@link #PLAYLIST_LOADED_BROADCAST}
 * {@link #PLAYLIST_NOT_LOADED_BROADCAST}
 * {@link #PLAYLIST_EXPANDED_BROADCAST}
 * {@link #PLAYLIST_SAVED_BROADCAST}
 * {@link #PLAYLIST_ERROR_BROADCAST}
 *
 */
public class Audioplayer_1593235258_a92a96f260_PlaylistManager extends IntentService {

    //
    // Actions
    //

    public static final String ACTION_PREFIX = getActionPrefix() + "action.";
    /**
     * Actions are matched by exact string in onStartCommand and onHandleIntent, so the prefix from
     * getActionPrefix must stay stable.
     */
    public static final String LOAD = ACTION_PREFIX + "LOAD";
    public static final String EXPAND = ACTION_PREFIX + "EXPAND";
    public static final String SAVE = ACTION_PREFIX + "SAVE";
    public static final String CANCEL = ACTION_PREFIX + "CANCEL";

    //
    // Broadcast intent action
    //

    public static final String BROADCAST_PREFIX = "com.zalralia.rantaudenpanjauah.djminangapps6.Audioplayer_1593235258_a92a96f260.PlaylistManager.broadcast.";
    public static final String PLAYLIST_LOADED_BROADCAST = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    public static final String PLAYLIST_NOT_LOADED_BROADCAST = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    public static final String PLAYLIST_SAVED_BROADCAST = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    public static final String PLAYLIST_EXPANDED_BROADCAST = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    public static final String PLAYLIST_ERROR_BROADCAST = BROADCAST_PREFIX + "ERROR";

    //
    // Extras
    //

    public static final String EXTRAS_PREFIX = "com.zalralia.rantaudenpanjauah.djminangapps6.PlaylistManager.extra.";
    /**
     * These keys are always used with EXTRAS_PREFIX prepended, both when putting and when reading
     * extras.
     */
    public static final String FILENAME = "FILENAME";
    public static final String FILES_RES_ID = "FILES_RES_ID";
    public static final String TITLES_RES_ID = "TITLES_RES_ID";
    public static final String DESCRIPTIONS_RES_ID = "DESCRIPTIONS_RES_ID";
    public static final String TRACK_TYPES_RES_ID = "TRACK_TYPES_RES_ID";
    public static final String MAX_AGE_MILLISECS = "MAX_AGE_MILLISECS";
    public static final String SAVE_AFTER_EXPANDING = "SAVE_AFTER_EXPANDING";
    public static final String STATUS = "STATUS";
    public static final String PLAYLIST_ID = "PLAYLIST_ID";

    /*
     * Instance fields
     */

    private volatile boolean cancelled;
    private android.support.v4.content.LocalBroadcastManager broadcastManager;
    private static Playlist loadedPlaylist = null;

    /**
     * Volatile because onStartCommand and onDestroy read these on the main thread while
     * onHandleIntent assigns them on the worker thread.
     */
    private volatile Playlist.PlaylistStorage fileStorage;
    private volatile Playlist.PlaylistBuilder expander;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audioplayer_1593235258_a92a96f260_PlaylistManager() {
        super("Audioplayer_1593235258_a92a96f260_PlaylistManager");
    }

    /**
     * Builds an intent that makes this service load the given playlist file without
     * checking its age.
     *
     * @see android.app.IntentService
     */
    static Intent loadIntent(Context ctxt, String filename) {
        // An explicit component intent, so only this service receives it.
        Intent intent = new Intent(LOAD, null, ctxt, Audioplayer_1593235258_a92a96f260_PlaylistManager.class);
        intent.putExtra(EXTRAS_PREFIX + FILENAME, filename);
        // 0L turns off the age check in loadPlaylist. Without this extra, onHandleIntent applies a
        // one-day limit.
        intent.putExtra(EXTRAS_PREFIX + MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Loads a playlist from a local file.
     *
     * @param filename Name of the playlist file to load.
     * @param maxAgeInMillis Maximum age of the file, in milliseconds; an older file is reported as stale. Use {@code 0L} to skip this check.
     *
     * @return The loaded {@link Playlist}, or {@code null}
     *
     */
    private Playlist loadPlaylist(String filename, long maxAgeInMillis) {
        Playlist playlist = null;
        fileStorage = new Playlist.PlaylistStorage();

        if (fileStorage != null) {
            try {
                // The time is taken before loading, so time spent in load does not add to the
                // file's age.
                long now = System.currentTimeMillis();
                fileStorage.open(this, filename);

                if(fileStorage.isCancelled() || fileStorage.hasFailed()) {
                    return playlist;
                }

                long age = now - fileStorage.timestamp;
                // The age is checked only for a positive limit. Example: with a limit of 86400000
                // (one day), a file modified 25 hours earlier has an age of 90000000, so the
                // status is STALE and null is returned. A modification time later than now gives a
                // negative age and is also STALE.
                if (maxAgeInMillis > 0L) {
                    if (age < 0L || age > maxAgeInMillis) {
                        setStatus(PlaylistStatus.STALE);
                        return playlist;
                    }
                }

                playlist = fileStorage.readPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                // The loaded playlist is also handed to AudioService.
                AudioService.onPlaylistLoaded(playlist);
            }
            catch (FileNotFoundException fnfe) {
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }


    /**
     * Returns the {@link PlaylistStatus} last stored by this service.
     */
    static PlaylistStatus readStatus(ContextWrapper ctxt) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // The preferences name must match the one in saveStatus, or readers never see the statuses
        // written there.
        SharedPreferences prefs = ctxt.getSharedPreferences("com.zalralia.rantaudenpanjauah.djminangapps6.Audioplayer_1593235258_a92a96f260.PlaylistManager", Context.MODE_PRIVATE);
        if(prefs != null && prefs.contains(STATUS)) {
            // valueOf throws IllegalArgumentException if the stored string names no PlaylistStatus
            // constant.
            status = PlaylistStatus.valueOf(prefs.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    public static String getActionPrefix() {
        return "com.zalralia.rantaudenpanjauah.djminangapps6.Audioplayer_1593235258_a92a96f260.PlaylistManager.";
    }

    /**
     * Sets the {@link Playlist} kept in memory.
     *
     * @param playlist Current {@link Playlist}
     */
    static void setLoadedPlaylist(Playlist playlist) {
        Audioplayer_1593235258_a92a96f260_PlaylistManager.loadedPlaylist = playlist;
    }

    /**
     * Save a <code>Playlist</code> to local storage.
     *
     * @param playlist Playlist to be saved
     * @param filename Name of the file to save to
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist, or a null or empty filename, skips saving and falls through to
        // ERROR_SAVING with an error broadcast.
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            fileStorage = new Playlist.PlaylistStorage(playlist);
            if (fileStorage == null) {
                return;
            }
            try {
                fileStorage.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(filename);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Reached both on rejected input and after an IOException from save.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Keeps the given status and stores it in the shared preferences, where other
     * components read it.
     *
     *
     * @param status Current {@link PlaylistStatus}.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        // The status is persisted as well as kept in the field, because isLoading, isSaving and
        // isExpanding read only the stored value.
        saveStatus(STATUS, status);
    }


    /**
     * Broadcasts a save completed event with the name of the saved file.
     *
     * @see #PLAYLIST_SAVED_BROADCAST
     */
    private void broadcastSaved(String filename) {
        Intent broadcast = new Intent();
        broadcast.setAction(PLAYLIST_SAVED_BROADCAST);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRAS_PREFIX + FILENAME, filename);
        this.broadcastManager.sendBroadcast(broadcast);
    }

    private void saveStatus(String key, PlaylistStatus value) {
        SharedPreferences prefs = getSharedPreferences("com.zalralia.rantaudenpanjauah.djminangapps6.Audioplayer_1593235258_a92a96f260.PlaylistManager", Context.MODE_PRIVATE);
        if(prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null) {
                editor.putString(key, value.name());
                // commit writes synchronously, so the status is stored before any broadcast that
                // follows it. Receivers of that broadcast then read the new status.
                editor.commit();
            }
        }
    }

    /**
     * Broadcast an error event with the current status code and, when known, the
     * file name and the playlist id involved.
     *
     * @param filename playlist file involved, or {@code null}
     * @param playlistId id of the playlist involved, or {@code null}
     *
     * @see #PLAYLIST_ERROR_BROADCAST
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction(PLAYLIST_ERROR_BROADCAST);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // This sends the status field, so callers set the error status before calling this method.
        broadcast.putExtra(EXTRAS_PREFIX + STATUS, status.name());
        if(filename != null)
            broadcast.putExtra(EXTRAS_PREFIX + FILENAME, filename);
        if(playlistId != null)
            broadcast.putExtra(EXTRAS_PREFIX + PLAYLIST_ID, playlistId);
        this.broadcastManager.sendBroadcast(broadcast);
    }

    /**
     *
     * @return The loaded playlist
     */
    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    /**
     * Returns true when this service is expanding a {@link Playlist}.
     *
     * @param ctxt context used to read the stored status
     */
    static boolean isExpanding(ContextWrapper ctxt) {
        return PlaylistStatus.EXPANDING == readStatus(ctxt);
    }

    /**
     * Returns true when this service is loading or expanding a new
     * {@link Playlist}.
     *
     * @param ctxt context used to read the stored status
     *
     * @return boolean notifying whether or not this service is
     * busy building a playlist.
     */
    static boolean isLoading(ContextWrapper ctxt) {
        PlaylistStatus status = readStatus(ctxt);
        // EXPANDING counts as both loading and saving, since an expand may end in a save.
        return PlaylistStatus.LOADING == status ||
                PlaylistStatus.EXPANDING == status;
    }

    /**
     * Returns true when this service is saving or expanding the current
     * {@link Playlist}.
     *
     * @param ctxt context used to read the stored status
     *
     * @return boolean notifying whether or not this service is saving a
     * file to local storage or expanding the playlist.
     */
    static boolean isSaving(ContextWrapper ctxt) {
        PlaylistStatus status = readStatus(ctxt);
        return PlaylistStatus.SAVING == status ||
                PlaylistStatus.EXPANDING == status;
    }


    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is not cancelled on destroy; only load work is.
        if (PlaylistStatus.SAVING != status) {
            if (fileStorage != null && (fileStorage.isRunning() || fileStorage.isPending())) {
                fileStorage.cancelMode = Playlist.PlaylistStorage.CancelMode.CANCEL;
            }
        }

        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * This method is invoked on the worker thread with a request to process. Only
     * one Intent is processed at a time, but the processing happens on a
     * worker thread that runs independently from other application logic.
     * So, if this code takes a long time, it will hold up other requests to
     * the same service, but it will not hold up anything else.
     * When all requests have been handled, the IntentService stops itself.
     *
     * @param intent The value passed to {@link
     *               android.content.Context#startService(android.content.Intent)}.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent is ignored.
        if (intent == null) { return; }

        final String ACTION = intent.getAction();

        if (LOAD.equals(ACTION)) {
            // This local shadows the static field, which is why the static one is written through
            // the class name below.
            final Playlist loadedPlaylist;
            // LOADING is stored before the filename is checked, so isLoading turns true at once.
            setStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra(EXTRAS_PREFIX + FILENAME);
            // defaults to one day
            final long maxAgeMillis = intent.getLongExtra(EXTRAS_PREFIX + MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

            if(filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }

            loadedPlaylist = loadPlaylist(filename, maxAgeMillis);

            // CANCEL is handled in onStartCommand on the main thread while this worker runs, so
            // cancellation is checked only after the load returns.
            if(cancelled || (fileStorage != null && fileStorage.isCancelled()) || (expander != null && expander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }

            // The status extra carries the status that loadPlaylist left, such as STALE or
            // NOT_FOUND.
            if(loadedPlaylist == null) {
                final Intent broadcast = new Intent();

                broadcast.setAction(PLAYLIST_NOT_LOADED_BROADCAST);
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                broadcast.putExtra(EXTRAS_PREFIX + STATUS, status.name());
                broadcast.putExtra(EXTRAS_PREFIX + FILENAME, filename);
                this.broadcastManager.sendBroadcast(broadcast);

            }
            else if(loadedPlaylist != null) {
                final Intent broadcast = new Intent();

                broadcast.setAction(PLAYLIST_LOADED_BROADCAST);
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                Audioplayer_1593235258_a92a96f260_PlaylistManager.loadedPlaylist = loadedPlaylist;
                broadcast.putExtra(EXTRAS_PREFIX + FILENAME, filename);
                broadcast.putExtra(EXTRAS_PREFIX + PLAYLIST_ID, loadedPlaylist.id);
                this.broadcastManager.sendBroadcast(broadcast);
            }
        }
        else if (EXPAND.equals(ACTION)) {
            setStatus(PlaylistStatus.EXPANDING);
            // This works on the playlist held in memory. Without a prior LOAD, the expand fails
            // with ERROR_EXPANDING.
            Playlist current = loadedPlaylist;
            Playlist expanded = null;
            String playlistId = null;

            if(current != null) {
                playlistId = current.id;
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }

            // All four resource ids are required. A missing extra gives 0, and getStringArray
            // throws Resources.NotFoundException for it.
            final int FILES_ID = intent.getIntExtra(EXTRAS_PREFIX + FILES_RES_ID, 0);
            final int TITLES_ID = intent.getIntExtra(EXTRAS_PREFIX + TITLES_RES_ID, 0);
            final int DESCRIPTIONS_ID = intent.getIntExtra(EXTRAS_PREFIX + DESCRIPTIONS_RES_ID, 0);
            final int TRACK_TYPES_ID = intent.getIntExtra(EXTRAS_PREFIX + TRACK_TYPES_RES_ID, 0);
            final String filename = intent.getStringExtra(EXTRAS_PREFIX + FILENAME);
            // With the flag set, a missing filename still gives true here. savePlaylist then
            // rejects it and broadcasts ERROR_SAVING.
            final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRAS_PREFIX + SAVE_AFTER_EXPANDING, false);

            if(cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }
            else if(current != null) {

                Resources r = getResources();

                if(r != null) {
                    expander = new Playlist.PlaylistBuilder(current.id, current.title);
                    if (expander != null) {
                        String[] filenames = r.getStringArray(FILES_ID);
                        String[] titles = r.getStringArray(TITLES_ID);
                        String[] descriptions = r.getStringArray(DESCRIPTIONS_ID);
                        String[] trackTypes = r.getStringArray(TRACK_TYPES_ID);

                        // The playlist's metadata is copied so the expanded playlist keeps it.
                        expander.category = current.category;
                        expander.source = current.source;
                        expander.description = current.description;
                        expander.sortOrder = current.sortOrder;

                        expanded = expander
                                .addTracks(filenames, titles, descriptions, trackTypes)
                                .build();
                    }
                }
            }

            if(expander != null && expander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }

            if(expanded != null) {
                setStatus(PlaylistStatus.EXPANDED);
                AudioService.onPlaylistExpanded(expanded);
                if(expanded != null) {
                    final Intent broadcast = new Intent();

                    broadcast.setAction(PLAYLIST_EXPANDED_BROADCAST);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    // The expanded playlist replaces the one in memory, so a later SAVE writes the
                    // expanded version.
                    Audioplayer_1593235258_a92a96f260_PlaylistManager.loadedPlaylist = expanded;
                    broadcast.putExtra(EXTRAS_PREFIX + PLAYLIST_ID, expanded.id);
                    this.broadcastManager.sendBroadcast(broadcast);
                }

                // This runs after the EXPANDED broadcast, so listeners hear of the expand before
                // the save result.
                if(saveAfterExpanding) {
                    savePlaylist(expanded, filename);
                }
            }
            else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }

        }
        else if (SAVE.equals(ACTION)) {
            setStatus(PlaylistStatus.SAVING);

            final String filename = intent.getStringExtra(EXTRAS_PREFIX + FILENAME);

            // With nothing loaded, loadedPlaylist is null and savePlaylist reports ERROR_SAVING.
            savePlaylist(loadedPlaylist, filename);
        }
        else if (CANCEL.equals(ACTION)) {
            // cancelling is handled in onStartCommand
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if(intent != null) {
            final String ACTION = intent.getAction();
            // CANCEL must act here because onHandleIntent handles intents one at a time; there it
            // would wait until the running task ends.
            if (CANCEL.equals(ACTION)) {
                cancelled = true;

                if(fileStorage != null) fileStorage.cancelMode = Playlist.PlaylistStorage.CancelMode.CANCEL;

                if(expander != null) expander.cancel();

                // Stopping the service leads to onDestroy, which cancels remaining load and expand
                // work as well.
                stopSelf();

            }
        }
        return super.onStartCommand(intent,flags,startId);
    }

}
