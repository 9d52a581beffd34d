/*
 * Drives the first soundboard screen as a user would: launch, the track list, the options menu,
 * row long-press menus, share intents, and restarts through close() followed by launch().
 * savedFile writes a playlist file with a back-dated timestamp, so a test controls whether the
 * screen uses that file or expands the playlist from resources again. Assertions read the
 * adapter's titles, menu state, toasts, started share intents and the SoundboardService's repeat
 * mode. The repeat mode and the list position are expected to survive a close and relaunch on the
 * same Host.
 */
package com.zalralia.rantaudenpanjauah.djminangapps6;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The soundboard screen, started as the launcher starts it, with its services live.
 */
@RunWith(RobolectricTestRunner.class)
public class SoundboardTest
{
	private static final String FILE = "Audioplayer_1593234926_012a5ff1b4_playlist.json";
	/**
	 * One hour in milliseconds: 60 * 60 * 1000 = 3,600,000.
	 */
	private static final long HOUR = 60 * 60 * 1000;
	/**
	 * Used as the uri of a stream item; the tests expect it to appear in the shared text.
	 */
	private static final String RADIO = "http://127.0.0.1/radio.mp3";

	private final Host host = new Host();
	private Audioplayer_1593234926_012a5ff1b4 screen;

	private void launch() throws Exception
	{
		screen = host.launch();
	}

	/**
	 * Leaves the screen as a press on Back does.
	 */
	private void close()
	{
		// Runs onPause, onStop and onDestroy in that order, as Back does.
		host.controller.pause().stop().destroy();
		host.settle();
	}

	private RecyclerView list()
	{
		return (RecyclerView)screen.findViewById(R.id.recycler);
	}

	/**
	 * Scrolls the row into sight, as a user does before touching it.
	 */
	private View row(int index)
	{
		// Scrolling and settling make RecyclerView bind the row; without this,
		// findViewHolderForAdapterPosition returns null for rows off screen.
		list().scrollToPosition(index);
		host.settle();
		return list().findViewHolderForAdapterPosition(index).itemView;
	}

	private List<String> titles()
	{
		List<String> titles = new ArrayList<String>();
		// Titles come from the adapter's items, so rows that have not been laid out still count.
		for (int i = 0; i < list().getAdapter().getItemCount(); i++)
			titles.add(((TrackListAdapter)list().getAdapter()).getItem(i).title);
		return titles;
	}

	private Menu menu()
	{
		return shadowOf(screen).getOptionsMenu();
	}

	private void select(int itemId)
	{
		// Flags 0 run the item as if the user had selected it.
		menu().performIdentifierAction(itemId, 0);
		host.settle();
	}

	private void tap(View view)
	{
		view.performClick();
		host.settle();
	}

