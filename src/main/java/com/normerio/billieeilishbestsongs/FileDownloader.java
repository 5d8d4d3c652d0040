/*
 * A started service runs downloads on a single worker thread, and a map from URI to cancel time is
 * shared between that worker and the thread that receives start intents. onStartCommand queues
 * each request's download followed by its stopSelf, so the worker checks the map before connecting
 * and between buffer reads. Every outcome goes out through result, reply or error as a local
 * broadcast whose action is BROADCAST plus the status name. Each status broadcast carries all the
 * request's extras, plus progress counts or an error message where they apply.
 */
package com.normerio.billieeilishbestsongs;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Downloads FROM_URI to TO_PATH, one request at a time in order of arrival, and reports
 * DOWNLOADING, PROGRESS (byte counts as longs), DOWNLOADED, CANCELLED or ERROR as local broadcasts
 * that echo every extra of the request. The file is written beside TO_PATH and renamed once
 * complete, so TO_PATH never holds half a file. CANCEL is handled at once, outside the queue: it
 * cancels the queued and running requests for FROM_URI made before its TIMESTAMP.
 */
public class FileDownloader extends Service {

    /**
     * Prefix of every extra key, both those read from requests (FROM_URI, TO_PATH) and those added
     * to broadcasts (PROGRESS_BYTES, ERROR_MESSAGE).
     */
    private static final String EXTRA = "com.normerio.billieeilishbestsongs.extra.";
    /**
     * The status name, such as DOWNLOADED, is appended to this in result to form the broadcast
     * action.
     */
    private static final String BROADCAST = "com.normerio.billieeilishbestsongs.FileDownloader.broadcast.";

    /**
     * URI mapped to the time of its latest cancel request.
     */
    private final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();
    /**
     * Created in onCreate and shut down in onDestroy; with one thread, requests run one after
     * another in the order they were queued.
     */
    private ExecutorService executor;

    @Override
    public void onCreate() {
        super.onCreate();
        executor = Executors.newSingleThreadExecutor();
    }

