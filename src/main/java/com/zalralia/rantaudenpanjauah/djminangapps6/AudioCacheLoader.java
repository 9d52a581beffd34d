/*
 * Runs on the IntentService worker thread. It loads a saved cache map from a private file,
 * registers it with AudioCacheService, and then reports the outcome by local broadcast.
 */
package com.zalralia.rantaudenpanjauah.djminangapps6;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the private file FILENAME into a new map and registers it under that name
 * (AudioCacheService.registerCache). The MERGE_AND_DELETE flag it was given goes back with the
 * broadcast.
 */
public class AudioCacheLoader extends IntentService {
    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String cacheFileName = intent.getStringExtra("com.zalralia.rantaudenpanjauah.djminangapps6.extra.FILENAME");
        String action;
        // FileNotFoundException must be caught before the broader IOException it extends, so a
        // missing file is reported apart from an unreadable or malformed one; registerCache is
        // skipped on any failure.
        try {
            AudioCacheService.registerCache(cacheFileName, AudioCacheMap.load(this, cacheFileName));
            action = "com.zalralia.rantaudenpanjauah.djminangapps6.AudioCacheLoader.broadcast.LOADED";
        } catch (FileNotFoundException e) {
            action = "com.zalralia.rantaudenpanjauah.djminangapps6.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
        } catch (IOException | RuntimeException e) {
            action = "com.zalralia.rantaudenpanjauah.djminangapps6.AudioCacheLoader.broadcast.ERROR";
        }
        Intent broadcast = new Intent(action);
        // Receivers' intent filters must list CATEGORY_DEFAULT to match this broadcast.
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // FILENAME is echoed back so a receiver can tell which cache file the result is for;
        // MERGE_AND_DELETE falls back to false when the starting intent lacks it.
        broadcast.putExtra("com.zalralia.rantaudenpanjauah.djminangapps6.extra.FILENAME", cacheFileName);
        broadcast.putExtra("com.zalralia.rantaudenpanjauah.djminangapps6.extra.MERGE_AND_DELETE",
                intent.getBooleanExtra("com.zalralia.rantaudenpanjauah.djminangapps6.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
