/*
 * Runs the same tests against each of the five playlist manager classes, with one parameterized
 * run per class. Each row gives the class name prefix and the names of that manager's static
 * setter, getter and status reader, which are called by reflection because those names differ
 * between classes. Work is requested by starting the manager as a service with SAVE, LOAD, EXPAND
 * or CANCEL intents carrying a filename extra. The manager's local broadcasts are recorded as
 * "ACTION STATUS" strings and compared, in order, at the end of each test.
 */
package com.zalralia.rantaudenpanjauah.djminangapps6;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Each of the five playlist managers, driven by intents as the host delivers them.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerTest
{
	private static final String APP = "com.zalralia.rantaudenpanjauah.djminangapps6.";
	/**
	 * Unlike the actions, the extras carry no manager name, so one prefix serves all five classes.
	 */
	private static final String EXTRA = APP + "PlaylistManager.extra.";

	/**
	 * "{0}" names each run after its class.
	 */
	@Parameters(name = "{0}")
	public static List<Object[]> managers()
	{
		// Columns follow the constructor: class prefix, setter, getter, status reader.
		return Arrays.asList(new Object[][] {
				{ "Audioplayer_1593234926_012a5ff1b4", "setCurrent", "getCurrent", "getStatus" },
				{ "Audioplayer_1593234663_bcd342d9a5", "setCurrentPlaylist", "getCurrentPlaylist", "readStatus" },
				{ "Audioplayer_1593233619_da992c0fa6", "setCurrentPlaylist", "getCurrentPlaylist", "readStatus" },
				{ "Audioplayer_1593234418_5eb11e5195", "setLoadedPlaylist", "getLoadedPlaylist", "readStatus" },
				{ "Audioplayer_1593235258_a92a96f260", "setLoadedPlaylist", "getLoadedPlaylist", "readStatus" } });
	}

	private final String name;
	private final Class<?> manager;
	private final String setter;
	private final String getter;
	private final String status;
	private Host host;
	private final List<String> received = new ArrayList<String>();

	public PlaylistManagerTest(String name, String setter, String getter, String status) throws Exception
	{
		this.name = name;
		// Throws ClassNotFoundException, failing the run, if no class exists with this name plus
		// "_PlaylistManager".
		this.manager = Class.forName(APP + name + "_PlaylistManager");
		this.setter = setter;
		this.getter = getter;
		this.status = status;
	}

	@Before
	public void listen()
	{
		host = new Host();
		IntentFilter filter = new IntentFilter();
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		for (String action : new String[] { "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_SAVED", "PLAYLIST_EXPANDED", "ERROR" })
			filter.addAction(APP + name + ".PlaylistManager.broadcast." + action);
		LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver()
		{
			@Override
			public void onReceive(Context context, Intent intent)
			{
				String action = intent.getAction();
				// Keeps the text after the last dot; a broadcast without a STATUS extra gives
				// null, so it is recorded as, for example, "PLAYLIST_SAVED null".
				received.add(action.substring(action.lastIndexOf('.') + 1) + " "
						+ intent.getStringExtra(EXTRA + "STATUS"));
			}
		}, filter);
	}

	private Intent intent(String action, String fileName)
	{
		// Explicit intent to the manager class, with that manager's own action name.
		return new Intent(APP + name + ".PlaylistManager.action." + action, null, host.app, manager)
				.putExtra(EXTRA + "FILENAME", fileName);
	}

	private void send(String action, String fileName)
	{
		host.app.startService(intent(action, fileName));
	}

	private Object call(String method, Object... args) throws Exception
	{
		// Matches by name only and invokes the first declared method found with that name;
		// invoke(null, ...) works here only because these methods are static.
		for (java.lang.reflect.Method m : manager.getDeclaredMethods()) {
			if (m.getName().equals(method)) {
				m.setAccessible(true);
				return m.invoke(null, args);
			}
		}
		throw new NoSuchMethodException(method);
	}

	private Playlist.PlaylistBuilder builder()
	{
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(host.app);
		// The expanded playlist takes this path as its folder, as the expand test checks.
		builder.path = "Audioplayer_1593234926_012a5ff1b4/playlist_3";
		return builder;
	}

	private PlaylistStatus status() throws Exception
	{
		return (PlaylistStatus)call(status, (ContextWrapper)host.app);
	}

	@Test
	public void savesAndLoadsByAge() throws Exception
	{
		Playlist saved = builder().fromResources(host.app, R.array.Audioplayer_1593234926_012a5ff1b4_track_files,
				R.array.Audioplayer_1593234926_012a5ff1b4_track_titles,
				R.array.Audioplayer_1593234926_012a5ff1b4_track_descriptions,
				R.array.Audioplayer_1593234926_012a5ff1b4_track_types).build();
		// A non-zero current index is set so the test can see that it survives a save and load.
		saved.setCurrentIndex(1);
		call(setter, saved);
		send("SAVE", "list.json");
		host.settle();
		assertEquals(PlaylistStatus.SAVED, status());

		// The cast passes one null argument; a bare null would be taken as a null varargs array.
		// Clearing it first means the getter later shows only what LOAD produced.
		call(setter, (Playlist)null);
		// The file was saved moments before, well inside the 60000 ms limit, so the load reports
		// FRESH.
		host.app.startService(intent("LOAD", "list.json").putExtra(EXTRA + "MAX_AGE_MILLISECS", 60000L));
		host.settle();
		Playlist loaded = (Playlist)call(getter);
		assertTrue(loaded.matches(saved));
		assertEquals(1, loaded.getCurrentIndex());
		assertEquals(saved.getItem(1).description, loaded.getItem(1).description);
		assertEquals(PlaylistStatus.FRESH, status());

		// After 5 ms the file is older than the 1 ms limit, so the load gives STALE and a
		// NOT_LOADED broadcast.
		Thread.sleep(5);
		host.app.startService(intent("LOAD", "list.json").putExtra(EXTRA + "MAX_AGE_MILLISECS", 1L));
		host.settle();
		assertEquals(PlaylistStatus.STALE, status());
		send("LOAD", "missing.json");
		host.settle();
		assertEquals(PlaylistStatus.NOT_FOUND, status());
		// Overwrites the file with text that is not a playlist, which makes the load end with
		// ERROR_LOADING.
		java.nio.file.Files.write(host.app.getFileStreamPath("list.json").toPath(), "not a playlist".getBytes());
		send("LOAD", "list.json");
		host.settle();
		assertEquals(PlaylistStatus.ERROR_LOADING, status());
		// An empty file name is expected to send ERROR rather than NOT_LOADED, still with status
		// ERROR_LOADING.
		send("LOAD", "");
		host.settle();
		// Only the NOT_LOADED and ERROR broadcasts carry a status; SAVED and LOADED carry none.
		assertEquals(Arrays.asList("PLAYLIST_SAVED null", "PLAYLIST_LOADED null", "PLAYLIST_NOT_LOADED STALE",
				"PLAYLIST_NOT_LOADED NOT_FOUND", "PLAYLIST_NOT_LOADED ERROR_LOADING", "ERROR ERROR_LOADING"), received);
	}

	@Test
	public void expandsFolderEntriesAndSaves() throws Exception
	{
		call(setter, builder().build());
		// With SAVE_AFTER_EXPANDING set, one request both expands and saves, giving an EXPANDED
		// broadcast and then a SAVED one.
		host.app.startService(intent("EXPAND", "expanded.json")
				.putExtra(EXTRA + "FILES_RES_ID", R.array.Audioplayer_1593234926_012a5ff1b4_track_files)
				.putExtra(EXTRA + "TITLES_RES_ID", R.array.Audioplayer_1593234926_012a5ff1b4_track_titles)
				.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audioplayer_1593234926_012a5ff1b4_track_descriptions)
				.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audioplayer_1593234926_012a5ff1b4_track_types)
				.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true));
		host.settle();
		Playlist expanded = (Playlist)call(getter);
		String[] types = host.app.getResources().getStringArray(R.array.Audioplayer_1593234926_012a5ff1b4_track_types);
		assertTrue(expanded.size() > types.length);
		// Every folder entry must have been replaced by its tracks, so the list grows past the
		// resource count and no FOLDER item remains.
		for (int i = 0; i < expanded.size(); i++)
			assertNotEquals(AudioItem.Type.FOLDER, expanded.getItem(i).type);
		assertEquals("Audioplayer_1593234926_012a5ff1b4/playlist_3", expanded.folder);
		assertEquals(PlaylistStatus.SAVED, status());
		assertTrue(host.app.getFileStreamPath("expanded.json").exists());

		call(setter, (Playlist)null);
		send("EXPAND", "expanded.json");
		host.settle();
		// With no playlist set and no resource ids sent, EXPAND fails with ERROR_EXPANDING.
		assertEquals(PlaylistStatus.ERROR_EXPANDING, status());
		assertEquals(Arrays.asList("PLAYLIST_EXPANDED null", "PLAYLIST_SAVED null", "ERROR ERROR_EXPANDING"), received);
	}

	/**
	 * A cancel reaches the service on the main thread at once, so the work queued behind it ends
	 * as cancelled, and is reported once.
	 */
	@Test
	public void cancelEndsQueuedWork() throws Exception
	{
		// The SAVE is settled before the first CANCEL, so it completes and is not affected by it.
		call(setter, builder().build());
		send("SAVE", "list.json");
		host.settle();
		send("CANCEL", null);
		send("LOAD", "list.json");
		host.settle();
		assertEquals(PlaylistStatus.CANCELLED_LOADING, status());
		// A cancel is used up by the work it ends, so the EXPAND queued next needs a second
		// CANCEL.
		send("CANCEL", null);
		send("EXPAND", "list.json");
		host.settle();
		assertEquals(PlaylistStatus.CANCELLED_EXPANDING, status());
		assertEquals(Arrays.asList("PLAYLIST_SAVED null", "ERROR CANCELLED_LOADING", "ERROR CANCELLED_EXPANDING"), received);
	}
}
