package com.zalralia.rantaudenpanjauah.djminangapps6;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays the tracks of a playlist one at a time with a MediaPlayer. Commands come as started
 * intents named by the get...Action methods; every change is reported by local broadcast. A bound
 * client gets the service itself through a ServiceBinder.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
		MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener
{
	private enum State { STOPPED, PREPARING, PLAYING, PAUSED }

	private static final String PREFIX = "com.zalralia.rantaudenpanjauah.djminangapps6.";

	/**
	 * The service that asked a playlist manager for a playlist and waits for it. Only touched on
	 * the main thread.
	 */
	private static AudioService waiting;

	public int playerType;

	private LocalBroadcastManager broadcaster;
	private MediaPlayer player;
	private State state = State.STOPPED;
	private Playlist playlist;
	private AudioItem currentItem;
	private boolean resumePending;
	private String pendingPlaylistId;
	private int pendingTrack = -1;
	private PendingIntent pendingLoad;

	protected String getActionPrefix()
	{
		return PREFIX + "audio.action.";
	}

	public String getPlayAction()
	{
		return getActionPrefix() + "PLAY";
	}

	public String getPauseAction()
	{
		return getActionPrefix() + "PAUSE";
	}

	public String getStopAction()
	{
		return getActionPrefix() + "STOP";
	}

	public String getPreviousAction()
	{
		return getActionPrefix() + "PREVIOUS";
	}

	public String getNextAction()
	{
		return getActionPrefix() + "NEXT";
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		return new ServiceBinder<AudioService>(this);
	}

	/**
	 * PLAY without a valid TRACK_INDEX plays the playlist's current track; PLAY of the paused
	 * current track resumes it. A PLAY naming a playlist the service does not hold fires the
	 * intent's load intent and waits for onPlaylistLoaded.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		String action = intent.getAction();
		if (getPlayAction().equals(action)) {
			playerType = intent.getIntExtra(PREFIX + "extra.PLAYER_TYPE", playerType);
			int index = intent.getIntExtra(PREFIX + "extra.TRACK_INDEX", -1);
			String playlistId = intent.getStringExtra(PREFIX + "extra.PLAYLIST_ID");
			if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
				pendingPlaylistId = playlistId;
				pendingTrack = index;
				pendingLoad = intent.getParcelableExtra(PREFIX + "extra.PLAYLIST_LOAD_INTENT");
				waiting = this;
				send(pendingLoad);
			} else if (state == State.PAUSED && playlist != null && playlist.isCurrentIndex(index)) {
				player.start();
				setState(State.PLAYING);
			} else {
				play(index);
			}
		} else if (getPauseAction().equals(action)) {
			if (state == State.PLAYING) {
				player.pause();
				setState(State.PAUSED);
			}
		} else if (getStopAction().equals(action)) {
			stop();
		} else if (getPreviousAction().equals(action)) {
			if (playlist != null && playlist.previous())
				play(playlist.getCurrentIndex());
		} else if (getNextAction().equals(action)) {
			if (playlist != null && playlist.next(Playlist.ChangeSource.MANUAL))
				play(playlist.getCurrentIndex());
		}
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy()
	{
		release();
		if (waiting == this)
			waiting = null;
		super.onDestroy();
	}

	/**
	 * Called by a playlist manager on its worker thread with the playlist it has read. The
	 * service waiting for that playlist takes it and plays the asked track.
	 */
	public static void onPlaylistLoaded(final Playlist loaded)
	{
		if (loaded == null)
			return;
		new Handler(Looper.getMainLooper()).post(new Runnable()
		{
			@Override
			public void run()
			{
				AudioService service = waiting;
				if (service != null && service.pendingPlaylistId.equals(loaded.id)) {
					waiting = null;
					service.pendingPlaylistId = null;
					service.pendingLoad = null;
					service.setPlaylist(loaded);
					service.play(service.pendingTrack);
				}
			}
		});
	}

	/**
	 * Called by a playlist manager on its worker thread with the playlist it has just expanded
	 * (before the expanded one is saved). A service still waiting for that playlist, whose load
	 * found no usable file, asks once more: the manager runs that load after the save. Only
	 * once, so that a load that keeps failing does not start an expansion each time.
	 */
	public static void onPlaylistExpanded(final Playlist expanded)
	{
		if (expanded == null)
			return;
		new Handler(Looper.getMainLooper()).post(new Runnable()
		{
			@Override
			public void run()
			{
				AudioService service = waiting;
				if (service != null && service.pendingLoad != null && service.pendingPlaylistId.equals(expanded.id)) {
					PendingIntent load = service.pendingLoad;
					service.pendingLoad = null;
					send(load);
				}
			}
		});
	}

	private static void send(PendingIntent load)
	{
		try {
			load.send();
		} catch (PendingIntent.CanceledException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Moves the playlist to the track and starts preparing it. An asset is opened at the
	 * playlist's folder plus "/" plus its uri; anything else is played from its uri.
	 */
	private void play(int index)
	{
		if (playlist == null)
			return;
		playlist.setCurrentIndex(index);
		AudioItem item = playlist.getCurrentItem();
		if (item == null)
			return;
		release();
		currentItem = item;
		broadcast(new Intent(PREFIX + "broadcast.TRACK_CHANGED"));
		broadcast(new Intent(PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED"));
		player = new MediaPlayer();
		player.setOnPreparedListener(this);
		player.setOnCompletionListener(this);
		player.setOnErrorListener(this);
		try {
			if (item.isAsset()) {
				AssetFileDescriptor fd = getAssets().openFd(playlist.folder + "/" + item.uri);
				player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
				fd.close();
			} else {
				player.setDataSource(item.uri);
			}
		} catch (IOException e) {
			fail();
			return;
		}
		setState(State.PREPARING);
		player.prepareAsync();
	}

	/**
	 * With a resume pending, the track starts at the playlist's stored position.
	 */
	@Override
	public void onPrepared(MediaPlayer mp)
	{
		if (resumePending && playlist != null && playlist.position > 0)
			mp.seekTo(playlist.position);
		resumePending = false;
		mp.start();
		setState(State.PLAYING);
	}

	/**
	 * The playlist's repeat mode decides what follows: the same track, the next one (the first
	 * after the last with ALL_TRACKS), or nothing after the last with OFF.
	 */
	@Override
	public void onCompletion(MediaPlayer mp)
	{
		if (playlist != null && playlist.next(Playlist.ChangeSource.TRACK_ENDED)) {
			play(playlist.getCurrentIndex());
		} else {
			stop();
		}
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra)
	{
		fail();
		return true;
	}

	private void fail()
	{
		AudioItem item = currentItem;
		stop();
		Intent broadcast = new Intent(PREFIX + "broadcast.ERROR");
		broadcast.putExtra(PREFIX + "extra.ERROR_MESSAGE", getString(R.string.error_playing_track,
				item.title != null && item.title.length() > 0 ? item.title : item.uri));
		broadcast(broadcast);
	}

	private void stop()
	{
		release();
		setState(State.STOPPED);
		stopSelf();
	}

	private void release()
	{
		if (player != null) {
			player.release();
			player = null;
		}
	}

	private void setState(State newState)
	{
		if (state == newState)
			return;
		state = newState;
		Intent broadcast = new Intent(PREFIX + "broadcast.STATE_CHANGED");
		broadcast.putExtra(PREFIX + "extra.STATE", newState.name());
		broadcast.putExtra(PREFIX + "extra.PLAYER_TYPE", playerType);
		broadcast(broadcast);
	}

	private void broadcast(Intent broadcast)
	{
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcaster.sendBroadcast(broadcast);
	}

	public void setPlaylist(Playlist playlist)
	{
		this.playlist = playlist;
	}

	public Playlist getPlaylist()
	{
		return playlist;
	}

	/**
	 * The track last given to the player, which need not be the playlist's current one once the
	 * playlist has been replaced.
	 */
	public AudioItem getCurrentItem()
	{
		return currentItem;
	}

	/**
	 * Milliseconds into the loaded track, or -1 with no track loaded.
	 */
	public int getCurrentPosition()
	{
		return state == State.PLAYING || state == State.PAUSED ? player.getCurrentPosition() : -1;
	}

	/**
	 * The position to keep with the playlist: the player's, else the playlist's stored one.
	 */
	public int getPlaylistPosition()
	{
		int position = getCurrentPosition();
		if (position == -1)
			position = playlist != null ? playlist.position : 0;
		return position;
	}

	public void seekTo(int position)
	{
		if (state == State.PLAYING || state == State.PAUSED) {
			player.seekTo(position);
			Intent broadcast = new Intent(PREFIX + "broadcast.POSITION_CHANGED");
			broadcast.putExtra(PREFIX + "extra.SEEK_POSITION", position);
			broadcast(broadcast);
		}
	}

	/**
	 * A track being prepared counts as playing: it starts by itself once ready.
	 */
	public boolean isPlaying()
	{
		return state == State.PLAYING || state == State.PREPARING;
	}

	public boolean isPaused()
	{
		return state == State.PAUSED;
	}

	public boolean isStopped()
	{
		return state == State.STOPPED;
	}

	public boolean isActive()
	{
		return state != State.STOPPED;
	}

	/**
	 * Playing a remote file or a live stream from its address.
	 */
	public boolean isStreaming()
	{
		return isPlaying() && currentItem != null && currentItem.isRemote();
	}

	public String getNowPlayingText()
	{
		if (isActive() && currentItem.title != null && currentItem.title.length() > 0)
			return currentItem.title;
		return getString(R.string.no_track);
	}

	public void setRepeatMode(Playlist.RepeatMode repeatMode)
	{
		if (playlist != null)
			playlist.repeatMode = repeatMode;
	}

	public Playlist.RepeatMode getRepeatMode()
	{
		return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
	}

	public Playlist.ShuffleMode getShuffleMode()
	{
		return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
	}

	/**
	 * With a resume pending, the next track to start begins at the playlist's stored position
	 * instead of at 0.
	 */
	public void setResumePending(boolean resumePending)
	{
		this.resumePending = resumePending;
	}
}
