/*
 * Serves one download request at a time on a worker thread, while cancels are noted at once in
 * onStartCommand in a map that the worker checks before connecting, between reads and after the
 * copy. Redirects are followed by hand, content types can be refused, and data goes to a ".part"
 * file that is renamed to TO_PATH only when complete. Progress broadcasts are throttled, and every
 * broadcast carries the request's own extras so receivers can match it.
 */
package com.pelvitix.mckekeloffline;

import android.app.IntentService;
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
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads one file per request over HTTP into a temporary file, renamed to TO_PATH when it is
 * complete. Every request ends in one DOWNLOADED, CANCELLED or ERROR broadcast, which echoes the
 * request's extras.
 */
public class FileDownloader extends IntentService {

    private static final String EXTRA = "com.pelvitix.mckekeloffline.extra.";
    private static final String BROADCAST = "com.pelvitix.mckekeloffline.FileDownloader.broadcast.";
    private static final String ACTION_CANCEL = "com.pelvitix.mckekeloffline.FileDownloader.action.CANCEL";

    /**
     * Time of the latest cancel per URI. A request made at or before it is cancelled.
     */
    private final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent pIntent, int pFlags, int pStartId) {
        // A cancel is noted at once, so that the running download sees it; its queued copy does
        // nothing.
        if ((pIntent != null) && ACTION_CANCEL.equals(pIntent.getAction())) {
            String fromUri = pIntent.getStringExtra(EXTRA + "FROM_URI");
            // Without a TIMESTAMP the cancel time is Long.MAX_VALUE, which cancels every request
            // for that uri, past and future.
            if (fromUri != null) cancelTimes.put(fromUri, pIntent.getLongExtra(EXTRA + "TIMESTAMP", Long.MAX_VALUE));
        }
        // The cancel intent is still queued, and onHandleIntent skips it.
        return super.onStartCommand(pIntent, pFlags, pStartId);
    }

    @Override
    protected void onHandleIntent(Intent pIntent) {
        if ((pIntent == null) || ACTION_CANCEL.equals(pIntent.getAction())) return;
        String fromUri = pIntent.getStringExtra(EXTRA + "FROM_URI");
        String toPath = pIntent.getStringExtra(EXTRA + "TO_PATH");
        if ((fromUri == null) || (toPath == null)) {
            // A request missing either extra ends in ERROR without a message.
            broadcast(pIntent, "ERROR", null);
            return;
        }
        if (isCancelled(pIntent, fromUri)) {
            broadcast(pIntent, "CANCELLED", null);
            return;
        }
        File target = new File(toPath);
        // An existing target is reported as DOWNLOADED with no network call unless OVERWRITE is
        // set.
        if (target.exists() && !pIntent.getBooleanExtra(EXTRA + "OVERWRITE", false)) {
            broadcast(pIntent, "DOWNLOADED", null);
            return;
        }
        broadcast(pIntent, "DOWNLOADING", null);
        File temp = new File(toPath + ".part");
        HttpURLConnection connection = null;
        String result = "ERROR";
        String errorMessage = null;
        try {
            URL url = new URL(fromUri);
            // Redirects are followed here, because HttpURLConnection does not follow them between
            // http and https.
            for (int redirects = 0; ; redirects++) {
                connection = (HttpURLConnection) url.openConnection();
                connection.setInstanceFollowRedirects(false);
                connection.setConnectTimeout(15000);
                connection.setReadTimeout(15000);
                String accept = pIntent.getStringExtra(EXTRA + "ACCEPT_HEADER");
                if (accept != null) connection.setRequestProperty("Accept", accept);
                int code = connection.getResponseCode();
                String location = connection.getHeaderField("Location");
                // A 302 with a Location is followed up to 5 times; the sixth 3xx falls through to
                // the next check and fails as "HTTP 302".
                if ((code / 100 == 3) && (location != null) && (redirects < 5)) {
                    // A relative Location is resolved against the current URL.
                    url = new URL(url, location);
                    connection.disconnect();
                    continue;
                }
                if (code != HttpURLConnection.HTTP_OK) throw new IOException("HTTP " + code + " " + fromUri);
                break;
            }
            String contentType = connection.getContentType();
            // "Audio/MPEG; charset=x" becomes "audio/mpeg"; a missing content type becomes "".
            String mimeType = (contentType != null) ? contentType.split(";")[0].trim().toLowerCase(Locale.US) : "";
            ArrayList<String> unacceptable = pIntent.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
            if ((unacceptable != null) && unacceptable.contains(mimeType)) {
                throw new IOException("Unacceptable content type " + mimeType + " " + fromUri);
            }
            // 0 when the length is unknown, so the notification shows no progress bar.
            long total = Math.max(connection.getContentLength(), 0);
            long done = 0;
            long lastProgress = 0;
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(temp);
            try {
                byte[] buffer = new byte[16384];
                int count;
                // Stops at end of stream, when read returns -1.
                while ((count = in.read(buffer)) > 0) {
                    // A cancel ends the copy early; the partial file is deleted in the finally
                    // below.
                    if (isCancelled(pIntent, fromUri)) break;
                    out.write(buffer, 0, count);
                    done += count;
                    long now = System.currentTimeMillis();
                    // Sends at most one PROGRESS per 500 ms; the first chunk always sends because
                    // lastProgress starts at 0.
                    if (now - lastProgress >= 500) {
                        lastProgress = now;
                        Intent progress = new Intent();
                        progress.putExtra(EXTRA + "PROGRESS_BYTES", done);
                        progress.putExtra(EXTRA + "TOTAL_BYTES", total);
                        broadcast(pIntent, "PROGRESS", progress);
                    }
                }
            } finally {
                out.close();
                in.close();
            }
            // Checked again, so a cancel noted after the last read still wins over the rename.
            if (isCancelled(pIntent, fromUri)) {
                result = "CANCELLED";
            } else if (temp.renameTo(target)) {
                result = "DOWNLOADED";
            } else {
                throw new IOException("Unable to write " + toPath);
            }
        } catch (IOException | RuntimeException e) {
            // The message can be null, and then no ERROR_MESSAGE extra is sent.
            errorMessage = e.getMessage();
        } finally {
            if (connection != null) connection.disconnect();
            // After a successful rename the temp file no longer exists, so this deletes only
            // failed or cancelled partial data.
            temp.delete();
        }
        Intent extras = new Intent();
        if (errorMessage != null) extras.putExtra(EXTRA + "ERROR_MESSAGE", errorMessage);
        broadcast(pIntent, result, extras);
    }

    private boolean isCancelled(Intent pIntent, String pFromUri) {
        Long cancelTime = cancelTimes.get(pFromUri);
        // A request without TIMESTAMP counts as 0; with a cancel at 1000, a request stamped 900 is
        // cancelled and one stamped 1100 is not.
        return (cancelTime != null) && (pIntent.getLongExtra(EXTRA + "TIMESTAMP", 0) <= cancelTime);
    }

    private void broadcast(Intent pRequest, String pName, Intent pExtras) {
        Intent intent = new Intent(BROADCAST + pName);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The request extras go in first, so result extras with the same key replace them.
        if (pRequest.getExtras() != null) intent.putExtras(pRequest.getExtras());
        if (pExtras != null) intent.putExtras(pExtras);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
