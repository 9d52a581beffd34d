/*
 * Keeps an in-memory map of audio items for one named cache file at a time, downloads items into
 * it through a downloader service, and saves or restores maps through saver, loader and updater
 * services. Requests arrive through the controller methods or through start intents. Results
 * return as local broadcasts to four inner receivers, which update the map and re-announce them as
 * AudioCache broadcasts. The receivers share the current map and file name, the saving and loading
 * guards, a set of pending keys, and a counter that holds the service in the foreground while
 * downloads run. Change and save timestamps decide whether a save is due.
 */
package com.zalralia.rantaudenpanjauah.djminangapps6;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements AudioCacheController {
    /**
     * Registry of maps by cache file name. It is static, so a map stays reachable by name after a
     * service instance is gone. It is created on first registration, so lookups before that return
     * null. startSaving registers the map under the name it passes to the saver, so that name
     * leads to the map being saved.
     */
    private static Map<String, AudioCacheMap> caches;
    /**
     * Reports the outcome of a deletion the map performs. Success becomes a DELETED broadcast with
     * the key and path, and failure becomes an ERROR broadcast whose message names the path. It is
     * handed to every map this service creates or adopts.
     */
    private final AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
        @Override
        public void onDeleted(String from, String to, boolean success) {
            if (success) {
                AudioCacheService.this.broadcastDeleted(from, to);
            } else {
                AudioCacheService.this.broadcastErrorMessage(from, AudioCacheService.this.getString(R.string.unable_to_delete_file, to));
            }
        }
    };
    /**
     * Created during construction, so the field is set before onCreate. onCreate replaces it only
     * when it is null or the shared EMPTY map. onDestroy sets it to null, after which the methods
     * that check it do nothing or return a fallback.
     */
    private AudioCacheMap cache = new AudioCacheMap(defaultCacheSize(), deleteListener);
    /**
     * Name the current map belongs to. An empty value means none has been chosen yet, and
     * setCurrentFile then copies the entries in memory into the first map it selects.
     */
    private String currentFileName = "";
    /**
     * A cache file to load later. The saver receiver loads it once the running save is confirmed,
     * cancelled or fails, and loadFile clears it when it loads that name directly.
     */
    private String pendingFileName = "";
    /**
     * Name of the save in progress, used to ignore a second request for the same name and to match
     * saver results. It is null until onCreate and is reset to empty when a result for it arrives.
     */
    private String savingFileName;
    /**
     * Name of the load started by loadFile, used the same way for loader results. requestLoad does
     * not set it, so merge-and-delete loads are not guarded by it.
     */
    private String loadingFileName;
    /**
     * Number of downloads that started with a foreground notification. Each end of a tracked
     * download lowers it. When it reaches zero it is clamped there, a due save is started and the
     * foreground state is left.
     */
    private int activeDownloads;
    LocalBroadcastManager localBroadcaster;
    private FileDownloaderReceiver downloaderReceiver;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Keys whose downloads were requested or reported as running. The set is created on first add
     * and set back to null when emptied. A key in it makes requestDownload return true without
     * starting another download.
     */
    private Set<String> pendingDownloads;
    /**
     * Wall-clock time of the latest status change reported by a map, or of a completed load.
     * hasChanges compares it with lastSavedTime.
     */
    private long lastChangeTime;
    private long lastSavedTime;
    /**
     * Optional extra listener that receives each status change after the STATUS_CHANGE broadcast
     * is sent; null means none.
     */
    private AudioCacheController.StatusListener statusListener;

    /**
     * The same value is passed to each AudioCacheMap constructor call in this service.
     */
    static int defaultCacheSize() {
        return 1024;
    }

    /**
     * Counts the download and posts the notification under the id that progress updates later
     * reuse with notify, so those updates replace it in place. startForeground is called for every
     * download, not only the first.
     */
    private void showForegroundNotification(Notification notification) {
        this.activeDownloads++;
        this.startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Each bind hands out a new ServiceBinder built around this instance.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    /**
     * Returning true asks the system to call onRebind instead of onBind when clients bind again
     * after all have unbound. onRebind is not overridden here, so a rebind does nothing extra.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.localBroadcaster = LocalBroadcastManager.getInstance(this);
        this.notificationManager = (NotificationManager) this.getSystemService(NOTIFICATION_SERVICE);
        // From Android O a notification must name a channel, so the channel id used by the
        // notification builder is created here. It has low importance, no lights, vibration or
        // badge, and is hidden on the lock screen.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel(
                    "audio_cache", this.getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            this.notificationManager.createNotificationChannel(notificationChannel);
        }
        // Only a null or EMPTY map is replaced; a real map is kept with its entries.
        if (this.cache == null || this.cache == AudioCacheMap.EMPTY) {
            this.cache = new AudioCacheMap(defaultCacheSize(), this.deleteListener);
        }
        // Instance fields are initialized in textual order, and cacheStatusListener is declared
        // after the map field. The map built during construction therefore got no status listener,
        // so it is attached here.
        this.cache.statusListener = cacheStatusListener;
        // Each receiver is registered once with LocalBroadcastManager, so only broadcasts sent in
        // this process through that manager reach it. CATEGORY_DEFAULT is added because a
        // broadcast that carries a category matches only a filter that lists it.
        if (this.downloaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.zalralia.rantaudenpanjauah.djminangapps6.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.zalralia.rantaudenpanjauah.djminangapps6.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.zalralia.rantaudenpanjauah.djminangapps6.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.zalralia.rantaudenpanjauah.djminangapps6.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.zalralia.rantaudenpanjauah.djminangapps6.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.downloaderReceiver = new FileDownloaderReceiver();
            if (this.downloaderReceiver != null) {
                this.localBroadcaster.registerReceiver(this.downloaderReceiver, intentFilter);
            }
        }
        if (this.saverReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.zalralia.rantaudenpanjauah.djminangapps6.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("com.zalralia.rantaudenpanjauah.djminangapps6.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("com.zalralia.rantaudenpanjauah.djminangapps6.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.saverReceiver = new AudioCacheSaverReceiver();
            if (this.saverReceiver != null) {
                this.localBroadcaster.registerReceiver(this.saverReceiver, intentFilter);
                this.savingFileName = "";
            }
        }
        if (this.loaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.zalralia.rantaudenpanjauah.djminangapps6.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("com.zalralia.rantaudenpanjauah.djminangapps6.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intentFilter.addAction("com.zalralia.rantaudenpanjauah.djminangapps6.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("com.zalralia.rantaudenpanjauah.djminangapps6.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.loaderReceiver = new AudioCacheLoaderReceiver();
            if (this.loaderReceiver != null) {
                this.localBroadcaster.registerReceiver(this.loaderReceiver, intentFilter);
                this.loadingFileName = "";
            }
        }
        if (this.updaterReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.zalralia.rantaudenpanjauah.djminangapps6.AudioCacheUpdater.broadcast.SAVED");
            intentFilter.addAction("com.zalralia.rantaudenpanjauah.djminangapps6.AudioCacheUpdater.broadcast.CANCELLED");
            intentFilter.addAction("com.zalralia.rantaudenpanjauah.djminangapps6.AudioCacheUpdater.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.updaterReceiver = new AudioCacheUpdaterReceiver();
            if (this.updaterReceiver != null) {
                this.localBroadcaster.registerReceiver(this.updaterReceiver, intentFilter);
            }
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(Intent intent) {
        super.onTaskRemoved(intent);
    }

    @Override
    public void onDestroy() {
        // Receivers are unregistered first, so no result arrives once the map is detached. As a
        // result, this instance never sees the saver's reply to the final save started below.
        if (this.downloaderReceiver != null) {
            this.localBroadcaster.unregisterReceiver(this.downloaderReceiver);
            this.downloaderReceiver = null;
        }
        if (this.saverReceiver != null) {
            this.localBroadcaster.unregisterReceiver(this.saverReceiver);
            this.saverReceiver = null;
            // Clearing the saving name lets the final save below start even when a save of the
            // same name was already running.
            this.savingFileName = "";
        }
        if (this.loaderReceiver != null) {
            this.localBroadcaster.unregisterReceiver(this.loaderReceiver);
            this.loaderReceiver = null;
            this.loadingFileName = "";
        }
        if (this.updaterReceiver != null) {
            this.localBroadcaster.unregisterReceiver(this.updaterReceiver);
            this.updaterReceiver = null;
        }
        // Runs before the listeners are detached and the field is nulled. The save registers the
        // current map under the current name, so the map stays reachable in the static registry
        // after this instance is gone.
        this.saveIfChanged();
        // Dropping both listeners stops a registered map, which outlives this service, from
        // calling back into a destroyed instance.
        if (this.cache != null) {
            this.cache.statusListener = null;
            this.cache.deleteListener = null;
        }
        this.cache = null;
        super.onDestroy();
    }

    /**
     * A null or empty name is ignored, and a null map removes the name, because ConcurrentHashMap
     * accepts neither null keys nor null values. Registering a name again replaces the earlier
     * map.
     */
    public static void registerCache(String name, AudioCacheMap cacheMap) {
        if (name == null || name.length() <= 0) {
            return;
        }
        if (caches == null) {
            caches = new ConcurrentHashMap<>();
        }
        if (caches != null) {
            if (cacheMap != null) {
                caches.put(name, cacheMap);
            } else {
                caches.remove(name);
            }
        }
    }

    /**
     * Returns null for a null or empty name, for an unknown name, or before anything has been
     * registered.
     */
    public static AudioCacheMap getCache(String name) {
        return name != null && name.length() > 0 && caches != null ? caches.get(name) : null;
    }

    /**
     * Stores a flag under the key notfound_ followed by the name in the private AudioCacheService
     * preferences. requestLoad reads this flag and skips that name. apply updates the in-memory
     * preferences at once and writes to disk in the background.
     */
    private static void markNotFound(Context context, String name) {
        if (name == null || name.length() <= 0) {
            return;
        }
        SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
        if (prefs == null) {
            return;
        }
        SharedPreferences.Editor editor = prefs.edit();
        if (editor == null) {
            return;
        }
        editor.putBoolean("notfound_".concat(name), true);
        editor.apply();
    }

    /**
     * Does nothing for an empty name, a null map, or a name whose save is already running.
     * ContextCompat uses startForegroundService from Android O and startService below it. Example:
     * asking to save a while a is being saved does nothing. Saving b moves the guard to b, and
     * results for a are then ignored by the saver receiver.
     */
    private void startSaving(String cacheFileName, AudioCacheMap from) {
        if (cacheFileName == null || cacheFileName.length() <= 0 || from == null) {
            return;
        }
        if (cacheFileName.equals(this.savingFileName)) {
            return;
        }
        Intent intent = new Intent(this, AudioCacheSaver.class);
        registerCache(cacheFileName, from);
        intent.putExtra("com.zalralia.rantaudenpanjauah.djminangapps6.extra.FILENAME", cacheFileName);
        this.savingFileName = cacheFileName;
        ContextCompat.startForegroundService(this, intent);
    }

    /**
     * An unregistered name gets a fresh map that is registered right away, and an async load is
     * started for it. A registered map is reused and both listeners are moved onto it. With copy
     * set, the entries in memory are merged into either.
     */
    private void switchCurrentFile(String cacheName, boolean copy) {
        AudioCacheMap cacheMap = getCache(cacheName);
        if (cacheMap == null) {
            AudioCacheMap fromCache = this.cache;
            // The fresh map gets the same delete and status listeners as the maps this service
            // adopts.
            this.cache = new AudioCacheMap(defaultCacheSize(), this.deleteListener);
            this.cache.statusListener = this.cacheStatusListener;
            if (copy && fromCache != null) {
                this.cache.merge(fromCache);
            }
            registerCache(cacheName, this.cache);
            // The load runs in another service. Its LOADED result is applied only if this name is
            // still current when it arrives.
            loadFile(cacheName);
        } else {
            cacheMap.deleteListener = this.deleteListener;
            cacheMap.statusListener = this.cacheStatusListener;
            AudioCacheMap fromCache = this.cache;
            this.cache = cacheMap;
            if (copy && fromCache != null && this.cache != fromCache) {
                this.cache.merge(fromCache);
            }
        }
        // The loader receiver applies a plain LOADED result only when its name equals this field.
        this.currentFileName = cacheName;
    }

    /**
     * Saves under the current name only when hasChanges is true. With no current name, startSaving
     * ignores the call.
     */
    private void saveIfChanged() {
        if (this.hasChanges()) {
            this.startSaving(this.currentFileName, this.cache);
        }
    }

    /**
     * A null or empty name, or the name already loading, is ignored. If the name was queued in
     * pendingFileName it is cleared, so the saver receiver does not load it a second time.
     */
    final void loadFile(String cacheName) {
        if (cacheName == null || cacheName.length() <= 0 || cacheName.equals(this.loadingFileName)) {
            return;
        }
        Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra("com.zalralia.rantaudenpanjauah.djminangapps6.extra.FILENAME", cacheName);
        this.loadingFileName = cacheName;
        this.startService(intent);
        if (cacheName.equals(this.pendingFileName)) {
            this.pendingFileName = "";
        }
    }

    /**
     * These setters forward to whichever map is current at the time of the call, and after
     * onDestroy they do nothing.
     */
    public final void setItemProgress(String from, int progress) {
        if (this.cache != null) {
            this.cache.setProgress(from, progress);
        }
    }

    public final void updateItem(String from, int progress, CacheItem.Status status) {
        if (this.cache != null) {
            this.cache.update(from, progress, status);
        }
    }

    public final void setItemState(String from, CacheItem.Status status) {
        if (this.cache != null) {
            this.cache.setStatus(from, status);
        }
    }

    public final void setItemCached(String from, boolean cached) {
        if (this.cache != null) {
            this.cache.setCached(from, cached);
        }
    }

    /**
     * Each AudioCache broadcast below goes through the same local manager with CATEGORY_DEFAULT,
     * so it matches only filters that list that category.
     */
    final void broadcastLoaded(String cacheFileName) {
        Intent intent = new Intent();
        intent.setAction("com.zalralia.rantaudenpanjauah.djminangapps6.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.zalralia.rantaudenpanjauah.djminangapps6.extra.FILENAME", cacheFileName);
        this.localBroadcaster.sendBroadcast(intent);
    }

    final void broadcastDownloaded(String from, String to) {
        Intent intent = new Intent();
        intent.setAction("com.zalralia.rantaudenpanjauah.djminangapps6.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.zalralia.rantaudenpanjauah.djminangapps6.extra.FROM_URI", from);
        intent.putExtra("com.zalralia.rantaudenpanjauah.djminangapps6.extra.TO_PATH", to);
        this.localBroadcaster.sendBroadcast(intent);
    }

    /**
     * Sent both by the map's delete listener and by deleteCachedFile, with the key and the removed
     * path.
     */
    final void broadcastDeleted(String from, String to) {
        Intent intent = new Intent();
        intent.setAction("com.zalralia.rantaudenpanjauah.djminangapps6.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.zalralia.rantaudenpanjauah.djminangapps6.extra.FROM_URI", from);
        intent.putExtra("com.zalralia.rantaudenpanjauah.djminangapps6.extra.TO_PATH", to);
        this.localBroadcaster.sendBroadcast(intent);
    }

    final void broadcastCancelled(String cancelledFileName) {
        Intent intent = new Intent();
        intent.setAction("com.zalralia.rantaudenpanjauah.djminangapps6.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.zalralia.rantaudenpanjauah.djminangapps6.extra.FILENAME", cancelledFileName);
        this.localBroadcaster.sendBroadcast(intent);
    }

    /**
     * Sent when a requested file is already cached and present on disk. It carries the existing
     * path, and no download starts.
     */
    private void broadcastAlreadyInCache(String from, String to) {
        Intent intent = new Intent();
        intent.setAction("com.zalralia.rantaudenpanjauah.djminangapps6.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.zalralia.rantaudenpanjauah.djminangapps6.extra.FROM_URI", from);
        intent.putExtra("com.zalralia.rantaudenpanjauah.djminangapps6.extra.TO_PATH", to);
        this.localBroadcaster.sendBroadcast(intent);
    }

    /**
     * Carries an empty FILE and no ERROR_MESSAGE, so listeners learn only that an operation
     * failed, not which item or file.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.zalralia.rantaudenpanjauah.djminangapps6.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.zalralia.rantaudenpanjauah.djminangapps6.extra.FILE", "");
        this.localBroadcaster.sendBroadcast(intent);
    }

    /**
     * Uses the same ERROR action as broadcastError; listeners tell the two apart by the
     * ERROR_MESSAGE extra and the key in FILE.
     */
    final void broadcastErrorMessage(String from, String errorMessage) {
        Intent intent = new Intent();
        intent.setAction("com.zalralia.rantaudenpanjauah.djminangapps6.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.zalralia.rantaudenpanjauah.djminangapps6.extra.ERROR_MESSAGE", errorMessage);
        intent.putExtra("com.zalralia.rantaudenpanjauah.djminangapps6.extra.FILE", from);
        this.localBroadcaster.sendBroadcast(intent);
    }

    /**
     * The cache counts as dirty while the last status change is newer than the last confirmed
     * save. Both are millisecond wall-clock stamps, so a change in the same millisecond as the
     * start of the save is not counted, and a clock moved backwards can hide changes.
     */
    private boolean hasChanges() {
        return this.lastChangeTime > this.lastSavedTime;
    }

    /**
     * The builder is created once and reused for every notification, so content text and progress
     * set on one build carry into the next. Its channel id matches the channel made in onCreate.
     * Ongoing keeps it from being swiped away, and alert-once keeps progress updates silent after
     * the first.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (this.notificationBuilder != null) {
            return this.notificationBuilder;
        }

        this.notificationBuilder = new NotificationCompat.Builder(this.getApplicationContext(), "audio_cache")
                .setContentTitle(this.getString(R.string.status_downloading))
                .setCategory(Notification.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setTicker("")
                .setOnlyAlertOnce(true)
                .setOngoing(true)
                .setShowWhen(false);

        return this.notificationBuilder;
    }

    /**
     * The name must not be null, since its length is read first. Choosing the current name does
     * nothing. When no file was current yet, the entries in memory are copied into the chosen map,
     * so items added before any file was picked are kept. Otherwise the old map is registered and
     * saved under the old name, whether or not it changed, and then the switch happens without
     * copying. Example: with current a and new b, a is registered and saved, then b's registered
     * map is reused, or a new one is created and b is loaded.
     */
    public final void setCurrentFile(String newCacheFileName) {
        if (newCacheFileName.length() <= 0) {
            return;
        }
        if (this.cache != null) {
            if (newCacheFileName.equals(this.currentFileName)) {
                return;
            }
            if (this.currentFileName == null || this.currentFileName.length() <= 0) {
                this.switchCurrentFile(newCacheFileName, true);
                return;
            }
            AudioCacheService.registerCache(this.currentFileName, this.cache);
            this.saveCache(this.currentFileName);
        }
        this.switchCurrentFile(newCacheFileName, false);
    }

    /**
     * Saves the current map under the given name even if that is not the current name. This also
     * registers the current map under that name, replacing any map held there.
     */
    private void saveCache(String cacheFileName) {
        this.startSaving(cacheFileName, this.cache);
    }

    public final boolean deleteCachedFile(final String from) {
        // False is returned for a missing key or an absent cache. Keys not marked cached also
        // return false below.
        if (this.cache == null || from == null || from.length() <= 0) {
            return false;
        }
        if (!this.cache.isCached(from)) {
            return false;
        }
        // A cached key with no recorded path counts as deleted, without touching any file or
        // sending a broadcast.
        final String path = this.cache.getPath(from);
        if (path == null || path.length() <= 0) {
            return true;
        }
        // When the file is already gone, the entry is reset to not cached and READY at once, again
        // with no broadcast.
        if (!new File(path).exists()) {
            this.cache.setCached(from, false);
            this.cache.setStatus(from, CacheItem.Status.READY);
            return true;
        }
        // Otherwise the file is removed on a background task, and the true returned below only
        // means deletion started. The outcome arrives later as a DELETED or ERROR broadcast.
        new FileDeleteTask(new FileDeleteTask.ResultListener() {
            @Override
            public void onFinished(boolean result) {
                if (result) {
                    AudioCacheService.this.cache.setCached(from, false);
                    AudioCacheService.this.cache.setStatus(from, CacheItem.Status.READY);
                    AudioCacheService.this.broadcastDeleted(from, path);
                } else {
                    AudioCacheService.this.broadcastErrorMessage(from,
                            AudioCacheService.this.getString(R.string.unable_to_delete_file, path));
                }
            }
        }).execute(path);
        return true;
    }

    /**
     * The set is created on demand and ignores duplicates, so adding a key twice leaves one entry.
     */
    private void addPendingDownload(String from) {
        if (this.pendingDownloads == null) {
            this.pendingDownloads = new ArraySet<>();
        }
        this.pendingDownloads.add(from);
    }

    /**
     * False for a null key or when no download is pending.
     */
    final boolean isPendingDownload(String from) {
        return this.pendingDownloads != null && from != null && this.pendingDownloads.contains(from);
    }

    /**
     * Asks the loader for another cache file with MERGE_AND_DELETE set. The loader receiver then
     * folds the current entries into that file's map, makes it current, deletes the file and flags
     * the name. Names already flagged, and the current name, are skipped. Unlike loadFile this
     * sets no loading guard, so repeated calls start repeated loads.
     */
    public final void requestLoad(String newCacheFileName) {
        if (newCacheFileName.length() <= 0) {
            return;
        }
        boolean notFound = false;
        if (newCacheFileName.length() > 0) {
            SharedPreferences prefs = this.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                notFound = prefs.getBoolean("notfound_".concat(newCacheFileName), false);
            }
        }
        if (notFound || newCacheFileName.equals(this.currentFileName)) {
            return;
        }

        Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra("com.zalralia.rantaudenpanjauah.djminangapps6.extra.FILENAME", newCacheFileName);
        intent.putExtra("com.zalralia.rantaudenpanjauah.djminangapps6.extra.MERGE_AND_DELETE", true);
        this.startService(intent);
    }

    // controller API

    public final boolean downloadFile(String from) {
        // Plain download with no overwrite, no autoplay and no autoplay intent.
        return this.requestDownload(from, false, false, null);
    }

    /**
     * Returns true when the download is already pending, the file is already cached, or a download
     * was started. Returns false for an empty key, no map, or no network.
     */
    public final boolean requestDownload(String from, boolean overwrite, boolean autoplay, PendingIntent autoplayPendingIntent) {
        if (this.isPendingDownload(from)) {
            return true;
        }
        if (this.cache == null || from == null || from.length() <= 0) {
            return false;
        }
        // A cached entry whose file still exists is reported instead of downloaded. If the file is
        // missing, or overwrite is set, the method goes on to a new download.
        if (!overwrite && this.cache.isCached(from)) {
            String path = this.cache.getPath(from);
            if (new File(path).exists()) {
                this.cache.setStatus(from, CacheItem.Status.READY);
                this.broadcastAlreadyInCache(from, path);
                return true;
            }
        }
        // Checked before any state changes, so a refusal leaves the item, the counter and the
        // notification untouched.
        if (!NetworkUtils.isAvailable()) {
            return false;
        }
        // Only a download that starts is counted, since only its end lowers the count. The
        // builder is shared, so the previous download's file name and progress would carry
        // over. Clearing the content text here resets that.
        this.showForegroundNotification(this.getNotificationBuilder().setContentText("").build());
        // The status moves to QUEUED, the directory is created, and a fresh path is stored before
        // the intent reads it back as TO_PATH.
        this.cache.setStatus(from, CacheItem.Status.QUEUED);
        new File(this.cache.getDirectory()).mkdirs();
        this.cache.setPath(from, this.cache.generatePath(from));
        Intent intent = new Intent(this, FileDownloader.class);
        intent.putExtra("com.zalralia.rantaudenpanjauah.djminangapps6.extra.FROM_URI", from);
        intent.putExtra("com.zalralia.rantaudenpanjauah.djminangapps6.extra.TO_PATH", this.cache.getPath(from));
        intent.putExtra("com.zalralia.rantaudenpanjauah.djminangapps6.extra.ACCEPT_HEADER", "audio/*");
        intent.putExtra("com.zalralia.rantaudenpanjauah.djminangapps6.extra.AUTOPLAY", autoplay);
        // The current file name tags the download, so the receiver can later tell whether its
        // result belongs to the map that is current then.
        intent.putExtra("com.zalralia.rantaudenpanjauah.djminangapps6.extra.AUDIO_CACHE_FILENAME", this.currentFileName);
        intent.putExtra("com.zalralia.rantaudenpanjauah.djminangapps6.extra.TIMESTAMP", System.currentTimeMillis());
        if (autoplayPendingIntent != null) {
            intent.putExtra("com.zalralia.rantaudenpanjauah.djminangapps6.extra.AUTOPLAY_INTENT", autoplayPendingIntent);
        }
        intent.putExtra("com.zalralia.rantaudenpanjauah.djminangapps6.extra.OVERWRITE", false);
        // HTML is passed as the only unacceptable type, alongside the audio accept header.
        ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
        unacceptableMimeTypes.add("text/html");
        intent.putStringArrayListExtra("com.zalralia.rantaudenpanjauah.djminangapps6.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
        this.startService(intent);
        // The key is marked pending only after the downloader has been asked, so a repeated
        // request returns true from the pending check above.
        this.addPendingDownload(from);
        return true;
    }

    /**
     * Only a QUEUED or DOWNLOADING entry gets a CANCEL request. Nothing changes here; the
     * downloader's CANCELLED broadcast later sets the status and lowers the counter.
     */
    public final void cancelDownload(String from) {
        if (this.cache == null || from == null || from.length() <= 0) {
            return;
        }
        CacheItem.Status status = this.cache.getStatus(from);
        if (status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING) {
            Intent intent = new Intent("com.zalralia.rantaudenpanjauah.djminangapps6.FileDownloader.action.CANCEL", null, this.getApplicationContext(), FileDownloader.class);
            intent.putExtra("com.zalralia.rantaudenpanjauah.djminangapps6.extra.FROM_URI", from);
            intent.putExtra("com.zalralia.rantaudenpanjauah.djminangapps6.extra.TIMESTAMP", System.currentTimeMillis());
            intent.putExtra("com.zalralia.rantaudenpanjauah.djminangapps6.extra.AUDIO_CACHE_FILENAME", this.currentFileName);
            this.startService(intent);
        }
    }

    /**
     * These lookups read the current map. After onDestroy has cleared it, they fall back to an
     * empty item, false or an empty string.
     */
    public final CacheItem getCacheItem(String from) {
        if (this.cache != null) {
            return this.cache.getItem(from);
        }
        return CacheItem.empty();
    }

    public final boolean isKnown(String from) {
        if (this.cache != null) {
            return this.cache.contains(from);
        }
        return false;
    }

    public final boolean isInCache(String from) {
        if (this.cache != null) {
            return this.cache.isCached(from);
        }
        return false;
    }

    public final String getFilePath(String from) {
        if (this.cache != null) {
            return this.cache.getPath(from);
        }
        return "";
    }

    public final String getTempPath(String from) {
        if (this.cache != null) {
            return this.cache.getTempPath(from);
        }
        return "";
    }

    public final String getCacheDirectory() {
        if (this.cache != null) {
            return this.cache.getDirectory();
        }
        return "";
    }

    /**
     * Each status change a map reports through this listener first stamps lastChangeTime, which
     * makes hasChanges true until a later save is confirmed. The change then goes out as a
     * STATUS_CHANGE broadcast carrying the enum name and the key, and finally to the optional
     * external listener.
     */
    private final AudioCacheController.StatusListener cacheStatusListener = new AudioCacheController.StatusListener() {
        @Override
        public void setItemState(final String from, final CacheItem.Status status) {
            AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
            Intent intent = new Intent();
            intent.setAction("com.zalralia.rantaudenpanjauah.djminangapps6.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.zalralia.rantaudenpanjauah.djminangapps6.extra.STATUS", status.name());
            intent.putExtra("com.zalralia.rantaudenpanjauah.djminangapps6.extra.FILE", from);
            AudioCacheService.this.localBroadcaster.sendBroadcast(intent);
            if (AudioCacheService.this.statusListener != null) {
                AudioCacheService.this.statusListener.setItemState(from, status);
            }
        }
    };

    /**
     * Every start intent must carry an action, since getAction is dereferenced. START only brings
     * the service into the started state, and unknown actions are ignored. START_NOT_STICKY means
     * the system does not restart the service after killing it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (action.equals("com.zalralia.rantaudenpanjauah.djminangapps6.AudioCache.action.START")) {
            return Service.START_NOT_STICKY;
        }
        if (action.equals("com.zalralia.rantaudenpanjauah.djminangapps6.AudioCache.action.SAVE_CACHE")) {
            String cacheFileName = intent.getStringExtra("com.zalralia.rantaudenpanjauah.djminangapps6.extra.FILENAME");
            // An empty FILENAME falls back to the current name. If both are empty, startSaving
            // ignores the request.
            if ((cacheFileName == null || cacheFileName.length() == 0) &&
                    this.currentFileName != null && this.currentFileName.length() > 0)
                cacheFileName = this.currentFileName;
            // With ONLY_IF_CHANGED set, the save is skipped unless a change is newer than the last
            // confirmed save.
            boolean onlyIfChanged = intent.getBooleanExtra("com.zalralia.rantaudenpanjauah.djminangapps6.extra.ONLY_IF_CHANGED", false);
            if (!onlyIfChanged || this.hasChanges()) {
                this.saveCache(cacheFileName);
            }
        } else if (action.equals("com.zalralia.rantaudenpanjauah.djminangapps6.AudioCache.action.LOAD_CACHE")) {
            String cacheFileName = intent.getStringExtra("com.zalralia.rantaudenpanjauah.djminangapps6.extra.FILENAME");
            if ((cacheFileName == null || cacheFileName.length() == 0) &&
                    this.currentFileName != null && this.currentFileName.length() > 0)
                cacheFileName = this.currentFileName;
            // The loaded result replaces the current map only if this name is current when LOADED
            // arrives.
            this.loadFile(cacheFileName);
        } else if (action.equals("com.zalralia.rantaudenpanjauah.djminangapps6.AudioCache.action.SET_ITEM")) {
            // accepted but nothing is done for this action
        } else if (action.equals("com.zalralia.rantaudenpanjauah.djminangapps6.AudioCache.action.DOWNLOAD")) {
            String from = intent.getStringExtra("com.zalralia.rantaudenpanjauah.djminangapps6.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.zalralia.rantaudenpanjauah.djminangapps6.extra.OVERWRITE", false);
            boolean autoPlay = intent.getBooleanExtra("com.zalralia.rantaudenpanjauah.djminangapps6.extra.AUTOPLAY", false);
            PendingIntent pendingIntent = intent.getParcelableExtra("com.zalralia.rantaudenpanjauah.djminangapps6.extra.AUTOPLAY_INTENT");
            // The boolean result is dropped, so a refused download sends no broadcast at all.
            this.requestDownload(from, overwrite, autoPlay, pendingIntent);
        } else if (action.equals("com.zalralia.rantaudenpanjauah.djminangapps6.AudioCache.action.DELETE")) {
            String from = intent.getStringExtra("com.zalralia.rantaudenpanjauah.djminangapps6.extra.FROM_URI");
            this.deleteCachedFile(from);
        }
        return START_NOT_STICKY;
    }

    /**
     * Handles the downloader's five broadcasts. isCurrent is judged on receipt, against the name
     * current now, not the one current when the download began. A result still updates the current
     * map when that map knows the key, even if the download was tagged with another file.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            String action = intent.getAction();
            String cacheFileName = intent.getStringExtra("com.zalralia.rantaudenpanjauah.djminangapps6.extra.AUDIO_CACHE_FILENAME");
            boolean isCurrent = cacheFileName != null && cacheFileName.equals(currentFileName);
            if ("com.zalralia.rantaudenpanjauah.djminangapps6.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String from = intent.getStringExtra("com.zalralia.rantaudenpanjauah.djminangapps6.extra.FROM_URI");
                if (from != null && from.length() > 0) {
                    // A running download tagged with another file, whose key this map does not
                    // know, is ignored entirely.
                    if (!isCurrent && !AudioCacheService.this.cache.contains(from))
                        return;
                    String tempPath = intent.getStringExtra("com.zalralia.rantaudenpanjauah.djminangapps6.extra.TO_PATH");
                    AudioCacheService.this.cache.setStatus(from, CacheItem.Status.DOWNLOADING);
                    // The key is marked pending here too, so a download reported as running also
                    // counts for the pending check in requestDownload.
                    AudioCacheService.this.addPendingDownload(from);
                    Intent downloadingIntent = new Intent();
                    downloadingIntent.setAction("com.zalralia.rantaudenpanjauah.djminangapps6.AudioCache.broadcast.DOWNLOADING");
                    downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    downloadingIntent.putExtra("com.zalralia.rantaudenpanjauah.djminangapps6.extra.FROM_URI", from);
                    downloadingIntent.putExtra("com.zalralia.rantaudenpanjauah.djminangapps6.extra.TO_PATH", tempPath);
                    AudioCacheService.this.localBroadcaster.sendBroadcast(downloadingIntent);
                }
            }
            if ("com.zalralia.rantaudenpanjauah.djminangapps6.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String from = intent.getStringExtra("com.zalralia.rantaudenpanjauah.djminangapps6.extra.FROM_URI");
                if (from != null && from.length() > 0) {
                    if (isCurrent || AudioCacheService.this.cache.contains(from)) {

                        String tempPath = intent.getStringExtra("com.zalralia.rantaudenpanjauah.djminangapps6.extra.TO_PATH");
                        // The entry is marked cached and DOWNLOADED before autoplay fires. If the
                        // autoplay PendingIntent was cancelled, that is ignored and the rest of
                        // the handling goes on.
                        AudioCacheService.this.cache.setCached(from, true);
                        AudioCacheService.this.cache.setStatus(from, CacheItem.Status.DOWNLOADED);

                        if (intent.getBooleanExtra("com.zalralia.rantaudenpanjauah.djminangapps6.extra.AUTOPLAY", false)) {
                            PendingIntent autoplayPendingIntent = intent.getParcelableExtra("com.zalralia.rantaudenpanjauah.djminangapps6.extra.AUTOPLAY_INTENT");
                            if (autoplayPendingIntent != null) {
                                try {
                                    autoplayPendingIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                }
                            }
                        }

                        // Read before the key is removed from the set, because afterwards
                        // isPendingDownload would be false and the counter would not be lowered.
                        boolean pendingDownload = isCurrent || AudioCacheService.this.isPendingDownload(from);
                        if (AudioCacheService.this.pendingDownloads != null) {
                            AudioCacheService.this.pendingDownloads.remove(from);
                            if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                                AudioCacheService.this.pendingDownloads = null;
                            }
                        }
                        AudioCacheService.this.broadcastDownloaded(from, tempPath);
                        if (pendingDownload) {
                            AudioCacheService.this.activeDownloads--;
                            // When the last tracked download ends, a due save starts before
                            // foreground is dropped and the notification removed.
                            if (AudioCacheService.this.activeDownloads <= 0) {
                                AudioCacheService.this.activeDownloads = 0;
                                AudioCacheService.this.saveIfChanged();
                                AudioCacheService.this.stopForeground(true);
                            }
                        }
                    }
                    // Example: a download starts while a is current, so it is tagged a, and the
                    // user switches to b before it ends. The result then has isCurrent false. If
                    // b's map knows the key, it is updated above and the key leaves the pending
                    // set. The updater is then asked to record the key and path in a. Its SAVED
                    // result lowers the counter only if the key is still pending, so the download
                    // is counted off once.
                    if (!isCurrent) {
                        // the download belongs to another cache file, so let the updater record it there
                        final String tempPath = intent.getStringExtra("com.zalralia.rantaudenpanjauah.djminangapps6.extra.TO_PATH");
                        // Nothing is forwarded unless the file name, key and path are all present.
                        if (cacheFileName == null || cacheFileName.isEmpty() || from == null || from.isEmpty() || tempPath == null || tempPath.isEmpty()) {
                            return;
                        }
                        Intent updaterIntent = new Intent("com.zalralia.rantaudenpanjauah.djminangapps6.AudioCacheUpdater.action.SET_DOWNLOADED", null, AudioCacheService.this.getApplicationContext(), AudioCacheUpdater.class);
                        // All extras of the downloader broadcast are copied first, so AUTOPLAY and
                        // AUTOPLAY_INTENT come back in the updater's SAVED broadcast, unless the live
                        // map's block above has already played it. The three puts after this one
                        // override the copied values.
                        if (intent != null) updaterIntent.putExtras(intent.getExtras());
                        if (AudioCacheService.this.cache.contains(from)) updaterIntent.removeExtra("com.zalralia.rantaudenpanjauah.djminangapps6.extra.AUTOPLAY");
                        updaterIntent.putExtra("com.zalralia.rantaudenpanjauah.djminangapps6.extra.AUDIO_CACHE_FILENAME", cacheFileName);
                        updaterIntent.putExtra("com.zalralia.rantaudenpanjauah.djminangapps6.extra.KEY", from);
                        updaterIntent.putExtra("com.zalralia.rantaudenpanjauah.djminangapps6.extra.PATH", tempPath);
                        // Started as a foreground service, like the saver.
                        ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                    }
                }
            } else if ("com.zalralia.rantaudenpanjauah.djminangapps6.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String from = intent.getStringExtra("com.zalralia.rantaudenpanjauah.djminangapps6.extra.FROM_URI");
                if (from != null && from.length() > 0) {
                    if (isCurrent || AudioCacheService.this.cache.contains(from)) {
                        // Byte counts arrive as longs and default to zero when missing.
                        long progressBytes = intent.getLongExtra("com.zalralia.rantaudenpanjauah.djminangapps6.extra.PROGRESS_BYTES", 0);
                        long totalBytes = intent.getLongExtra("com.zalralia.rantaudenpanjauah.djminangapps6.extra.TOTAL_BYTES", 0);
                        String fileName = "";
                        String tempPath = intent.getStringExtra("com.zalralia.rantaudenpanjauah.djminangapps6.extra.TO_PATH");
                        // The shown name is the last segment of the path: music/tmp/song.part
                        // gives song.part. A forward slash is tried first, then a backslash, and a
                        // path with neither is shown whole.
                        if (tempPath != null) {
                            int slashPos = tempPath.lastIndexOf('/');
                            if (slashPos < 0) {
                                slashPos = tempPath.lastIndexOf('\\');
                            }
                            if (slashPos >= 0) {
                                fileName = tempPath.substring(slashPos + 1);
                            } else {
                                fileName = tempPath;
                            }
                        }
                        // Built from the shared builder and posted under the foreground id, so it
                        // replaces the running notification rather than adding one.
                        Notification notification = AudioCacheService.this.getNotificationBuilder()
                                .setContentText(fileName)
                                .setProgress((int) totalBytes, (int) progressBytes, false)
                                .build();
                        AudioCacheService.this.notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            } else if ("com.zalralia.rantaudenpanjauah.djminangapps6.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String from = intent.getStringExtra("com.zalralia.rantaudenpanjauah.djminangapps6.extra.FROM_URI");
                if (from != null && from.length() > 0) {
                    if (isCurrent || AudioCacheService.this.cache.contains(from)) {
                        // Cancelled and failed downloads follow the same pending and counter rules
                        // as completed ones, but send no DOWNLOADED broadcast.
                        AudioCacheService.this.cache.setStatus(from, CacheItem.Status.CANCELLED);
                        if (isCurrent || AudioCacheService.this.isPendingDownload(from)) {
                            if (AudioCacheService.this.pendingDownloads != null) {
                                AudioCacheService.this.pendingDownloads.remove(from);
                                if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                                    AudioCacheService.this.pendingDownloads = null;
                                }
                            }
                            AudioCacheService.this.activeDownloads--;
                            if (AudioCacheService.this.activeDownloads <= 0) {
                                AudioCacheService.this.activeDownloads = 0;
                                AudioCacheService.this.saveIfChanged();
                                AudioCacheService.this.stopForeground(true);
                            }
                        }
                    }
                }
            } else if ("com.zalralia.rantaudenpanjauah.djminangapps6.FileDownloader.broadcast.ERROR".equals(action)) {
                String from = intent.getStringExtra("com.zalralia.rantaudenpanjauah.djminangapps6.extra.FROM_URI");
                if (from != null && from.length() > 0) {
                    if (isCurrent || AudioCacheService.this.cache.contains(from)) {
                        AudioCacheService.this.cache.setStatus(from, CacheItem.Status.ERROR);
                        String errorMessage = intent.getStringExtra("com.zalralia.rantaudenpanjauah.djminangapps6.extra.ERROR_MESSAGE");
                        // A downloader message is passed on with the key. Without one, the generic
                        // error is sent, which names no item.
                        if (errorMessage != null && errorMessage.length() > 0) {
                            Intent errorIntent = new Intent();
                            errorIntent.setAction("com.zalralia.rantaudenpanjauah.djminangapps6.AudioCache.broadcast.ERROR");
                            errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            errorIntent.putExtra("com.zalralia.rantaudenpanjauah.djminangapps6.extra.ERROR_MESSAGE", errorMessage);
                            errorIntent.putExtra("com.zalralia.rantaudenpanjauah.djminangapps6.extra.FILE", from);
                            AudioCacheService.this.localBroadcaster.sendBroadcast(errorIntent);
                        } else {
                            AudioCacheService.this.broadcastError();
                        }
                        if (isCurrent || AudioCacheService.this.isPendingDownload(from)) {
                            if (AudioCacheService.this.pendingDownloads != null) {
                                AudioCacheService.this.pendingDownloads.remove(from);
                                if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                                    AudioCacheService.this.pendingDownloads = null;
                                }
                            }
                            AudioCacheService.this.activeDownloads--;
                            if (AudioCacheService.this.activeDownloads <= 0) {
                                AudioCacheService.this.activeDownloads = 0;
                                AudioCacheService.this.saveIfChanged();
                                AudioCacheService.this.stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Applies loader results. A plain LOADED result is applied only for the current name. A
     * MERGE_AND_DELETE result, which comes from requestLoad, folds the current map into the loaded
     * one.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.zalralia.rantaudenpanjauah.djminangapps6.AudioCacheLoader.broadcast.LOADED".equals(action)) {

                String cacheFileName = intent.getStringExtra("com.zalralia.rantaudenpanjauah.djminangapps6.extra.FILENAME");
                if (cacheFileName == null || cacheFileName.length() <= 0) {
                    return;
                }
                boolean mergeAndDelete = intent.getBooleanExtra("com.zalralia.rantaudenpanjauah.djminangapps6.extra.MERGE_AND_DELETE", false);

                // Example: main is current and requestLoad(old) ran. When old has loaded, old's
                // registered map adopts this service's listeners, absorbs main's entries, becomes
                // current and is registered as main. The old file is then deleted, old is flagged
                // as not found and removed from the registry, and the change time is bumped so the
                // merged map counts as unsaved.
                if (mergeAndDelete) {
                    boolean shouldReload = false;
                    if (cacheFileName != null && cacheFileName.length() > 0 &&
                            !cacheFileName.equals(currentFileName)) {
                        AudioCacheMap cacheMap = AudioCacheService.getCache(cacheFileName);
                        if (cacheMap != null) {
                            cacheMap.deleteListener = deleteListener;
                            cacheMap.statusListener = cacheStatusListener;
                            // Merging a map into itself is skipped.
                            if (cacheMap != cache) {
                                if (cache != null) {
                                    cacheMap.merge(cache);
                                }
                            }
                            cache = cacheMap;
                            AudioCacheService.registerCache(currentFileName, cache);
                            // The source file is looked up in the app's private files directory
                            // and, if present, deleted in the background.
                            final File file = AudioCacheService.this.getFileStreamPath(cacheFileName);
                            if (file.exists()) {
                                new FileDeleteTask(new FileDeleteTask.ResultListener() {
                                    @Override
                                    public void onFinished(boolean result) {
                                        // the merged file is discarded either way
                                    }
                                }).execute(file.getAbsolutePath());
                            }
                            markNotFound(AudioCacheService.this, cacheFileName);
                            if (cacheFileName != null && cacheFileName.length() > 0) {
                                if (caches != null) {
                                    caches.remove(cacheFileName);
                                }
                            }
                            shouldReload = true;
                        }
                    }
                    // Only a completed merge bumps the change time and announces LOADED. When no
                    // map is registered for the name, nothing happens.
                    if (shouldReload) {
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(cacheFileName);
                    }
                } else if (cacheFileName.equals(currentFileName)) {
                    // switchCurrentFile looks the name up in the registry again, so whatever map
                    // is registered for it becomes current, with the entries in memory merged in
                    // when it is a different object. loadingFileName is cleared only afterwards,
                    // so if no map is registered, the fresh map's load request is ignored as a
                    // duplicate.
                    switchCurrentFile(cacheFileName, true);
                    if (cacheFileName.equals(pendingFileName)) {
                        pendingFileName = "";
                    }
                    // Bumping the change time makes the loaded and merged map count as unsaved.
                    lastChangeTime = System.currentTimeMillis();
                    broadcastLoaded(cacheFileName);
                    loadingFileName = "";
                }

            } else if ("com.zalralia.rantaudenpanjauah.djminangapps6.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String cacheFileName = intent.getStringExtra("com.zalralia.rantaudenpanjauah.djminangapps6.extra.FILENAME");
                // Cancellation is reported only for the load this service is tracking.
                if (cacheFileName != null && cacheFileName.equals(loadingFileName)) {
                    broadcastCancelled(cacheFileName);
                    loadingFileName = "";
                }
            } else if ("com.zalralia.rantaudenpanjauah.djminangapps6.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String cacheFileName = intent.getStringExtra("com.zalralia.rantaudenpanjauah.djminangapps6.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.zalralia.rantaudenpanjauah.djminangapps6.extra.MERGE_AND_DELETE", false);
                // A missing source for a merge is flagged, so requestLoad does not ask for it
                // again. A missing file for a tracked plain load is reported as a generic error.
                if (mergeAndDelete) {
                    markNotFound(AudioCacheService.this, cacheFileName);
                } else {
                    if (cacheFileName != null && cacheFileName.equals(loadingFileName)) {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
            } else if ("com.zalralia.rantaudenpanjauah.djminangapps6.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String cacheFileName = intent.getStringExtra("com.zalralia.rantaudenpanjauah.djminangapps6.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.zalralia.rantaudenpanjauah.djminangapps6.extra.MERGE_AND_DELETE", false);
                // Errors in merge loads are dropped without any broadcast.
                if (!mergeAndDelete) {
                    if (cacheFileName != null && cacheFileName.equals(loadingFileName)) {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Handles results from the updater, which records downloads finished for a file that was not
     * current. Only keys still pending change the counter, so a download the downloader receiver
     * already counted off is not counted twice.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.zalralia.rantaudenpanjauah.djminangapps6.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.zalralia.rantaudenpanjauah.djminangapps6.extra.KEY");
                if (key == null || key.length() <= 0) {
                    return;
                }
                String newPath = intent.getStringExtra("com.zalralia.rantaudenpanjauah.djminangapps6.extra.PATH");

                // if autoplay is on then autoplay now
                if (intent.getBooleanExtra("com.zalralia.rantaudenpanjauah.djminangapps6.extra.AUTOPLAY", false)) {
                    PendingIntent autoplayPendingIntent = intent.getParcelableExtra("com.zalralia.rantaudenpanjauah.djminangapps6.extra.AUTOPLAY_INTENT");
                    if (autoplayPendingIntent != null) {
                        try {
                            autoplayPendingIntent.send();
                        } catch (PendingIntent.CanceledException e) {
                        }
                    }
                }

                boolean pendingDownload = AudioCacheService.this.isPendingDownload(key);
                if (pendingDownload) {
                    if (AudioCacheService.this.pendingDownloads != null) {
                        AudioCacheService.this.pendingDownloads.remove(key);
                        if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                            AudioCacheService.this.pendingDownloads = null;
                        }
                    }
                }
                // DOWNLOADED is announced with the updater's key and path whether or not the key
                // was pending.
                AudioCacheService.this.broadcastDownloaded(key, newPath);
                if (pendingDownload) {
                    AudioCacheService.this.activeDownloads--;
                    if (AudioCacheService.this.activeDownloads <= 0) {
                        AudioCacheService.this.activeDownloads = 0;
                        AudioCacheService.this.saveIfChanged();
                        AudioCacheService.this.stopForeground(true);
                    }
                }

            } else if ("com.zalralia.rantaudenpanjauah.djminangapps6.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                // Cancelled and failed updates send no broadcast; they only settle the pending set
                // and the counter.
                String key = intent.getStringExtra("com.zalralia.rantaudenpanjauah.djminangapps6.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (AudioCacheService.this.isPendingDownload(key)) {
                        if (AudioCacheService.this.pendingDownloads != null) {
                            AudioCacheService.this.pendingDownloads.remove(key);
                            if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                                AudioCacheService.this.pendingDownloads = null;
                            }
                        }
                        AudioCacheService.this.activeDownloads--;
                        if (AudioCacheService.this.activeDownloads <= 0) {
                            AudioCacheService.this.activeDownloads = 0;
                            AudioCacheService.this.saveIfChanged();
                            AudioCacheService.this.stopForeground(true);
                        }
                    }
                }
            } else if ("com.zalralia.rantaudenpanjauah.djminangapps6.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.zalralia.rantaudenpanjauah.djminangapps6.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (AudioCacheService.this.isPendingDownload(key)) {
                        if (AudioCacheService.this.pendingDownloads != null) {
                            AudioCacheService.this.pendingDownloads.remove(key);
                            if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                                AudioCacheService.this.pendingDownloads = null;
                            }
                        }
                        AudioCacheService.this.activeDownloads--;
                        if (AudioCacheService.this.activeDownloads <= 0) {
                            AudioCacheService.this.activeDownloads = 0;
                            AudioCacheService.this.saveIfChanged();
                            AudioCacheService.this.stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Applies saver results for the save this service is tracking, and ignores results for any
     * other name. Each outcome clears the guard and then loads any queued pendingFileName.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.zalralia.rantaudenpanjauah.djminangapps6.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String cacheFileName = intent.getStringExtra("com.zalralia.rantaudenpanjauah.djminangapps6.extra.FILENAME");
                if (cacheFileName != null && cacheFileName.equals(savingFileName)) {
                    // lastSavedTime is stamped only on a confirmed save of the file being saved,
                    // with the time the saver began, so a change made while it wrote stays dirty.
                    // A cancelled or failed save leaves the changes dirty, and the next
                    // saveIfChanged retries them.
                    lastSavedTime = intent.getLongExtra("com.zalralia.rantaudenpanjauah.djminangapps6.extra.TIMESTAMP", 0);
                    Intent broadcast = new Intent();
                    broadcast.setAction("com.zalralia.rantaudenpanjauah.djminangapps6.AudioCache.broadcast.SAVED");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra("com.zalralia.rantaudenpanjauah.djminangapps6.extra.FILENAME", cacheFileName);
                    localBroadcaster.sendBroadcast(broadcast);
                    // The guard is cleared before the queued load starts, so a later save of any
                    // name can begin.
                    savingFileName = "";
                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        loadFile(pendingFileName);
                        pendingFileName = "";
                    }
                }
            } else if ("com.zalralia.rantaudenpanjauah.djminangapps6.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String cacheFileName = intent.getStringExtra("com.zalralia.rantaudenpanjauah.djminangapps6.extra.FILENAME");
                if (cacheFileName != null && cacheFileName.equals(savingFileName)) {
                    // A cancelled save is announced with the AudioCache CANCELLED action, the same
                    // one used for cancelled loads.
                    broadcastCancelled(cacheFileName);
                    savingFileName = "";
                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        loadFile(pendingFileName);
                        pendingFileName = "";
                    }
                }
            } else if ("com.zalralia.rantaudenpanjauah.djminangapps6.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String cacheFileName = intent.getStringExtra("com.zalralia.rantaudenpanjauah.djminangapps6.extra.FILENAME");
                if (cacheFileName != null && cacheFileName.equals(savingFileName)) {
                    // A failed save sends the generic error, which names no file.
                    broadcastError();
                    savingFileName = "";
                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        loadFile(pendingFileName);
                        pendingFileName = "";
                    }
                }
            }
        }
    }
}
