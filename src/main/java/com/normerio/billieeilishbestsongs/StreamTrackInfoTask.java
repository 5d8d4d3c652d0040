/*
 * Runs on AsyncTask's background thread. doInBackground resolves /7.html against the stream URL,
 * downloads the page, strips its tags and splits the text into a StreamStats. Any failure is
 * recorded in errorMessage and errorCode, which onPostExecute then reads on the main thread.
 * Exactly one of listener and callback is set, by whichever constructor was used, and that one
 * decides how the result is delivered.
 */
package com.normerio.billieeilishbestsongs;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches a live stream's figures from its server's status page, 7.html at the server's root,
 * whose body is the line CURRENT,STATUS,PEAK,MAX,UNIQUE,BITRATE,SONG TITLE. The task is executed
 * with the stream's URL.
 */
final class StreamTrackInfoTask extends TrackInfoTask<String, StreamStats> {

    interface Listener {
        /**
         * stats is null when the stream gives none.
         */
        void onStatsReady(StreamStats stats);
    }

    interface FetchCallback {
        /**
         * info is null after an error.
         */
        void onInfo(StreamStats info);

        /**
         * code is -1 when the server could not be reached and -3 when its reply is not a status
         * line.
         */
        void onError(String message, int code);
    }

    private final Listener listener;
    private final FetchCallback callback;
    private String errorMessage;
    private int errorCode;

    StreamTrackInfoTask(Listener listener) {
        this.listener = listener;
        this.callback = null;
    }

    StreamTrackInfoTask(FetchCallback callback) {
        this.listener = null;
        this.callback = callback;
    }

    @Override
    protected StreamStats doInBackground(String... urls) {
        String line;
        try {
            // Resolving the absolute path /7.html replaces the URL's path, so a stream URL with
            // any path keeps its scheme, host and port and gets the path /7.html.
            HttpURLConnection connection = (HttpURLConnection)new URL(new URL(urls[0]), "/7.html").openConnection();
            // Stream servers send the stream itself, not the page, to clients that aren't browsers
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            // Ten-second limits, one for connecting and one for each read, stop a silent server
            // from holding the background thread.
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            try {
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    errorMessage = "No status page: HTTP " + connection.getResponseCode();
                    errorCode = -3;
                    return null;
                }
                BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
                StringBuilder page = new StringBuilder();
                String s;
                while ((s = reader.readLine()) != null) {
                    page.append(s);
                }
                // Lines are joined without separators and every tag is removed, so
                // <html><body>12,1,40</body></html> leaves 12,1,40.
                line = page.toString().replaceAll("<[^>]*>", "").trim();
            }
            finally {
                connection.disconnect();
            }
        }
        catch (IOException e) {
            errorMessage = e.toString();
            errorCode = -1;
            return null;
        }
        // The song title comes last and may hold commas itself
        String[] fields = line.split(",", 7);
        try {
            return new StreamStats(Integer.parseInt(fields[0].trim()), Integer.parseInt(fields[1].trim()),
                    Integer.parseInt(fields[2].trim()), Integer.parseInt(fields[3].trim()),
                    Integer.parseInt(fields[4].trim()), Integer.parseInt(fields[5].trim()),
                    fields[6].trim());
        }
        catch (RuntimeException e) {
            errorMessage = "Not a status line: " + line;
            errorCode = -3;
            return null;
        }
    }

    /**
     * A callback hears of an error first, then gets null, so its dialog goes on.
     */
    @Override
    protected void onPostExecute(StreamStats stats) {
        if (callback != null) {
            // errorCode stays 0 unless doInBackground set it, so a successful fetch skips onError.
            if (errorCode != 0) {
                callback.onError(errorMessage, errorCode);
            }
            callback.onInfo(stats);
        }
        else {
            // The listener path gets only the stats, null on any failure, and no error details.
            listener.onStatsReady(stats);
        }
    }
}
