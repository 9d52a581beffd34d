/*
 * Runs the lookup tasks on their own and collects each callback into a Recorder. StreamInfoTask
 * and AssetInfoTask meet failures set up on Robolectric's shadowed retriever. ShoutcastInfoTask
 * fetches from a local HttpServer that sends the status page only to browser-like requests. finish
 * waits for the background work and then idles the main looper, so the results posted there reach
 * the Recorder before any assertion. The last test covers DataResult's shared empty instance and
 * its parse rules.
 */
package com.zalralia.rantaudenpanjauah.djminangapps6;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.os.ParcelFileDescriptor;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTaskTest
{
	private HttpServer server;

	@After
	public void tearDown()
	{
		if (server != null)
			server.stop(0);
	}

	/** Records what a lookup reports: metadata, "failed", a DataResult or the failed uri. */
	static class Recorder implements TrackInfoTask.MetadataListener, ShoutcastInfoTask.Listener
	{
		/**
		 * Kept in arrival order; a failure shows up as the string "failed" or as the failed uri.
		 */
		final List<Object> calls = new ArrayList<>();

		@Override
		public void onMetadataReady(AudioMetadata metadata) { calls.add(metadata); }

		@Override
		public void onMetadataFailed() { calls.add("failed"); }

		@Override
		public void onInfoReady(DataResult info) { calls.add(info); }

		@Override
		public void onInfoFailed(String uri) { calls.add(uri); }
	}

	private static void finish(TrackInfoTask<?, ?> task) throws Exception
	{
		// Waits for the background work, then lets the main looper deliver the result; without the
		// idle the Recorder would stay empty.
		task.get(10, TimeUnit.SECONDS);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void lookUp(Recorder recorder, String uri) throws Exception
	{
		ShoutcastInfoTask task = new ShoutcastInfoTask(recorder);
		task.execute(new String[] { uri });
		finish(task);
	}

	private String serve(final int status, final String body) throws Exception
	{
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			// A status page goes to browsers only: anything else would get the stream
			boolean browser = String.valueOf(exchange.getRequestHeaders().getFirst("User-Agent")).startsWith("Mozilla");
			boolean page = exchange.getRequestURI().getPath().equals("/radio/7.html");
			byte[] bytes = body.getBytes("UTF-8");
			// A lookup that asks for the page as a browser gets the given status; a request for
			// any other path, or without a Mozilla agent, gets 400.
			exchange.sendResponseHeaders(browser && page ? status : 400, bytes.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(bytes);
			}
		});
		server.start();
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/radio";
	}

	@Test
	public void unreadableFilesReportFailureAndTheAssetIsClosed() throws Exception
	{
		String bad = "http://127.0.0.1:1/broken.mp3";
		// Makes the retriever throw when it is given this uri, so the task must report a failure.
		ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(bad), new IllegalArgumentException("setDataSource failed"));
		Recorder recorder = new Recorder();
		StreamInfoTask task = new StreamInfoTask(recorder);
		task.execute(new String[] { bad });
		finish(task);
		assertEquals("failed", recorder.calls.get(0));

		File file = File.createTempFile("broken", ".mp3");
		file.deleteOnExit();
		ParcelFileDescriptor pfd = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
		// Keyed to offset 0 and length 0, the same values as the AssetFileDescriptor built below.
		ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(pfd.getFileDescriptor(), 0, 0), new RuntimeException("setDataSource failed: status = 0x80000000"));
		AssetInfoTask assetTask = new AssetInfoTask(recorder);
		assetTask.execute(new AssetFileDescriptor[] { new AssetFileDescriptor(pfd, 0, 0) });
		finish(assetTask);
		assertEquals("failed", recorder.calls.get(1));
		// The task must close the descriptor even though it failed.
		assertFalse(pfd.getFileDescriptor().valid());
	}

	@Test
	public void shoutcastTaskParsesTheStatusPage() throws Exception
	{
		// The title keeps its own comma and has its entity decoded, giving "Song, Live & Loud".
		String uri = serve(200, "<html><body>5,1,10,100,4,128,Song, Live &amp; Loud</body></html>");
		Recorder recorder = new Recorder();
		lookUp(recorder, uri);

		DataResult result = (DataResult)recorder.calls.get(0);
		// 128 is the sixth field of the line.
		assertEquals(128, result.bitrate);
		assertEquals("Song, Live & Loud", result.getContentTitle());
	}

	@Test
	public void shoutcastTaskReportsTheUriWhenThePageCannotBeHad() throws Exception
	{
		Recorder recorder = new Recorder();
		// A missing page, a page that is no status line, and a server that is gone
		String missing = serve(404, "<html><body>Not found</body></html>");
		lookUp(recorder, missing);
		// The second case is a page that parses as no status line, and the third is a server that
		// is no longer running.
		server.stop(0);
		String garbled = serve(200, "<html><body>Invalid password</body></html>");
		lookUp(recorder, garbled);
		server.stop(0);
		// Cleared so tearDown does not stop the server a second time.
		server = null;
		lookUp(recorder, garbled);
		// Each failure reports the uri it was given, in the order of the lookups.
		assertEquals(Arrays.asList(missing, garbled, garbled), recorder.calls);
	}

	@Test
	public void emptyResultIsOneSharedInstanceWithAnEmptyTitle()
	{
		assertSame(DataResult.empty(), DataResult.empty());
		assertEquals("", DataResult.empty().getContentTitle());
		// A trailing comma leaves an empty title field, which parses to "".
		assertEquals("", DataResult.parse("0,0,0,32,0,96,").getContentTitle());
		try {
			// Six fields with no trailing comma have no title field at all, so parse must throw.
			DataResult.parse("0,1,0,32,0,96");
			fail("a status line without a title field is no status line");
		} catch (RuntimeException expected) {
		}
	}
}
