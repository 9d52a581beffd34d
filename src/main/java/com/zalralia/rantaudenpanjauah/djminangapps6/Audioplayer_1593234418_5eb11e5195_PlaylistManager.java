/*
 * An IntentService that loads, expands and saves a playlist on its worker thread and reports each
 * outcome as a LocalBroadcastManager broadcast. Each step's status is kept in a field and also
 * written to private SharedPreferences, so the static readers can query it from any context.
 * onHandleIntent dispatches on the action. LOAD reads a file through Playlist.PlaylistStorage with
 * an age check. EXPAND builds a new playlist from the loaded one plus four string-array resources
 * through Playlist.PlaylistBuilder, and may then save it. SAVE writes the static loadedPlaylist,
 * which load and expand replace. A CANCEL intent is handled in onStartCommand on the main thread,
 * where it sets a volatile flag and cancels the current loader and expander while the worker may
 * still be busy.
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

/**
 * Requests are queued by IntentService and handled one at a time, so a load, expand or save never
 * overlaps another inside onHandleIntent.
 */
public class Audioplayer_1593234418_5eb11e5195_PlaylistManager
        extends IntentService {

	// Intent actions
	private static final     String    ACTION_LOAD  = String.format("%s.Audioplayer_1593234418_5eb11e5195.PlaylistManager.action.LOAD", "com.zalralia.rantaudenpanjauah.djminangapps6" );

	private static final     String    ACTION_SAVE  = String.format("%s.Audioplayer_1593234418_5eb11e5195.PlaylistManager.action.SAVE", "com.zalralia.rantaudenpanjauah.djminangapps6" );

	private static final     String    ACTION_EXPAND  = String.format("%s.Audioplayer_1593234418_5eb11e5195.PlaylistManager.action.EXPAND", "com.zalralia.rantaudenpanjauah.djminangapps6" );

	private static final     String    ACTION_CANCEL  = String.format("%s.Audioplayer_1593234418_5eb11e5195.PlaylistManager.action.CANCEL", "com.zalralia.rantaudenpanjauah.djminangapps6" );


	/**
	 * Used both on incoming requests (the file to load, to save, or to save an expansion to) and
	 * on outgoing broadcasts, which echo the file name back.
	 */
	private static final     String    EXTRA_FILENAME = String.format("%s.PlaylistManager.extra.FILENAME", "com.zalralia.rantaudenpanjauah.djminangapps6");

	private static final     String    EXTRA_PLAYLIST_ID = String.format("%s.PlaylistManager.extra.PLAYLIST_ID", "com.zalralia.rantaudenpanjauah.djminangapps6");

	private static final     String    EXTRA_FILES_RES_ID = String.format("%s.PlaylistManager.extra.FILES_RES_ID", "com.zalralia.rantaudenpanjauah.djminangapps6");

	private static final     String    EXTRA_TITLES_RES_ID = String.format("%s.PlaylistManager.extra.TITLES_RES_ID", "com.zalralia.rantaudenpanjauah.djminangapps6");

	private static final     String    EXTRA_DESCRIPTIONS_RES_ID = String.format("%s.PlaylistManager.extra.DESCRIPTIONS_RES_ID", "com.zalralia.rantaudenpanjauah.djminangapps6");

	private static final     String    EXTRA_TRACK_TYPES_RES_ID = String.format("%s.PlaylistManager.extra.TRACK_TYPES_RES_ID", "com.zalralia.rantaudenpanjauah.djminangapps6");

	private static final     String    EXTRA_SAVE_AFTER_EXPANDING = String.format("%s.PlaylistManager.extra.SAVE_AFTER_EXPANDING", "com.zalralia.rantaudenpanjauah.djminangapps6");

	private static final     String    EXTRA_STATUS        = String.format("%s.PlaylistManager.extra.STATUS", "com.zalralia.rantaudenpanjauah.djminangapps6");

	/**
	 * A value of zero or less turns off the age check in loadPlaylist; when the extra is absent,
	 * onHandleIntent uses one day.
	 */
	private static final     String    EXTRA_MAX_AGE_MILLISECS = String.format("%s.PlaylistManager.extra.MAX_AGE_MILLISECS", "com.zalralia.rantaudenpanjauah.djminangapps6");


	// Broadcast actions
	private static final     String  BROADCAST_PREFIX = String.format("%s.Audioplayer_1593234418_5eb11e5195.PlaylistManager.broadcast", "com.zalralia.rantaudenpanjauah.djminangapps6");

	/**
	 * These are public so receivers can build filters for them; every broadcast sent here also
	 * carries CATEGORY_DEFAULT.
	 */
	public static final     String  BROADCAST_PLAYLIST_LOADED  = BROADCAST_PREFIX+".PLAYLIST_LOADED";

	public static final     String  BROADCAST_PLAYLIST_NOT_LOADED  = BROADCAST_PREFIX+".PLAYLIST_NOT_LOADED";

	public static final     String  BROADCAST_PLAYLIST_EXPANDED  = BROADCAST_PREFIX+".PLAYLIST_EXPANDED";

	public static final     String  BROADCAST_PLAYLIST_SAVED  = BROADCAST_PREFIX+".PLAYLIST_SAVED";

	public static final     String  BROADCAST_ERROR  = BROADCAST_PREFIX+".ERROR";


	/**
	 * The status lives in this private preferences file under PREF_STATUS, so readStatus works
	 * without a service instance.
	 */
	private static final    String  PREFS_NAME = "com.zalralia.rantaudenpanjauah.djminangapps6.Audioplayer_1593234418_5eb11e5195.PlaylistManager";

	private static final    String  PREF_STATUS = "STATUS";


	/**
	 * Written on the main thread by onStartCommand and read on the worker thread, hence volatile.
	 * Nothing resets it, so once set, every later load or expand handled by this instance ends as
	 * cancelled.
	 */
	private volatile        boolean                         cancelled;

	/**
	 * Set in onCreate; every broadcast helper uses it.
	 */
	private    LocalBroadcastManager     broadcastManager;

	// Warning: status value may not be accurate when called from methods other than onHandleIntent()
	private volatile        PlaylistStatus                  status = PlaylistStatus.UNKNOWN;

	/**
	 * Each load and save replaces it. It is kept in a field so that onStartCommand and onDestroy
	 * can set its cancel mode from the main thread.
	 */
	private volatile        Playlist.PlaylistStorage        loader;

	/**
	 * Kept in a field for the same reason as loader; only an expand request replaces it.
	 */
	private volatile        Playlist.PlaylistBuilder        expander;

	/**
	 * Static, so it outlives the service instance. Load and expand replace it, save and expand
	 * read it, and setLoadedPlaylist lets other classes set it.
	 */
	private static          Playlist                        loadedPlaylist;



	public Audioplayer_1593234418_5eb11e5195_PlaylistManager() {
		// The name is handed to IntentService for its worker thread.
		super("Audioplayer_1593234418_5eb11e5195_PlaylistManager");
	}

	/**
	 * Creates an intent that makes this service load the given playlist
	 * file, whatever its age.
	 *
	 * @see    IntentService
	 */

	static Intent createLoadIntent( Context context, String filename ) {
		final   Intent    intentLoad = new Intent(ACTION_LOAD,null, context, Audioplayer_1593234418_5eb11e5195_PlaylistManager.class);

		intentLoad.putExtra(EXTRA_FILENAME, filename);

		// Zero turns off the staleness check, whereas leaving the extra out would mean a one-day
		// limit.
		intentLoad.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

		return intentLoad;
	}

	/**
	 * Returns null when the loader is cancelled or has failed, or when the file is stale, missing
	 * or unreadable. The reason stays in status: STALE, NOT_FOUND or ERROR_LOADING, or still
	 * LOADING when the loader failed without throwing.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist    playlist = null;

		loader = new Playlist.PlaylistStorage();

		if( loader!= null ) {
			try {
				// now is sampled before open, so the time spent opening does not count toward the
				// file's age.
				long    now = System.currentTimeMillis();

				loader.open(this, filename);

				if( !loader.isCancelled() ) {
					if(!loader.hasFailed()) {
						long deltaAge = now-loader.timestamp;

						// Example: with the one-day default of 86,400,000 ms and a timestamp
						// 90,000,000 ms old, deltaAge exceeds the limit and the status becomes
						// STALE. A negative delta, from a timestamp in the future, is also STALE.
						if(maxAgeMillis>0 && (deltaAge < 0 || deltaAge > maxAgeMillis)) {
							setStatus(PlaylistStatus.STALE);
						}
						else {
							playlist = loader.readPlaylist(this);

							setStatus(PlaylistStatus.FRESH);

							// AudioService is told about the playlist before onHandleIntent sends
							// PLAYLIST_LOADED.
							AudioService.onPlaylistLoaded(playlist);
						}
					}
				}
			} catch (FileNotFoundException e) {
				// Only the status changes here; onHandleIntent then sees the null result and sends
				// PLAYLIST_NOT_LOADED carrying this status.
				setStatus( PlaylistStatus.NOT_FOUND );
			} catch (IOException e) {
				e.printStackTrace();
				setStatus( PlaylistStatus.ERROR_LOADING );
			}
		}

		return playlist;
	}

	/**
	 * Returns the status last persisted by any instance, or UNKNOWN if none has been stored yet.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus    status = PlaylistStatus.UNKNOWN;

		SharedPreferences sharedPreferences = context.getSharedPreferences(PREFS_NAME,  Context.MODE_PRIVATE );

		if(sharedPreferences != null && sharedPreferences.contains(PREF_STATUS)) {
			String statusName = sharedPreferences.getString(PREF_STATUS,  PlaylistStatus.UNKNOWN.name());

			status = PlaylistStatus.valueOf(statusName);
		}

		return status;
	}

	/**
	 * The result ends in a dot, so appending "action.LOAD" gives ACTION_LOAD and appending
	 * "broadcast" gives BROADCAST_PREFIX.
	 */
	public static String getActionPrefix() {
		return String.format("%s.Audioplayer_1593234418_5eb11e5195.PlaylistManager.", "com.zalralia.rantaudenpanjauah.djminangapps6");
	}
	/**
	 * Replaces the playlist that a later save or expand request works on.
	 */
	static void setLoadedPlaylist(Playlist playlist) {
		Audioplayer_1593234418_5eb11e5195_PlaylistManager.loadedPlaylist = playlist;
	}

	private void savePlaylist(Playlist playlistToSave, String filename) {
		// A null playlist or an empty file name fails before any storage object is created.
		if(playlistToSave == null || filename==null || "".equals(filename)) {
			setStatus( PlaylistStatus.ERROR_SAVING );
			broadcastError(filename, null);
			return;
		}

		// Set here as well as in the SAVE branch, because the expand path calls this method
		// directly.
		setStatus( PlaylistStatus.SAVING );

		// Because loader is replaced here, a cancel during the save reaches this storage, while
		// onDestroy leaves it alone as long as the status is SAVING.
		loader = new Playlist.PlaylistStorage(playlistToSave);

		if(loader != null) {
			try {
				loader.save(this, filename);
				setStatus( PlaylistStatus.SAVED );
				broadcastPlaylistSaved( filename );
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}

	/**
	 * After construction, every status change goes through here, so the field and the stored copy
	 * stay in step.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;

		saveStatus(PREF_STATUS, status);
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent  intent = new Intent();

		intent.setAction(  BROADCAST_PLAYLIST_SAVED  );
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra( EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	private void saveStatus(String prefKey, PlaylistStatus status) {
		SharedPreferences   sharedPreferences = this.getSharedPreferences(PREFS_NAME,  MODE_PRIVATE );

		if( sharedPreferences != null ) {
			SharedPreferences.Editor    editor = sharedPreferences.edit();

			if( editor != null ) {
				editor.putString(prefKey, status.name());

				// commit writes synchronously on the worker thread, so readStatus already returns
				// the new value when the next broadcast goes out.
				editor.commit();
			}
		}
	}

	/**
	 * Carries the current status name so receivers can tell which step failed; the file name and
	 * playlist id are added only when known.
	 */
	private void broadcastError( String filename, String playlistId ) {
		Intent  intent = new Intent();

		intent.setAction(  BROADCAST_ERROR  );
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		// Each caller sets the status just before calling, so this reflects the failure being
		// reported.
		intent.putExtra(EXTRA_STATUS, status.name() );

		if(filename != null) {
			intent.putExtra( EXTRA_FILENAME, filename );
		}

		if(playlistId != null) {
			intent.putExtra( EXTRA_PLAYLIST_ID, playlistId);
		}

		broadcastManager.sendBroadcast(intent);
	}

	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}

	static boolean isExpanding( ContextWrapper context ) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoading( ContextWrapper context ) {
		PlaylistStatus   status = readStatus(context);

		// EXPANDING counts as loading here and also as saving in isSaving.
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus    status = readStatus(context);

		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}	@Override
	public void onCreate() {
		super.onCreate();

		// Obtained once, so every broadcast from the worker thread stays inside the app.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}



	@Override
	public void onDestroy() {
		// A running or pending loader is switched to CANCEL unless the status is SAVING, so a save
		// in progress runs on. A running or pending expander is always cancelled.
		if(status != PlaylistStatus.SAVING && loader!=null) {
			if( loader.isRunning() || loader.isPending() ) {
				loader.cancelMode = Playlist.PlaylistStorage.CancelMode.CANCEL;
			}
		}

		if( expander != null ) {
			if( expander.isRunning() || expander.isPending() ) {
				expander.cancel();
			}
		}

		super.onDestroy();
	}

	/**
	 * Runs on the worker thread. LOAD, EXPAND and SAVE each first set a status so readers can see
	 * work in progress.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {

		if (intent != null) {
			final String    action = intent.getAction();

			if ( ACTION_LOAD.equals(action) ) {
				Playlist        playlist = null;

				setStatus( PlaylistStatus.LOADING );

				final String    filename = intent.getStringExtra(EXTRA_FILENAME);

				// Defaults to one day
				final long      maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,  DateUtils.DAY_IN_MILLIS);

				// A missing or empty file name fails here, and loader keeps whatever the previous
				// request left in it.
				if(filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError( filename, null);
				}
				else {
					playlist = loadPlaylist(filename, maxAgeMillis);

					// Cancellation is checked after loading and takes priority over any result, so
					// a playlist read before the cancel is dropped and loadedPlaylist keeps its
					// old value.
					if( cancelled || ( loader != null && loader.isCancelled() ) || (expander != null && expander.isCancelled()) ) {
						setStatus( PlaylistStatus.CANCELLED_LOADING );

						broadcastError( filename, null);
					}
					else if( playlist== null ) {
						// Reached for a stale, missing or unreadable file, or for a loader failure
						// that leaves the status at LOADING; receivers read the reason from the
						// STATUS extra.
						Intent  broadcast = new Intent();

						broadcast.setAction(  BROADCAST_PLAYLIST_NOT_LOADED  );

						broadcast.addCategory(Intent.CATEGORY_DEFAULT);

						broadcast.putExtra(EXTRA_STATUS, status.name() );

						broadcast.putExtra( EXTRA_FILENAME, filename );

						broadcastManager.sendBroadcast(broadcast);
					}
					else {
						if( playlist != null ) {
							Intent  broadcast = new Intent();

							broadcast.setAction(  BROADCAST_PLAYLIST_LOADED  );

							broadcast.addCategory(Intent.CATEGORY_DEFAULT);

							// loadedPlaylist is replaced before the broadcast goes out, so
							// receivers that call getLoadedPlaylist get the new playlist.
							loadedPlaylist = playlist;

							broadcast.putExtra( EXTRA_FILENAME, filename );
							broadcast.putExtra( EXTRA_PLAYLIST_ID, playlist.id );

							broadcastManager.sendBroadcast(broadcast);
						}
					}
				}
			}
			else if( ACTION_EXPAND.equals(action) ) {
				// Expansion starts from the loaded playlist; if none is loaded, it fails with an
				// error broadcast that carries neither a file name nor an id.
				setStatus( PlaylistStatus.EXPANDING );

				final Playlist      playlist = loadedPlaylist;

				if( playlist != null ) {
					String          sourcePlaylistId = playlist.id;

					final int       filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int       titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int       descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int       trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String    expandedPlaylistFilename = intent.getStringExtra(EXTRA_FILENAME);

					// An explicitly empty file name turns the save off; a null one still reaches
					// savePlaylist, which reports ERROR_SAVING.
					final boolean   saveAfterExpanding = !"".equals(expandedPlaylistFilename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					Playlist    expandedPlaylist = null;

					// A cancel seen before building skips the builder and returns without touching
					// loadedPlaylist.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					} else if (playlist != null) {
						final Resources resources = getResources();

						if (resources != null) {
							expander = new Playlist.PlaylistBuilder(playlist.id, playlist.title);

							if (expander != null) {

								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);

								expander.author = playlist.author;
								expander.artwork = playlist.artwork;
								expander.description = playlist.description;
								expander.copyright = playlist.copyright;

								// The four arrays are passed side by side to addTracks; build then
								// produces the playlist that replaces loadedPlaylist below.
								expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}

					// The builder's own cancel flag is checked after build, so a cancel during
					// addTracks or build discards the result.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, sourcePlaylistId);
					} else {
						if (expandedPlaylist != null) {
							setStatus(PlaylistStatus.EXPANDED);

							// AudioService is told before receivers get PLAYLIST_EXPANDED.
							AudioService.onPlaylistExpanded(expandedPlaylist);

							if (expandedPlaylist != null) {
								Intent broadcast = new Intent();

								broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);

								broadcast.addCategory(Intent.CATEGORY_DEFAULT);

								// From here on, save requests write the expanded playlist, not the
								// one originally loaded.
								loadedPlaylist = expandedPlaylist;

								broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);

								broadcastManager.sendBroadcast(broadcast);
							}

							// The save runs after the EXPANDED broadcast, so receivers can get
							// PLAYLIST_EXPANDED and then PLAYLIST_SAVED or ERROR for the same
							// request.
							if (saveAfterExpanding) {
								savePlaylist(expandedPlaylist, expandedPlaylistFilename);
							}
						} else {
							setStatus( PlaylistStatus.ERROR_EXPANDING );
							broadcastError(null, sourcePlaylistId);
						}
					}
				}
				else {
					setStatus( PlaylistStatus.ERROR_EXPANDING );
					broadcastError(null, null);
				}

			}
			else if (ACTION_SAVE.equals(action)) {
				setStatus( PlaylistStatus.SAVING );

				// loadedPlaylist may be null here, in which case savePlaylist reports
				// ERROR_SAVING.
				savePlaylist(loadedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			}
			else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand()
			}
		}
	}



	/**
	 * Runs on the main thread as each intent arrives, before it is queued, so a cancel takes
	 * effect while the worker is still busy with an earlier request.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		if( intent != null ) {
			if (ACTION_CANCEL.equals(intent.getAction()) ) {
				cancelled = true;

				if( loader != null ) {
					loader.cancelMode = Playlist.PlaylistStorage.CancelMode.CANCEL;
				}

				if( expander != null ) {
					expander.cancel();
				}

				// Stopping leads to onDestroy, which checks the loader and expander again.
				stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}
}