	private String sent()
	{
		// Takes the next started activity from the shadow's queue, so each call checks a different
		// share intent.
		Intent intent = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, intent.getAction());
		return intent.getStringExtra(Intent.EXTRA_TEXT);
	}

	private AlertDialog longPress(int index)
	{
		row(index).performLongClick();
		// The row's long press is expected to open an AlertDialog, which becomes the latest one.
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private static List<String> items(AlertDialog menu)
	{
		List<String> items = new ArrayList<String>();
		for (int i = 0; i < shadowOf(menu).getAdapter().getCount(); i++)
			items.add(shadowOf(menu).getAdapter().getItem(i).toString());
		return items;
	}

	private static AudioItem item(String uri, String title, AudioItem.Type type, String artist, String album, String year)
	{
		// Description is empty; artist, album and year may be null to test how share text skips
		// them.
		AudioItem item = new AudioItem(uri, title, "", type);
		item.artist = artist;
		item.album = album;
		item.year = year;
		return item;
	}

	/**
	 * Leaves a playlist file as an earlier run of the screen saved it, the given age ago.
	 */
	private void savedFile(long age, AudioItem... items) throws Exception
	{
		Context app = host.app;
		// The items are copied into an ArrayList; with no items the saved playlist is empty.
		Playlist playlist = new Playlist("Audioplayer_1593234926_012a5ff1b4/playlist_3", null, new ArrayList<AudioItem>(Arrays.asList(items)));
		new Playlist.PlaylistStorage(playlist).save(app, FILE);
		File file = app.getFileStreamPath(FILE);
		JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
		// Back-dates the saved timestamp by age, so the screen's age check sees the file as that
		// old: 23 * HOUR is 82,800,000 ms before now.
		json.put("timestamp", System.currentTimeMillis() - age);
		Files.write(file.toPath(), json.toString().getBytes(StandardCharsets.UTF_8));
	}

	@Test
	public void firstStartShowsTitleAndExpandedPlaylistAndSavesIt() throws Exception
	{
		launch();

		assertEquals("Soundboard", screen.getSupportActionBar().getTitle());
		// With no saved file, the folder entry is expanded into chime_1 and chime_2, and the
		// result is saved with status SAVED.
		assertEquals(Arrays.asList("Low tone", "Middle tone", "High tone", "chime_1", "chime_2"), titles());
		assertEquals("Middle tone", ((TextView)row(1).findViewById(R.id.row_title)).getText().toString());
		assertTrue(host.app.getFileStreamPath(FILE).exists());
		assertEquals(PlaylistStatus.SAVED, Audioplayer_1593234926_012a5ff1b4_PlaylistManager.getStatus(host.app));
		// The refresh item shows no loading view once the start-up work is done.
		assertFalse(menu().findItem(R.id.refresh).isActionViewExpanded());
	}

	@Test
	public void savedFileIsUsedWithinADayAndAnOlderOneIsExpandedAgain() throws Exception
	{
		savedFile(23 * HOUR, item("low_tone.wav", "Saved tone", AudioItem.Type.ASSET, null, null, null));
		launch();
		assertEquals(Arrays.asList("Saved tone"), titles());

		close();
		savedFile(25 * HOUR, item("low_tone.wav", "Saved tone", AudioItem.Type.ASSET, null, null, null));
		launch();
		// A 23-hour-old file is used as it stands, but a 25-hour-old one is replaced by the five
		// expanded tracks.
		assertEquals(5, titles().size());
	}

	@Test
	public void refreshExpandsThePlaylistAgainWhileShowingItsLoadingState() throws Exception
	{
		savedFile(HOUR, item("low_tone.wav", "Saved tone", AudioItem.Type.ASSET, null, null, null));
		launch();

		menu().performIdentifierAction(R.id.refresh, 0);
		// Checked before settling: the loading view shows while the expand is still queued, and it
		// collapses once the new list arrives.
		assertTrue(menu().findItem(R.id.refresh).isActionViewExpanded());
		host.settle();

		assertEquals("Low tone", titles().get(0));
		assertFalse(menu().findItem(R.id.refresh).isActionViewExpanded());
	}

	@Test
	public void repeatButtonCyclesAndMenuModeIsCheckedAfterARestart() throws Exception
	{
		launch();
		SoundboardService player = host.service(SoundboardService.class);
		View repeat = screen.findViewById(R.id.indicator_repeat);
		List<String> toasts = new ArrayList<String>();
		List<Playlist.RepeatMode> modes = new ArrayList<Playlist.RepeatMode>();
		// From OFF, three taps cycle ONE_TRACK, ALL_TRACKS and back to OFF, each with its own
		// toast.
		for (int i = 0; i < 3; i++) {
			tap(repeat);
			toasts.add(ShadowToast.getTextOfLatestToast());
			modes.add(player.getRepeatMode());
		}
		assertEquals(Arrays.asList("Repeating current song", "Repeating all songs", "Repeat is off"), toasts);
		assertEquals(Arrays.asList(Playlist.RepeatMode.ONE_TRACK, Playlist.RepeatMode.ALL_TRACKS, Playlist.RepeatMode.OFF), modes);

		select(R.id.repeat_mode_single);
		assertEquals(Playlist.RepeatMode.ONE_TRACK, player.getRepeatMode());

		close();
		launch();
		// After the restart the menu checks the mode that was saved, and the next tap carries on
		// from it to ALL_TRACKS.
		assertTrue(menu().findItem(R.id.repeat_mode_single).isChecked());
		assertFalse(menu().findItem(R.id.repeat_mode_off).isChecked());
		assertEquals(Playlist.RepeatMode.ONE_TRACK, player.getRepeatMode());
		tap(screen.findViewById(R.id.indicator_repeat));
		assertEquals("Repeating all songs", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void longPressOpensTheRowMenuWhoseShareSendsTheTrackText() throws Exception
	{
		// The four items cover the share text: all details in brackets, a null artist left out, a
		// stream followed by its uri, and an empty title replaced by the file name.
		savedFile(HOUR, item("song.wav", "Song", AudioItem.Type.ASSET, "Band", "Hits", "1999"),
				item("b.wav", "B-side", AudioItem.Type.ASSET, null, "Hits", "2001"),
				item(RADIO, "Radio", AudioItem.Type.STREAM, null, null, null),
				item("untitled.wav", "", AudioItem.Type.ASSET, null, null, null));
		launch();

		AlertDialog menu = longPress(0);
		assertEquals("Song", shadowOf(menu).getTitle().toString());
		assertEquals(Arrays.asList("Set as ringtone", "Set as notification sound", "Set as alarm sound", "Share"), items(menu));
		List<String> texts = new ArrayList<String>();
		for (int i = 0; i < 4; i++) {
			// Item 3 is Share in every row menu.
			shadowOf(longPress(i)).clickOnItem(3);
			host.settle();
			texts.add(sent());
		}
		assertEquals(Arrays.asList("Listening to Song (Band, Hits, 1999)", "Listening to B-side (Hits, 2001)",
				"Listening to Radio " + RADIO, "Listening to untitled.wav"), texts);

		// A device without a phone offers no ringtone
		shadowOf((TelephonyManager)host.app.getSystemService(Context.TELEPHONY_SERVICE)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
		// Without a phone, the row menu drops its ringtone item.
		assertEquals(Arrays.asList("Set as notification sound", "Set as alarm sound", "Share"), items(longPress(0)));
	}

	@Test
	public void optionsShareSendsNowPlayingTextElseCurrentTrackElseAppName() throws Exception
	{
		savedFile(HOUR, item("low_tone.wav", "Song", AudioItem.Type.ASSET, "Band", "Hits", "1999"),
				item(RADIO, "Radio", AudioItem.Type.STREAM, null, null, null));
		launch();

		// Trace: before playing, share uses the current track with its details; after tapping row
		// 0 it uses the now-playing text "Song", without details; after the stream on row 1 it
		// adds the stream's uri.
		select(R.id.share);
		assertEquals("Listening to Song (Band, Hits, 1999)", sent());
		tap(row(0));
		select(R.id.share);
		assertEquals("Listening to Song", sent());
		tap(row(1));
		select(R.id.share);
		assertEquals("Listening to Radio " + RADIO, sent());

		close();
		// An empty saved playlist leaves no track at all, so share falls back to the app's name.
		savedFile(HOUR);
		launch();
		select(R.id.share);
		assertEquals("Listening to DJ Minang", sent());
	}

	@Test
	public void goToCurrentTrackShowsItsToastAndStopStopsPlayback() throws Exception
	{
		launch();
		tap(row(0));
		SoundboardService player = host.service(SoundboardService.class);
		assertTrue(player.isPlaying());

		select(R.id.goto_current_track);
		// The test expects this toast even while row 0 is playing.
		assertEquals("No current track", ShadowToast.getTextOfLatestToast());
		select(R.id.stop);
		assertTrue(player.isStopped());
	}

	@Test
	public void listPositionIsSavedOnPauseAndRestoredWhenTheListShowsAgain() throws Exception
	{
		// Forty rows, enough that row 20 can sit at the top of the list.
		AudioItem[] items = new AudioItem[40];
		for (int i = 0; i < items.length; i++)
			items[i] = item("t" + i + ".wav", "Track " + i, AudioItem.Type.ASSET, null, null, null);
		savedFile(HOUR, items);
		launch();
		((LinearLayoutManager)list().getLayoutManager()).scrollToPositionWithOffset(20, 0);
		// Offset 0 puts row 20 at the top edge, so after the relaunch it is the first completely
		// visible row.
		host.settle();

		close();
		launch();

		// The position saved during close() must be applied once the list shows again after
		// launch.
		assertEquals(20, ((LinearLayoutManager)list().getLayoutManager()).findFirstCompletelyVisibleItemPosition());
	}
}
