package com.zalralia.rantaudenpanjauah.djminangapps6;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download in a cache file that is not the service's current one: KEY is
 * marked downloaded at PATH in the map of AUDIO_CACHE_FILENAME, and that file is saved. A map
 * registered under the name is updated in place, so a later save of it keeps the entry; otherwise
 * the file is read, or started afresh when it does not exist yet.
 */
public class AudioCacheUpdater extends IntentService {
    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Started through startForegroundService, so every start must go to the foreground.
        this.startForeground(R.id.audio_cache_updater_notification,
                new NotificationCompat.Builder(this, "audio_cache").setSmallIcon(android.R.drawable.stat_notify_sync).build());
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (!"com.zalralia.rantaudenpanjauah.djminangapps6.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            return;
        }
        String cacheFileName = intent.getStringExtra("com.zalralia.rantaudenpanjauah.djminangapps6.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.zalralia.rantaudenpanjauah.djminangapps6.extra.KEY");
        String path = intent.getStringExtra("com.zalralia.rantaudenpanjauah.djminangapps6.extra.PATH");
        String action;
        try {
            AudioCacheMap cacheMap = AudioCacheService.getCache(cacheFileName);
            if (cacheMap == null) {
                try {
                    cacheMap = AudioCacheMap.load(this, cacheFileName);
                } catch (FileNotFoundException e) {
                    cacheMap = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
                }
            }
            cacheMap.setPath(key, path);
            cacheMap.setCached(key, true);
            cacheMap.setStatus(key, CacheItem.Status.DOWNLOADED);
            cacheMap.save(this, cacheFileName);
            action = "com.zalralia.rantaudenpanjauah.djminangapps6.AudioCacheUpdater.broadcast.SAVED";
        } catch (IOException | RuntimeException e) {
            action = "com.zalralia.rantaudenpanjauah.djminangapps6.AudioCacheUpdater.broadcast.ERROR";
        }
        Intent broadcast = new Intent(action);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
