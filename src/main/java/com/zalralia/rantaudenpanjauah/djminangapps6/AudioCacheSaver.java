/*
 * Persists a registered cache map in the background and broadcasts whether it worked. Each start
 * shows a foreground notification before handing the intent to the IntentService queue.
 * onHandleIntent then saves the map on the worker thread and sends SAVED or ERROR with the file
 * name and the start time.
 */
package com.zalralia.rantaudenpanjauah.djminangapps6;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map registered under FILENAME (AudioCacheService.getCache) to the private file of
 * that name.
 */
public class AudioCacheSaver extends IntentService {
    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Started through startForegroundService, so every start must go to the foreground.
        this.startForeground(R.id.audio_cache_saver_notification,
                new NotificationCompat.Builder(this, "audio_cache").setSmallIcon(android.R.drawable.stat_notify_sync).build());
        // The superclass queues the intent for onHandleIntent, and its return value is passed on
        // unchanged.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String cacheFileName = intent.getStringExtra("com.zalralia.rantaudenpanjauah.djminangapps6.extra.FILENAME");
        // ERROR is the default. It stays when no map is registered under the name or when save
        // throws IOException.
        String action = "com.zalralia.rantaudenpanjauah.djminangapps6.AudioCacheSaver.broadcast.ERROR";
        AudioCacheMap cacheMap = AudioCacheService.getCache(cacheFileName);
        // This is taken before save runs, so TIMESTAMP gives the moment this save began rather
        // than when it ended.
        long started = System.currentTimeMillis();
        if (cacheMap != null) {
            try {
                cacheMap.save(this, cacheFileName);
                action = "com.zalralia.rantaudenpanjauah.djminangapps6.AudioCacheSaver.broadcast.SAVED";
            } catch (IOException e) {
            }
        }
        Intent broadcast = new Intent(action);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.zalralia.rantaudenpanjauah.djminangapps6.extra.FILENAME", cacheFileName);
        broadcast.putExtra("com.zalralia.rantaudenpanjauah.djminangapps6.extra.TIMESTAMP", started);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
