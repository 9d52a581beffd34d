/*
 * Declares the operations of an audio download cache keyed by a source string: starting and
 * cancelling downloads, looking up items and file paths, and a listener told when an item's status
 * changes.
 */
package com.zalralia.rantaudenpanjauah.djminangapps6;

import android.app.PendingIntent;

public interface AudioCacheController {
    interface StatusListener {
        void setItemState(String from, CacheItem.Status status);
    }

    boolean downloadFile(String from);

    boolean requestDownload(String from, boolean overwrite, boolean autoplay, PendingIntent autoplayPendingIntent);

    void cancelDownload(String from);

    CacheItem getCacheItem(String from);

    boolean isKnown(String from);

    boolean isInCache(String from);

    String getFilePath(String from);

    String getTempPath(String from);

    String getCacheDirectory();
}
