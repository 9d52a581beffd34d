package com.zalralia.rantaudenpanjauah.djminangapps6;

import android.os.Environment;

public class CacheSettings {
    /**
     * The audio cache lives on external storage, so it is usable only while that is mounted.
     */
    public static boolean isStorageAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * The app offers no auto-download option, so queued items are fetched only on request.
     */
    public static boolean isAutoDownloadEnabled() {
        return false;
    }
}
