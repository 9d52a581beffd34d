/*
 * Drives the soundboard's track info from a long press to the finished dialog, through the
 * activity launched by Host. A track is chosen by a group-6 context item. The tests then check the
 * progress dialog, the rows of the info dialog, and the activity fields the listeners fill. Asset
 * tracks get tags through Robolectric's shadowed retriever, and stream tracks get them from a
 * local HttpServer. The last test calls the listener classes of four activities directly and
 * expects each to behave the same.
 */
package com.zalralia.rantaudenpanjauah.djminangapps6;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The track info of the soundboard: group 6 of a track's context menu, the progress dialog (3)
 * and the info dialog (2).
 */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoDialogTest
{
	/**
	 * Used both as the playlist's path and as the asset folder that holds low_tone.wav.
	 */
	private static final String FOLDER = "Audioplayer_1593234926_012a5ff1b4/playlist_3";
	/**
	 * Supplies the app, launch, controller, await and settle helpers that every test relies on.
	 */
	private final Host host = new Host();
	private Audioplayer_1593234926_012a5ff1b4 activity;
	private HttpServer server;
	/**
	 * Both status-page handlers add one per request, so the second test can count how often the
	 * page was fetched.
	 */
	private final AtomicInteger pageRequests = new AtomicInteger();
	/**
	 * A held handler waits on this for up to 10 seconds; the cancelling test and tearDown count it
	 * down.
	 */
	private final CountDownLatch release = new CountDownLatch(1);

	@After
	public void tearDown()
	{
		// Frees any handler thread still blocked on the latch before the server stops, rather than
		// leaving it until the 10-second timeout.
		release.countDown();
		if (server != null)
			server.stop(0);
	}

	/** A stream server whose status page answers once the latch is released, if held. */
	private String serveRadio(final boolean hold) throws Exception
	{
		// Port 0 lets the system pick a free port, which is read back when the uri is built;
		// backlog 0 takes the system default.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// The returned uri stops at /radio, so this context is reached only when the lookup asks
		// for the status page below it.
		server.createContext("/radio/7.html", exchange -> {
			pageRequests.incrementAndGet();
			try {
				if (hold)
					release.await(10, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
				// Restores the interrupt flag; the page is still sent.
				Thread.currentThread().interrupt();
			}
			// Traced through the second test, this line gives 5 listeners with 4 in parentheses,
			// peak 10, max 100, bitrate 128 and the stream title Song.
			byte[] body = "<html><body>5,1,10,100,4,128,Song</body></html>".getBytes("UTF-8");
			// The declared length must equal the bytes written.
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/radio";
	}

	/** Starts the screen on a saved playlist that holds the one stream. */
	private void launchWithStream(String uri) throws Exception
	{
		// The four arrays are parallel: uri, title "Radio", description "Live all day" and type
		// "stream" make up the one track at index 0.
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(host.app);
		builder.path = FOLDER;
		Playlist playlist = builder.addTracks(new String[] { uri }, new String[] { "Radio" },
				new String[] { "Live all day" }, new String[] { "stream" }).build();
		// Saved before launch so the launched activity shows this stream as track 0.
		new Playlist.PlaylistStorage(playlist).save(host.app, "Audioplayer_1593234926_012a5ff1b4_playlist.json");
		activity = host.launch();
	}

	private void selectTrackInfo(int index)
	{
		// The item id is the track index, and group 6 selects track info.
		RoboMenuItem item = new RoboMenuItem(index);
		item.setGroupId(6);
		// The assertion checks that the activity handled the item.
		assertTrue(activity.onContextItemSelected(item));
	}

	private void awaitInfo() throws InterruptedException
	{
		// The lookup finishes off the main thread, so this polls until info dialog 2 exists and
		// shows.
		host.await(() -> dialog(2) != null && dialog(2).isShowing());
	}

	private Dialog dialog(int id)
	{
		return shadowOf(activity).getDialogById(id);
	}

	/** The dialog's text of that row, or null when the row is hidden. */
	private String row(int id)
	{
		TextView view = (TextView)dialog(2).findViewById(id);
		// Hidden rows come back as null, so absent fields are checked with assertNull.
		return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
	}

	@Test
	public void assetTrackShowsItsTagsAfterTheProgressDialog() throws Exception
	{
		// Robolectric keys a descriptor by the descriptor itself: key the app's asset by its offset
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset at " + offset);
		AssetFileDescriptor asset = host.app.getAssets().openFd(FOLDER + "/low_tone.wav");
		// Offset and length must match the data source the app builds for the same asset, or the
		// shadow holds no tags for it.
		DataSource source = DataSource.toDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
		// Only the key is needed, so the descriptor is closed here.
		asset.close();
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Deep Beep");
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tone Band");
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
		// Launched only after the tags are registered, so the lookup finds them.
		activity = host.launch();

		selectTrackInfo(0);
		// The progress dialog shows at once, before the lookup ends.
		assertTrue(dialog(3) instanceof ProgressDialog && dialog(3).isShowing());
		awaitInfo();

		// The progress dialog is removed once the info arrives.
		assertNull(dialog(3));
		assertEquals("Deep Beep", row(R.id.title_text));
		assertEquals("Tone Band", row(R.id.artist_text));
		// No album was registered, so that row is hidden.
		assertNull(row(R.id.album_text));
		assertEquals("1999", row(R.id.year_text));
		assertNull(row(R.id.shoutcast_text));
		// The description comes from the playlist, not from the tags.
		assertEquals("A short low beep", row(R.id.description_text));
	}

	@Test
	public void liveStreamShowsItsStatusOrOnceFailedIsNotAskedAgain() throws Exception
	{
		launchWithStream(serveRadio(false));
		selectTrackInfo(0);
		awaitInfo();
		// The title row joins the item title, a blank line and the stream title on the platform's
		// separator.
		String line = System.getProperty("line.separator");
		assertEquals("Radio" + line + line + "Song", row(R.id.title_text));
		assertEquals("Stream is online" + line + "Listeners: 5 (4)" + line + "Peak listeners: 10" + line
				+ "Max listeners: 100" + line + "Bitrate: 128 kbps", row(R.id.shoutcast_text));
		// Removed so the next selection builds a new dialog, and awaitInfo waits for that one.
		activity.removeDialog(2);

		// Now the page is missing: the item alone is shown, and the uri is not asked again
		server.removeContext("/radio/7.html");
		server.createContext("/radio/7.html", exchange -> {
			pageRequests.incrementAndGet();
			// A length of -1 sends the 404 with no body.
			exchange.sendResponseHeaders(404, -1);
			exchange.close();
		});
		// The first pass fetches the page and fails; the second must not fetch it at all.
		for (int i = 0; i < 2; i++) {
			selectTrackInfo(0);
			awaitInfo();
			assertEquals("Radio", row(R.id.title_text));
			assertNull(row(R.id.shoutcast_text));
			assertEquals("Live all day", row(R.id.description_text));
			activity.removeDialog(2);
		}
		// One request comes from the successful lookup and one from the 404; the second loop pass
		// adds none, for 2 in total.
		assertEquals(2, pageRequests.get());
	}

	@Test
	public void cancellingStopsTheLookupAndRotationKeepsTheDialogs() throws Exception
	{
		// Rotated while the lookup runs: the restored progress dialog asks again. Robolectric
		// keeps no managed dialogs across recreate, so the test shows them as Android restores them.
		launchWithStream(serveRadio(true));
		selectTrackInfo(0);
		// Recreated while the held handler still blocks the lookup.
		host.controller.recreate();
		activity = (Audioplayer_1593234926_012a5ff1b4)host.controller.get();
		activity.showDialog(3);
		// The task read from the new activity must still be the running status-page lookup.
		TrackInfoTask task = activity.trackInfoTask;
		assertTrue(task instanceof ShoutcastInfoTask);

		// Cancelling the progress dialog must cancel the task; settle runs the work this posts.
		dialog(3).cancel();
		host.settle();
		assertTrue(task.isCancelled());
		assertNull(dialog(3));
		// Lets the held request return so the cancelled task can end; it must not open the info
		// dialog.
		release.countDown();
		host.await(() -> task.getStatus() == AsyncTask.Status.FINISHED);
		assertNull(dialog(2));

		// Rotated while the info shows: the restored info dialog shows the same values
		selectTrackInfo(0);
		awaitInfo();
		host.controller.recreate();
		activity = (Audioplayer_1593234926_012a5ff1b4)host.controller.get();
		// The flag survives recreate, and showDialog(2) then rebuilds the dialog from the kept
		// values.
		assertTrue(activity.showingTrackInfo);
		activity.showDialog(2);
		String line = System.getProperty("line.separator");
		assertEquals("Radio" + line + line + "Song", row(R.id.title_text));
		assertEquals("Live all day", row(R.id.description_text));
	}

	@Test
	public void listenerFilesFillTheSoundboardAndShowTheInfoDialog() throws Exception
	{
		activity = host.launch();
		// The arguments are file, title, description and type.
		AudioItem item = new AudioItem("x.wav", "Tone", "Plain", AudioItem.Type.ASSET);
		TrackInfoListener[] listeners = {
				new Audioplayer_1593234926_012a5ff1b4$16(activity, item),
				new Audioplayer_1593234418_5eb11e5195$16(activity, item),
				new Audioplayer_1593234663_bcd342d9a5$17(activity, item),
				new Audioplayer_1593235258_a92a96f260$17(activity, item) };
		for (TrackInfoListener listener : listeners) {
			// A fresh info dialog and a showing progress dialog, so each listener is checked from
			// the same start.
			activity.removeDialog(2);
			activity.showDialog(3);
			listener.onTrackInfo(new TrackInfo("Band", "Disc", "Pop"));
			assertNull(dialog(3));
			assertEquals("Tone", row(R.id.title_text));
			assertEquals("Band", row(R.id.artist_text));
			assertEquals("Disc", row(R.id.album_text));
			// Genre has no row and is checked through the activity field.
			assertEquals("Pop", activity.trackInfoGenre);
			assertEquals("Plain", row(R.id.description_text));
			// A null info resets artist and genre to empty strings.
			listener.onTrackInfo(null);
			assertEquals("", activity.trackInfoArtist);
			assertEquals("", activity.trackInfoGenre);
		}

		// An empty title makes each fallback show "Track has no title".
		item.title = "";
		Runnable[] fallbacks = {
				new Audioplayer_1593234926_012a5ff1b4$17(activity, item),
				new Audioplayer_1593234418_5eb11e5195$17(activity, item),
				new Audioplayer_1593234663_bcd342d9a5$18(activity, item),
				new Audioplayer_1593235258_a92a96f260$18(activity, item) };
		for (Runnable fallback : fallbacks) {
			activity.removeDialog(2);
			// Set first, so the hidden artist row proves the fallback clears it.
			activity.trackInfoArtist = "Band";
			fallback.run();
			assertEquals("Track has no title", row(R.id.title_text));
			assertNull(row(R.id.artist_text));
			assertEquals("Plain", row(R.id.description_text));
			assertTrue(activity.showingTrackInfo);
		}

		Runnable[] failures = {
				new Audioplayer_1593234926_012a5ff1b4$18(activity),
				new Audioplayer_1593234418_5eb11e5195$18(activity),
				new Audioplayer_1593234663_bcd342d9a5$19(activity),
				new Audioplayer_1593235258_a92a96f260$19(activity) };
		for (Runnable failure : failures) {
			// Reset so the latest toast comes from this failure.
			ShadowToast.reset();
			activity.showDialog(3);
			failure.run();
			assertNull(dialog(3));
			assertEquals("Unable to get track info", ShadowToast.getTextOfLatestToast());
		}

		DataRequest.Listener[] requests = {
				new Audioplayer_1593234926_012a5ff1b4$15(activity, item),
				new Audioplayer_1593234418_5eb11e5195$15(activity, item),
				new Audioplayer_1593234663_bcd342d9a5$16(activity, item),
				new Audioplayer_1593235258_a92a96f260$16(activity, item) };
		for (DataRequest.Listener request : requests) {
			activity.lastBadHtml = null;
			// Code -2 leaves lastBadHtml as it was, while -3 records the uri.
			request.onError("http://bad", -2);
			assertNull(activity.lastBadHtml);
			request.onError("http://bad", -3);
			assertEquals("http://bad", activity.lastBadHtml);
			activity.removeDialog(2);
			// An empty result still opens the info dialog with the item's description.
			request.onResult(DataResult.empty());
			awaitInfo();
			assertEquals("Plain", row(R.id.description_text));
		}
	}
}
