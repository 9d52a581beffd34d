/*
 * Tests AudioCacheService end to end under Robolectric. It downloads, cancels, deletes, saves,
 * loads and merges cache entries, and it checks the LRU limit of AudioCacheMap. setUp starts a
 * local HTTP server with three paths: a normal song, an HTML page and a slow endless-looking
 * stream. It also registers a receiver that records every cache broadcast. Each test starts a
 * cache service through startCache, then hands the worker services it starts (FileDownloader,
 * AudioCacheSaver, AudioCacheLoader, AudioCacheUpdater) to fresh instances with awaitStart and
 * deliver. It then polls with waitFor until the expected broadcast or state appears.
 */
package com.zalralia.rantaudenpanjauah.djminangapps6;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.android.internal.view.menu.ContextMenuBuilder;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

/**
 * Plays the host: intents the services start are taken from the shadow application and delivered
 * to a new instance of the started class. Files are served by a server on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
    /**
     * Prefix shared by the app's action, broadcast and extra names; for example, an extra key is P
     * + "extra.FROM_URI".
     */
    private static final String P = "com.zalralia.rantaudenpanjauah.djminangapps6.";
    private static final byte[] SONG = new byte[20000];

    static {
        // A fixed seed makes the song's bytes the same on every run, so the file comparison after
        // download is repeatable.
        new java.util.Random(7).nextBytes(SONG);
    }

    private Application app;
    private HttpServer server;
    private ExecutorService executor;
    private String base;
    /**
     * Written on a server thread and read on the test thread, hence volatile.
     */
    private volatile String acceptHeader;
    /**
     * Counts chunks the slow handler has sent; the cancel tests wait on it from another thread.
     */
    private final AtomicInteger slowChunks = new AtomicInteger();
    /**
     * Filled on the main looper, which the test drives itself through waitFor, so no locking is
     * needed.
     */
    private final List<Intent> broadcasts = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent);
        }
    };
    // LocalBroadcastManager is a process-wide singleton, so services left alive would hear the
    // next test's broadcasts: every cache service is destroyed after its test.
    private final List<ServiceController<AudioCacheService>> cacheServices = new ArrayList<>();

    @Before
    public void setUp() throws IOException {
        app = RuntimeEnvironment.getApplication();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/song.mp3", exchange -> {
            acceptHeader = exchange.getRequestHeaders().getFirst("Accept");
            respond(exchange, "audio/mpeg", SONG);
        });
        // Same .mp3 look but an HTML content type; the downloader is expected to refuse it and end
        // in ERROR.
        server.createContext("/page.mp3", exchange -> respond(exchange, "text/html; charset=utf-8", "<html></html>".getBytes()));
        // Sends 1 KB every 20 ms for at most 10 s, and stops when the client goes away.
        server.createContext("/slow.mp3", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            // A length of 0 means chunked encoding with no known size, so the client cannot tell
            // how long the stream runs.
            exchange.sendResponseHeaders(200, 0);
            try (OutputStream out = exchange.getResponseBody()) {
                // 500 chunks at 20 ms each is about 10 s and 500 KB; a count below 500 later shows
                // the download stopped early.
                for (int i = 0; i < 500; i++) {
                    out.write(new byte[1024]);
                    out.flush();
                    slowChunks.incrementAndGet();
                    Thread.sleep(20);
                }
            } catch (IOException | InterruptedException e) {
                // the download was cancelled
            }
        });
        // A pool that grows on demand keeps a slow response from blocking other requests to the
        // same server.
        executor = Executors.newCachedThreadPool();
        server.setExecutor(executor);
        server.start();
        // Port 0 lets the system pick a free port; base is the real address every test builds its
        // uris from.
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";

        IntentFilter filter = new IntentFilter();
        for (String name : new String[] {"DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "ERROR", "LOADED", "SAVED"}) {
            filter.addAction(P + "AudioCache.broadcast." + name);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Tests that use Host leave their services (an AudioCacheService among them) registered
        // with the broadcaster; they would take this test's loader broadcasts.
        Host.forgetReceivers();
        // Registered after forgetReceivers, so it joins the fresh broadcaster instance rather than
        // one left from an earlier test.
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
    }

    @After
    public void tearDown() {
        for (ServiceController<AudioCacheService> controller : cacheServices) {
            controller.destroy();
        }
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        // Stops at once, with no grace period for open exchanges.
        server.stop(0);
        // Interrupts a slow handler still sleeping, which ends its loop through the caught
        // InterruptedException.
        executor.shutdownNow();
    }

    private static void respond(HttpExchange exchange, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /**
     * Polls up to 1000 times with 10 ms sleeps, about 10 s. Each round idles the main looper so
     * local broadcasts and posted work are delivered. The final assert fails the test if the
     * condition never held.
     */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(condition.getAsBoolean());
    }

    /**
     * Returns the first recorded broadcast whose action and given string extra both match, or null
     * when none does.
     */
    private Intent received(String name, String extra, String value) {
        for (Intent intent : broadcasts) {
            if ((P + "AudioCache.broadcast." + name).equals(intent.getAction())
                    && value.equals(intent.getStringExtra(P + "extra." + extra))) {
                return intent;
            }
        }
        return null;
    }

    /** Waits for a start of the given service, skipping the starts of other services. */
    private Intent awaitStart(Class<? extends Service> cls) throws InterruptedException {
        // Each started intent taken here is consumed; starts of other classes are dropped, not
        // kept for later. The test sleeps only when the queue is empty.
        for (int i = 0; i < 1000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent = shadowOf(app).getNextStartedService();
            if (intent == null) {
                Thread.sleep(10);
            } else if (cls.getName().equals(intent.getComponent().getClassName())) {
                return intent;
            }
        }
        fail("no start of " + cls.getSimpleName());
        return null;
    }

    private static <T extends Service> T deliver(Class<T> cls, Intent intent) {
        // Each call makes a new service instance, run through create and one start command with
        // start id 1. It is not destroyed afterwards.
        return Robolectric.buildService(cls, intent).create().startCommand(0, 1).get();
    }

    private AudioCacheService startCache(Intent intent) {
        // Every controller is kept so that tearDown can destroy it.
        ServiceController<AudioCacheService> controller = Robolectric.buildService(AudioCacheService.class, intent).create();
        cacheServices.add(controller);
        // With a null intent the service is only created, for tests that call its methods
        // directly.
        return intent != null ? controller.startCommand(0, 1).get() : controller.get();
    }

    private void stopCache(AudioCacheService service) {
        for (ServiceController<AudioCacheService> controller : cacheServices) {
            if (controller.get() == service) {
                // The loop returns right after removing, so the list is not iterated again after
                // the change. destroy returns the same controller, which is what gets removed.
                cacheServices.remove(controller.destroy());
                return;
            }
        }
    }

    private static Intent download(String uri) {
        return new Intent(P + "AudioCache.action.DOWNLOAD").putExtra(P + "extra.FROM_URI", uri);
    }

    /**
     * Starts the cache with the request, runs the single FileDownloader it starts, and returns
     * once DOWNLOADED arrives for that uri.
     */
    private AudioCacheService downloaded(Intent request) throws InterruptedException {
        AudioCacheService service = startCache(request);
        deliver(FileDownloader.class, awaitStart(FileDownloader.class));
        String uri = request.getStringExtra(P + "extra.FROM_URI");
        waitFor(() -> received("DOWNLOADED", "FROM_URI", uri) != null);
        return service;
    }

    @Test
    public void downloadCachesTheFileAndAutoplaysThenAnswersAlreadyInCache() throws Exception {
        String uri = base + "song.mp3";
        // The autoplay intent is a plain broadcast, so its arrival can be checked among the
        // application's sent broadcasts.
        PendingIntent play = PendingIntent.getBroadcast(app, 0, new Intent("test.PLAY"), PendingIntent.FLAG_IMMUTABLE);
        AudioCacheService service = downloaded(download(uri)
                .putExtra(P + "extra.AUTOPLAY", true).putExtra(P + "extra.AUTOPLAY_INTENT", play));

        String path = service.getFilePath(uri);
        assertEquals(path, received("DOWNLOADED", "FROM_URI", uri).getStringExtra(P + "extra.TO_PATH"));
        assertEquals(service.getCacheDirectory(), new File(path).getParent());
        assertArrayEquals(SONG, Files.readAllBytes(new File(path).toPath()));
        assertEquals("audio/*", acceptHeader);
        assertTrue(service.isInCache(uri));
        assertEquals(CacheItem.Status.DOWNLOADED, service.getCacheItem(uri).state);
        assertTrue(shadowOf(app).getBroadcastIntents().stream().anyMatch(i -> "test.PLAY".equals(i.getAction())));

        // A second request for a file already cached must answer ALREADY_IN_CACHE with the same
        // path and start no download.
        service.onStartCommand(download(uri), 0, 2);
        waitFor(() -> received("ALREADY_IN_CACHE", "FROM_URI", uri) != null);
        assertEquals(path, received("ALREADY_IN_CACHE", "FROM_URI", uri).getStringExtra(P + "extra.TO_PATH"));
        // Drains every start still queued and checks none is for FileDownloader.
        for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; ) {
            assertFalse(FileDownloader.class.getName().equals(started.getComponent().getClassName()));
        }
        assertTrue(shadowOf(service).isForegroundStopped());

        // the first cache file made current takes over what is in memory
        service.setCurrentFile("kept.dat");
        // Switching the current file keeps the entry, since memory is carried into the first file
        // chosen.
        assertTrue(service.isInCache(uri));
    }

    @Test
    public void anHtmlResponseEndsInErrorWithoutAFile() throws Exception {
        String uri = base + "page.mp3";
        AudioCacheService service = startCache(download(uri));
        deliver(FileDownloader.class, awaitStart(FileDownloader.class));

        // The ERROR state is awaited first; the file check then shows that nothing was left on
        // disk.
        waitFor(() -> service.getCacheItem(uri).state == CacheItem.Status.ERROR);
        assertFalse(service.isInCache(uri));
        assertFalse(new File(service.getFilePath(uri)).exists());
        assertTrue(broadcasts.stream().anyMatch(i -> (P + "AudioCache.broadcast.ERROR").equals(i.getAction())));
    }

    @Test
    public void cancelReachesARunningDownload() throws Exception {
        String uri = base + "slow.mp3";
        AudioCacheService service = startCache(download(uri));
        deliver(FileDownloader.class, awaitStart(FileDownloader.class));
        // Waits for three chunks and the DOWNLOADING state so the cancel reaches a transfer that
        // is really running.
        waitFor(() -> slowChunks.get() >= 3 && service.getCacheItem(uri).state == CacheItem.Status.DOWNLOADING);

        service.cancelDownload(uri);
        // The cancel arrives as another FileDownloader start, delivered to a new instance.
        deliver(FileDownloader.class, awaitStart(FileDownloader.class));

        waitFor(() -> service.getCacheItem(uri).state == CacheItem.Status.CANCELLED);
        // Fewer than 500 chunks means the server saw the client leave before the stream ended.
        assertTrue(slowChunks.get() < 500);
        assertFalse(service.isInCache(uri));
        assertFalse(new File(service.getFilePath(uri)).exists());
    }

    @Test
    public void deleteRemovesTheCachedFile() throws Exception {
        String uri = base + "song.mp3";
        AudioCacheService service = downloaded(download(uri));
        String path = service.getFilePath(uri);

        service.onStartCommand(new Intent(P + "AudioCache.action.DELETE").putExtra(P + "extra.FROM_URI", uri), 0, 2);

        waitFor(() -> received("DELETED", "FROM_URI", uri) != null);
        assertEquals(path, received("DELETED", "FROM_URI", uri).getStringExtra(P + "extra.TO_PATH"));
        assertFalse(new File(path).exists());
        assertFalse(service.isInCache(uri));
        // Deleting resets the entry to READY instead of removing it.
        assertEquals(CacheItem.Status.READY, service.getCacheItem(uri).state);
    }

    @Test
    public void aSavedCacheLoadsBackAndAnotherFileMergesIn() throws Exception {
        String uri = base + "song.mp3";
        AudioCacheService first = downloaded(download(uri));
        String path = first.getFilePath(uri);
        Intent save = new Intent(P + "AudioCache.action.SAVE_CACHE").putExtra(P + "extra.FILENAME", "saved.dat");
        first.onStartCommand(save, 0, 2);
        AudioCacheSaver saver = deliver(AudioCacheSaver.class, awaitStart(AudioCacheSaver.class));
        // Busy-waits on the test thread until the saver has finished and stopped itself.
        while (!shadowOf(saver).isStoppedBySelf()) {
            Thread.sleep(5);
        }
        // a change after the file was written and before its save is confirmed stays unsaved
        Thread.sleep(5);
        first.setItemState(uri, CacheItem.Status.READY);
        waitFor(() -> received("SAVED", "FILENAME", "saved.dat") != null);
        // This second save may skip writing only when nothing changed. The READY change made after
        // the first write is still pending, so here a write is expected.
        first.onStartCommand(save.putExtra(P + "extra.ONLY_IF_CHANGED", true), 0, 3);
        deliver(AudioCacheSaver.class, awaitStart(AudioCacheSaver.class));

        // a new process starts with nothing registered
        stopCache(first);
        // Dropping the registered map makes the next load read the file, as after a restart.
        AudioCacheService.registerCache("saved.dat", null);
        AudioCacheService second = startCache(
                new Intent(P + "AudioCache.action.LOAD_CACHE").putExtra(P + "extra.FILENAME", "saved.dat"));
        deliver(AudioCacheLoader.class, awaitStart(AudioCacheLoader.class));
        // The load runs on a worker, so the test waits until the map is registered.
        waitFor(() -> AudioCacheService.getCache("saved.dat") != null);
        second.setCurrentFile("saved.dat");
        assertTrue(second.isKnown(uri));
        assertTrue(second.isInCache(uri));
        assertEquals(path, second.getFilePath(uri));

        // An independent map written to its own file, to be merged into the current cache by
        // requestLoad.
        AudioCacheMap other = new AudioCacheMap(10, null);
        other.setPath("http://127.0.0.1/other.mp3", "/sdcard/other.mp3");
        other.save(app, "other.dat");
        second.requestLoad("other.dat");
        deliver(AudioCacheLoader.class, awaitStart(AudioCacheLoader.class));

        // The merge is complete once LOADED is sent and other.dat has been removed from app
        // storage.
        waitFor(() -> received("LOADED", "FILENAME", "other.dat") != null && !app.getFileStreamPath("other.dat").exists());
        assertEquals("/sdcard/other.mp3", second.getFilePath("http://127.0.0.1/other.mp3"));
        assertEquals(path, second.getFilePath(uri));
        // Merged entries land in the map of the current file, saved.dat.
        assertTrue(AudioCacheService.getCache("saved.dat").contains("http://127.0.0.1/other.mp3"));
    }

    /**
     * From the launcher screen: group 11 (download and play) fetches a remote track into the cache
     * and the track then plays; group 13 cancels the download that group 12 started.
     */
    @Test
    public void theSoundboardDownloadsAndPlaysATrackAndCancelsADownload() throws Exception {
        Host host = new Host();
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app);
        // The launcher screen reads the playlist saved under this name, with two remote tracks:
        // the song and the slow stream.
        builder.path = "Audioplayer_1593234926_012a5ff1b4/playlist_3";
        new Playlist.PlaylistStorage(builder.addTracks(new String[] {base + "song.mp3", base + "slow.mp3"},
                new String[] {"Song", "Slow"}, new String[] {"", ""}, new String[] {"remote", "remote"}).build())
                .save(app, "Audioplayer_1593234926_012a5ff1b4_playlist.json");
        Audioplayer_1593234926_012a5ff1b4 screen = host.launch();
        AudioCacheService cache = host.service(AudioCacheService.class);

        // The menu item's id selects the track: 0 is the song and 1 is the slow stream. The group
        // selects the command.
        screen.onContextItemSelected(new ContextMenuBuilder(screen).add(11, 0, 0, ""));
        host.await(() -> host.service(AudioService.class).isPlaying());
        assertTrue(cache.isInCache(base + "song.mp3"));
        assertEquals("Song", host.service(AudioService.class).getCurrentItem().title);

        screen.onContextItemSelected(new ContextMenuBuilder(screen).add(12, 1, 0, ""));
        host.await(() -> slowChunks.get() >= 3);
        // Sent only after three chunks have arrived, so there is a running download to cancel.
        screen.onContextItemSelected(new ContextMenuBuilder(screen).add(13, 1, 0, ""));
        host.await(() -> cache.getCacheItem(base + "slow.mp3").state == CacheItem.Status.CANCELLED);
        assertEquals(CacheItem.Status.CANCELLED, cache.getCacheItem(base + "slow.mp3").state);
        assertFalse(cache.isInCache(base + "slow.mp3"));
    }

    @Test
    public void aDownloadForAnotherCacheFileIsRecordedInThatFile() throws Exception {
        String uri = base + "song.mp3";
        // Created without a start, so the download is requested through the method instead of an
        // intent.
        AudioCacheService service = startCache(null);
        service.setCurrentFile("first.dat");
        service.requestDownload(uri, false, false, null);
        // The current file changes before the download runs, which the assertions below rely on.
        service.setCurrentFile("second.dat");
        Intent request = awaitStart(FileDownloader.class);
        deliver(FileDownloader.class, request);
        // The finished download is written into first.dat by AudioCacheUpdater, not into the map
        // now in memory.
        deliver(AudioCacheUpdater.class, awaitStart(AudioCacheUpdater.class));

        waitFor(() -> received("DOWNLOADED", "FROM_URI", uri) != null);
        AudioCacheMap saved = AudioCacheMap.load(app, "first.dat");
        assertTrue(saved.isCached(uri));
        assertEquals(request.getStringExtra(P + "extra.TO_PATH"), saved.getPath(uri));
        // The entry went to first.dat only, so the service, now on second.dat, does not know the
        // uri.
        assertFalse(service.isKnown(uri));
    }

    @Test
    public void aFullMapDropsItsOldestEntryAndDeletesItsFile() throws IOException {
        List<String> deleted = new ArrayList<>();
        // A capacity of 2 with a listener that records each removal as "from to success".
        AudioCacheMap map = new AudioCacheMap(2, (from, to, success) -> deleted.add(from + " " + to + " " + success));
        File dir = new File(map.getDirectory());
        dir.mkdirs();
        for (String name : new String[] {"a", "b", "c"}) {
            File file = new File(dir, name);
            assertTrue(file.createNewFile());
            map.setPath(name, file.getPath());
        }
        // Adding c pushed out the oldest entry, a, whose file is deleted and reported once as
        // successful.
        assertFalse(map.contains("a"));
        assertTrue(map.contains("b") && map.contains("c"));
        assertFalse(new File(dir, "a").exists());
        assertEquals(Collections.singletonList("a " + new File(dir, "a").getPath() + " true"), deleted);
    }
}