    /**
     * Every request, CANCEL included, queues a stopSelf for its start id, so the service stops
     * once the last request has been handled.
     */
    @Override
    public int onStartCommand(final Intent intent, int flags, final int startId) {
        // A CANCEL does not wait in the queue: the map is written on the calling thread, so a
        // download already running sees it at its next read.
        if ("com.normerio.billieeilishbestsongs.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            // A later cancel for the same URI replaces the earlier time; without TIMESTAMP the
            // cancel covers every request stamped up to now.
            cancelTimes.put(intent.getStringExtra(EXTRA + "FROM_URI"),
                    intent.getLongExtra(EXTRA + "TIMESTAMP", System.currentTimeMillis()));
            // stopSelf(startId) stops the service only when startId is the latest start, so
            // queuing it behind earlier work keeps the service alive until that work has run.
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    stopSelf(startId);
                }
            });
        } else {
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    download(intent);
                    stopSelf(startId);
                }
            });
        }
        // After the process is killed, the service is not restarted to redo lost requests.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // Drops queued requests, which then send no broadcast, and interrupts the worker thread.
        executor.shutdownNow();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Clients drive the service through start intents and listen for broadcasts; binding
        // returns no binder.
        return null;
    }

    /**
     * Example: a request stamped 1000 is cancelled by a cancel stamped 1000 or 1500, but not by
     * one stamped 900, so a download requested again after a cancel still runs.
     */
    private boolean isCancelled(String uri, long timestamp) {
        Long cancelTime = cancelTimes.get(uri);
        return (cancelTime != null) && (cancelTime >= timestamp);
    }

    /**
     * With OVERWRITE false a file already at TO_PATH is kept and reported as DOWNLOADED.
     */
    private void download(Intent request) {
        String uri = request.getStringExtra(EXTRA + "FROM_URI");
        // A request without TIMESTAMP counts as 0, so any cancel recorded for its URI with a
        // non-negative time cancels it.
        long timestamp = request.getLongExtra(EXTRA + "TIMESTAMP", 0);
        File file = new File(request.getStringExtra(EXTRA + "TO_PATH"));
        // Checked before connecting, so a request cancelled while it waited in the queue makes no
        // network call.
        if (isCancelled(uri, timestamp)) {
            reply(request, "CANCELLED");
            return;
        }
        if (!request.getBooleanExtra(EXTRA + "OVERWRITE", false) && file.exists()) {
            reply(request, "DOWNLOADED");
            return;
        }
        // The body is written here and renamed over TO_PATH only after the whole body has been
        // read.
        File part = new File(file.getPath() + ".part");
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(uri).openConnection();
            String accept = request.getStringExtra(EXTRA + "ACCEPT_HEADER");
            if (accept != null)
                connection.setRequestProperty("Accept", accept);
            // getResponseCode sends the request; any status other than 200 is reported as ERROR
            // with the code and message, and no file is touched.
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                error(request, getString(R.string.download_error_http, code, connection.getResponseMessage()));
                return;
            }
            String type = connection.getContentType();
            ArrayList<String> refused = request.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
            // Only the media type before any parameters is compared, lower-cased, so "Text/HTML;
            // charset=utf-8" matches a list entry "text/html"; list entries must themselves be
            // lower case to match.
            if ((type != null) && (refused != null)
                    && refused.contains(type.split(";")[0].trim().toLowerCase())) {
                error(request, getString(R.string.download_error_type, type));
                return;
            }
            reply(request, "DOWNLOADING");
            // This is -1 when the server sends no length; PROGRESS then carries -1 as TOTAL_BYTES,
            // and read never equals it.
            long total = connection.getContentLengthLong();
            long read = 0;
            // Because this starts at 0, the first chunk always reports, since the clock is far
            // more than 250 ms past the epoch.
            long lastReport = 0;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part)) {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) > 0) {
                    // Checked between chunks, so a cancel takes effect within one buffer read; the
                    // partial file is deleted and TO_PATH is left as it was.
                    if (isCancelled(uri, timestamp)) {
                        part.delete();
                        reply(request, "CANCELLED");
                        return;
                    }
                    out.write(buffer, 0, count);
                    read += count;
                    // At most about four PROGRESS reports a second, and one for the last bytes.
                    long now = System.currentTimeMillis();
                    // Example: with total 20000 and 8192-byte chunks, the first chunk reports, the
                    // second only if 250 ms have passed, and the chunk reaching 20000 always
                    // reports.
                    if ((now - lastReport >= 250) || (read == total)) {
                        lastReport = now;
                        Intent progress = result(request, "PROGRESS");
                        progress.putExtra(EXTRA + "PROGRESS_BYTES", read);
                        progress.putExtra(EXTRA + "TOTAL_BYTES", total);
                        LocalBroadcastManager.getInstance(this).sendBroadcast(progress);
                    }
                }
            }
            // This runs after the try-with-resources has closed the streams, so every byte is in
            // part before it takes the target's name.
            if (!part.renameTo(file))
                throw new IOException("Unable to rename " + part + " to " + file);
            reply(request, "DOWNLOADED");
        } catch (IOException e) {
            part.delete();
            error(request, e.toString());
        } finally {
            // Runs on every return, including cancellation and HTTP errors.
            if (connection != null)
                connection.disconnect();
        }
    }

    /**
     * Receivers tell downloads apart by the echoed extras, such as FROM_URI and TO_PATH.
     */
    private Intent result(Intent request, String name) {
        Intent intent = new Intent(BROADCAST + name);
        // The intent carries CATEGORY_DEFAULT, so a receiver's IntentFilter must list that
        // category too, or LocalBroadcastManager will not match it.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtras(request.getExtras());
        return intent;
    }

    private void reply(Intent request, String name) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(result(request, name));
    }

    /**
     * ERROR_MESSAGE holds either the localized HTTP or content-type message, or the exception's
     * toString.
     */
    private void error(Intent request, String message) {
        Intent intent = result(request, "ERROR");
        intent.putExtra(EXTRA + "ERROR_MESSAGE", message);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
