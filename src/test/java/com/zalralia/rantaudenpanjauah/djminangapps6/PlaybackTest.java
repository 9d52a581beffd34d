/*
 * Tests playback on the soundboard screen, driven through its rows, control buttons, repeat
 * indicator and lifecycle, and through a PLAY intent sent to AudioService. Every local broadcast
 * the player sends is recorded as a short string, so tests can assert on the exact order of
 * events. Each test calls launch(), then checks the SoundboardService's state, its now-playing
 * text and which row is activated. Simulated time is advanced on the main looper to finish tracks
 * or to reach a scheduled player error. The last two tests attach a pending load intent for the
 * saved playlist file, so AudioService can load a playlist it does not hold before it plays.
 */
package com.zalralia.rantaudenpanjauah.djminangapps6;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * Playback as the soundboard drives it: rows, control buttons, repeat modes, errors, leaving the
 * screen, and a play request for a playlist the player does not hold.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest
{
	/**
	 * Shared prefix of every action and extra; it ends with a dot so "broadcast." or "extra." can
	 * be appended directly.
	 */
	private static final String APP = "com.zalralia.rantaudenpanjauah.djminangapps6.";
	/**
	 * The saved playlist file that the screen reads at start and that the load intent in
	 * requestPlay names; the missing-asset test writes its own playlist here before launch.
	 */
	private static final String PLAYLIST_FILE = "Audioplayer_1593234926_012a5ff1b4_playlist.json";
	/**
	 * Id that requestPlay sends and that the test then expects AudioService's playlist to carry
	 * once the load is done.
	 */
	private static final String PLAYLIST_ID = "Audioplayer_1593234926_012a5ff1b4/playlist_3";

	private Host host;
	private Audioplayer_1593234926_012a5ff1b4 screen;
	private SoundboardService player;
	/** The player's broadcasts, as "ACTION" or "STATE_CHANGED state". */
	private final List<String> heard = new ArrayList<String>();

	@Before
	public void listen()
	{
		host = new Host();
		IntentFilter filter = new IntentFilter();
		for (String action : new String[] { "STATE_CHANGED", "TRACK_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "POSITION_CHANGED", "ERROR" })
			filter.addAction(APP + "broadcast." + action);
		// An intent matches only if every one of its categories is in the filter, so this lets
		// through broadcasts that carry CATEGORY_DEFAULT; intents with no category match anyway.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		// Registered in @Before, ahead of launch(), so the broadcasts from the very first tap are
		// captured.
		LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver()
		{
			@Override
			public void onReceive(Context context, Intent intent)
			{
				// Strips the prefix and adds the STATE extra when it is present: a STATE_CHANGED
				// broadcast with state PLAYING is recorded as "STATE_CHANGED PLAYING", and
				// TRACK_CHANGED with no state as "TRACK_CHANGED".
				String action = intent.getAction().substring((APP + "broadcast.").length());
				String state = intent.getStringExtra(APP + "extra.STATE");
				heard.add(state != null ? action + " " + state : action);
			}
		}, filter);
	}

	private void launch() throws Exception
	{
		screen = host.launch();
		// The service is looked up only after the screen has started, so player is null until
		// launch() runs.
		player = host.service(SoundboardService.class);
	}

	/**
	 * The list, laid out as a frame would, so that its rows are bound.
	 */
	private RecyclerView list()
	{
		RecyclerView list = (RecyclerView)screen.findViewById(R.id.recycler);
		list.measure(0, 0);
		// Without a measure and layout pass, findViewHolderForAdapterPosition returns null for
		// unbound rows; 5000 pixels of height gives room for every row of the five-track list.
		list.layout(0, 0, 1000, 5000);
		return list;
	}

	private void tapRow(int index)
	{
		list().findViewHolderForAdapterPosition(index).itemView.performClick();
		host.settle();
	}

	private void press(int id)
	{
		screen.findViewById(id).performClick();
		host.settle();
	}

	private void elapse(long millis)
	{
		// Advances the paused main looper's clock by millis and runs every task that falls due in
		// that time, such as a track's completion.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
		host.settle();
	}

	private boolean rowIsCurrent(int index)
	{
		return list().findViewHolderForAdapterPosition(index).itemView.isActivated();
	}

	private String playing()
	{
		// Returns a fixed text when nothing plays, so a failed assertEquals shows the state
		// instead of a stale title.
		return player.isPlaying() ? player.getNowPlayingText() : "not playing";
	}

	@Test
	public void tappingATrackPlaysItAndMarksItsRow() throws Exception
	{
		launch();
		tapRow(1);
		assertEquals("Middle tone", playing());
		assertTrue(rowIsCurrent(1));
		// A fresh start is expected to broadcast the track change and its text first, then
		// PREPARING before PLAYING.
		assertEquals("[TRACK_CHANGED, NOW_PLAYING_TEXT_CHANGED, STATE_CHANGED PREPARING, STATE_CHANGED PLAYING]", heard.toString());

		// A track of the expanded folder entry is opened below the folder.
		tapRow(4);
		// Rows 3 and 4 hold chime_1 and chime_2, the tracks that come from the expanded folder
		// entry.
		assertEquals("chime_2", playing());
		assertFalse(rowIsCurrent(1));
		assertTrue(rowIsCurrent(4));
		assertFalse(heard.contains("ERROR"));
	}

	@Test
	public void controlButtonsPlayPauseResumeAndStop() throws Exception
	{
		launch();
		// With no track chosen yet, play starts the first row.
		press(R.id.play);
		assertEquals("Low tone", playing());
		elapse(300);
		press(R.id.pause);
		assertTrue(player.isPaused());
		int paused = player.getCurrentPosition();
		assertTrue(paused >= 300);
		elapse(500);
		// While paused the position stays frozen: 500 more milliseconds leave it unchanged.
		assertEquals(paused, player.getCurrentPosition());

		// Play on the paused current track goes on from where it was.
		press(R.id.play);
		assertEquals("Low tone", playing());
		assertTrue(player.getCurrentPosition() >= paused);

		press(R.id.stop);
		assertTrue(player.isStopped());
		// Stop resets the position to -1 and the text to the no_track string.
		assertEquals(-1, player.getCurrentPosition());
		assertEquals(screen.getString(R.string.no_track), player.getNowPlayingText());
	}

	@Test
	public void prevAndNextPlayTheNeighbouringTrack() throws Exception
	{
		launch();
		tapRow(1);
		press(R.id.next);
		assertEquals("High tone", playing());
		assertTrue(rowIsCurrent(2));
		press(R.id.prev);
		press(R.id.prev);
		assertEquals("Low tone", playing());
		// Trace: row 1 gives Middle tone, next gives High tone, prev gives Middle tone, prev gives
		// Low tone on row 0, and this prev wraps to chime_2 on the last row; the following next
		// wraps back to row 0.
		press(R.id.prev);
		assertEquals("chime_2", playing());
		press(R.id.next);
		assertEquals("Low tone", playing());
	}

	@Test
	public void prevAndNextOnlyMoveTheCursorWhileThePlayerHoldsAnotherPlaylist() throws Exception
	{
		launch();
		// The player now holds a different, empty playlist, so the buttons move only the screen's
		// cursor: two nexts end on row 2 and one prev on row 1.
		player.setPlaylist(new Playlist.PlaylistBuilder("other", "Other").build());
		press(R.id.next);
		press(R.id.next);
		assertTrue(rowIsCurrent(2));
		press(R.id.prev);
		assertTrue(rowIsCurrent(1));
		assertTrue(player.isStopped());
		// Nothing has been broadcast since the receiver was registered, not even by setPlaylist.
		assertTrue(heard.isEmpty());
	}

	@Test
	public void theRepeatModeDecidesWhatFollowsAFinishedTrack() throws Exception
	{
		launch();
		// Off: the next track, and nothing after the last one.
		tapRow(3);
		elapse(1000);
		assertEquals("chime_2", playing());
		elapse(1000);
		assertTrue(player.isStopped());
		assertTrue(rowIsCurrent(4));

		// One track: the same track starts again.
		press(R.id.indicator_repeat);
		// The indicator press has set ONE_TRACK, the first step of the cycle from OFF.
		tapRow(2);
		// Cleared after the tap, so only the restart's broadcasts remain; they match those of a
		// fresh start.
		heard.clear();
		elapse(1000);
		assertEquals("High tone", playing());
		assertEquals("[TRACK_CHANGED, NOW_PLAYING_TEXT_CHANGED, STATE_CHANGED PREPARING, STATE_CHANGED PLAYING]", heard.toString());

		// All tracks: the first follows the last.
		press(R.id.indicator_repeat);
		// The second press has set ALL_TRACKS, so finishing the last row wraps to row 0.
		tapRow(4);
		elapse(1000);
		assertEquals("Low tone", playing());
		assertTrue(rowIsCurrent(0));
	}

	@Test
	public void aTrackMissingFromTheAssetsShowsTheErrorOnScreen() throws Exception
	{
		// A saved playlist, fresh enough for the screen to load it at start, names a lost file.
		Playlist saved = new Playlist.PlaylistBuilder(PLAYLIST_ID, "Saved").addTracks(
				new String[] { "low_tone.wav", "lost.wav" }, new String[] { "Low tone", "Lost" },
				new String[] { "", "" }, new String[] { "asset", "asset" }).build();
		// The file is written before launch, so the screen starts with this two-track list; row 1
		// then names an asset that does not exist.
		new Playlist.PlaylistStorage(saved).save(host.app, PLAYLIST_FILE);
		launch();
		tapRow(1);
		assertTrue(player.isStopped());
		assertTrue(heard.contains("ERROR"));
		// The error text replaces the title as "Unable to play " followed by the track title.
		assertEquals("Unable to play Lost", ((TextView)screen.findViewById(R.id.track_title)).getText().toString());
	}

	@Test
	public void aPlayerErrorStopsPlaybackAndShowsTheError() throws Exception
	{
		launch();
		// A 1000 ms track with no preparation delay, failing with an I/O error 200 ms in.
		ShadowMediaPlayer.MediaInfo failing = new ShadowMediaPlayer.MediaInfo(1000, 0);
		failing.scheduleErrorAtOffset(200, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
		// The provider hands this media info to every data source set after this point.
		ShadowMediaPlayer.setMediaInfoProvider(source -> failing);
		tapRow(0);
		// Playback starts normally; the error comes only once the 200 ms have run.
		assertEquals("Low tone", playing());
		elapse(200);
		assertTrue(player.isStopped());
		assertEquals("Unable to play Low tone", ((TextView)screen.findViewById(R.id.track_title)).getText().toString());
	}

	@Test
	public void leavingTheScreenStopsPlayback() throws Exception
	{
		launch();
		tapRow(0);
		// onUserLeaveHint, onPause and onDestroy are each checked on their own; resume() returns
		// the activity to the foreground before the third tap.
		host.controller.userLeaving();
		host.settle();
		assertTrue(player.isStopped());

		tapRow(1);
		host.controller.pause();
		host.settle();
		assertTrue(player.isStopped());

		host.controller.resume();
		tapRow(2);
		host.controller.destroy();
		host.settle();
		assertTrue(player.isStopped());
	}

	/**
	 * The play request that the soundboard's download item hands to the cache service, sent as
	 * the cache service sends it once the file is there.
	 */
	private void requestPlay(int track) throws PendingIntent.CanceledException
	{
		Intent play = new Intent(APP + "audio.action.PLAY", null, host.app, AudioService.class);
		play.putExtra(APP + "extra.TRACK_INDEX", track);
		play.putExtra(APP + "extra.PLAYER_TYPE", 1);
		play.putExtra(APP + "extra.PLAYLIST_ID", PLAYLIST_ID);
		play.putExtra(APP + "extra.PLAYLIST_MANAGER_PREFIX", Audioplayer_1593234926_012a5ff1b4_PlaylistManager.getActionPrefix());
		// The load intent is wrapped as a PendingIntent, so the receiving service can start the
		// playlist manager's load itself.
		play.putExtra(APP + "extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(host.app, 7,
				Audioplayer_1593234926_012a5ff1b4_PlaylistManager.createLoadIntent(host.app, PLAYLIST_FILE), 0));
		// Sending it starts AudioService with the play request, as the cache service does once the
		// file has arrived.
		PendingIntent.getService(host.app, 8, play, 0).send();
		host.settle();
	}

	@Test
	public void aPlayRequestForAnotherPlaylistLoadsItThenPlaysTheTrack() throws Exception
	{
		launch();
		requestPlay(2);
		AudioService audio = host.service(AudioService.class);
		assertTrue(audio.isPlaying());
		assertEquals("High tone", audio.getNowPlayingText());
		assertEquals(PLAYLIST_ID, audio.getPlaylist().id);
		// Five tracks means the expanded playlist that the screen saved at start, with its folder
		// entry already replaced by its chimes.
		assertEquals(5, audio.getPlaylist().size());
	}

	@Test
	public void aPlaylistWithNoSavedFileIsLoadedAgainOnceTheScreenHasExpandedIt() throws Exception
	{
		launch();
		// The file is removed after the screen has expanded and saved the list, so the request can
		// no longer read it from disk.
		host.app.deleteFile(PLAYLIST_FILE);
		requestPlay(3);
		AudioService audio = host.service(AudioService.class);
		assertEquals("chime_1", audio.isPlaying() ? audio.getNowPlayingText() : "not playing");
	}
}
