package com.zalralia.rantaudenpanjauah.djminangapps6;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * Downloads FROM_URI to TO_PATH on the worker thread, one request after another. A CANCEL takes
 * effect in onStartCommand on the main thread, so it reaches the download the worker is running
 * (checked before each chunk) or one still queued.
 */
public class FileDownloader extends IntentService {
    private static final Set<String> downloads = Collections.synchronizedSet(new HashSet<String>());
    private static final Set<String> cancelled = Collections.synchronizedSet(new HashSet<String>());

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String from = intent.getStringExtra("com.zalralia.rantaudenpanjauah.djminangapps6.extra.FROM_URI");
        if ("com.zalralia.rantaudenpanjauah.djminangapps6.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            if (downloads.contains(from)) {
                cancelled.add(from);
            }
        } else {
            downloads.add(from);
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if ("com.zalralia.rantaudenpanjauah.djminangapps6.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            return;
        }
        String from = intent.getStringExtra("com.zalralia.rantaudenpanjauah.djminangapps6.extra.FROM_URI");
        try {
            this.download(intent, from);
        } finally {
            downloads.remove(from);
            cancelled.remove(from);
        }
    }

    private void download(Intent request, String from) {
        if (cancelled.contains(from)) {
            this.send(this.newBroadcast("com.zalralia.rantaudenpanjauah.djminangapps6.FileDownloader.broadcast.CANCELLED", request));
            return;
        }
        this.send(this.newBroadcast("com.zalralia.rantaudenpanjauah.djminangapps6.FileDownloader.broadcast.DOWNLOADING", request));
        File file = new File(request.getStringExtra("com.zalralia.rantaudenpanjauah.djminangapps6.extra.TO_PATH"));
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(from).openConnection();
            String accept = request.getStringExtra("com.zalralia.rantaudenpanjauah.djminangapps6.extra.ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            // The content type is compared without its parameters, so "text/html; charset=utf-8"
            // counts as "text/html".
            String contentType = connection.getContentType();
            ArrayList<String> unacceptableMimeTypes = request.getStringArrayListExtra("com.zalralia.rantaudenpanjauah.djminangapps6.extra.UNACCEPTABLE_MIME_TYPES");
            if (contentType != null && unacceptableMimeTypes != null
                    && unacceptableMimeTypes.contains(contentType.split(";")[0].trim().toLowerCase(Locale.US))) {
                this.sendError(request, "Unacceptable content type " + contentType + " for " + from);
                return;
            }
            long totalBytes = connection.getContentLength();
            long progressBytes = 0;
            long lastProgressTime = 0;
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(file);
            try {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    if (cancelled.contains(from)) {
                        out.close();
                        file.delete();
                        this.send(this.newBroadcast("com.zalralia.rantaudenpanjauah.djminangapps6.FileDownloader.broadcast.CANCELLED", request));
                        return;
                    }
                    out.write(buffer, 0, count);
                    progressBytes += count;
                    // Progress is reported at most four times a second.
                    long now = System.currentTimeMillis();
                    if (now - lastProgressTime >= 250) {
                        lastProgressTime = now;
                        Intent progress = this.newBroadcast("com.zalralia.rantaudenpanjauah.djminangapps6.FileDownloader.broadcast.PROGRESS", request);
                        progress.putExtra("com.zalralia.rantaudenpanjauah.djminangapps6.extra.PROGRESS_BYTES", progressBytes);
                        progress.putExtra("com.zalralia.rantaudenpanjauah.djminangapps6.extra.TOTAL_BYTES", totalBytes);
                        this.send(progress);
                    }
                }
            } finally {
                in.close();
                out.close();
            }
            this.send(this.newBroadcast("com.zalralia.rantaudenpanjauah.djminangapps6.FileDownloader.broadcast.DOWNLOADED", request));
        } catch (IOException e) {
            file.delete();
            this.sendError(request, e.toString());
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private Intent newBroadcast(String action, Intent request) {
        Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.zalralia.rantaudenpanjauah.djminangapps6.extra.FROM_URI",
                request.getStringExtra("com.zalralia.rantaudenpanjauah.djminangapps6.extra.FROM_URI"));
        intent.putExtra("com.zalralia.rantaudenpanjauah.djminangapps6.extra.TO_PATH",
                request.getStringExtra("com.zalralia.rantaudenpanjauah.djminangapps6.extra.TO_PATH"));
        intent.putExtra("com.zalralia.rantaudenpanjauah.djminangapps6.extra.AUDIO_CACHE_FILENAME",
                request.getStringExtra("com.zalralia.rantaudenpanjauah.djminangapps6.extra.AUDIO_CACHE_FILENAME"));
        intent.putExtra("com.zalralia.rantaudenpanjauah.djminangapps6.extra.AUTOPLAY",
                request.getBooleanExtra("com.zalralia.rantaudenpanjauah.djminangapps6.extra.AUTOPLAY", false));
        PendingIntent autoplayPendingIntent = request.getParcelableExtra("com.zalralia.rantaudenpanjauah.djminangapps6.extra.AUTOPLAY_INTENT");
        intent.putExtra("com.zalralia.rantaudenpanjauah.djminangapps6.extra.AUTOPLAY_INTENT", autoplayPendingIntent);
        return intent;
    }

    private void sendError(Intent request, String errorMessage) {
        Intent intent = this.newBroadcast("com.zalralia.rantaudenpanjauah.djminangapps6.FileDownloader.broadcast.ERROR", request);
        intent.putExtra("com.zalralia.rantaudenpanjauah.djminangapps6.extra.ERROR_MESSAGE", errorMessage);
        this.send(intent);
    }

    private void send(Intent intent) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
