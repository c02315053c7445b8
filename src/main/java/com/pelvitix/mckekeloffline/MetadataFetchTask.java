package com.pelvitix.mckekeloffline;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Fetches the status of a live stream's Shoutcast server: the 7.html page on the stream's host
 * and port. On failure it reports -1 (no answer) or -3 (an answer that is not a status line), or
 * the HTTP status, through onLoadError, then hands on ShoutcastInfo.empty().
 */
class MetadataFetchTask extends TrackInfoTask<String, ShoutcastInfo> {

    interface DownloadCallback {
        void onInfoLoaded(ShoutcastInfo info);

        void onLoadError(String url, int code);
    }

    private static final Pattern BODY = Pattern.compile("<body[^>]*>(.*?)(</body>|$)",
            Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    private final DownloadCallback callback;
    private String url;
    private int errorCode;

    MetadataFetchTask(DownloadCallback callback) {
        this.callback = callback;
    }

    @Override
    protected ShoutcastInfo doInBackground(String... urls) {
        url = urls[0];
        HttpURLConnection connection = null;
        try {
            // The stream's own path (for example "/;stream.mp3") is dropped.
            connection = (HttpURLConnection) new URL(new URL(url), "/7.html").openConnection();
            // Shoutcast serves 7.html to browsers only.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            int status = connection.getResponseCode();
            if (status != HttpURLConnection.HTTP_OK) {
                errorCode = status;
                return null;
            }
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream page = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int count;
            while ((count = in.read(buffer)) != -1) {
                page.write(buffer, 0, count);
            }
            in.close();
            Matcher body = BODY.matcher(page.toString("UTF-8"));
            ShoutcastInfo info = body.find() ? ShoutcastInfo.parse(body.group(1)) : null;
            if (info == null) {
                errorCode = -3;
            }
            return info;
        } catch (IOException e) {
            errorCode = -1;
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    @Override
    protected void onPostExecute(ShoutcastInfo info) {
        if (info == null) {
            callback.onLoadError(url, errorCode);
            info = ShoutcastInfo.empty();
        }
        callback.onInfoLoaded(info);
    }
}
