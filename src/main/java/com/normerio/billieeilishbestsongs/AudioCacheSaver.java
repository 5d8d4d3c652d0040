/*
 * Persists one registered cache map as JSON in app-private storage and reports the result by local
 * broadcast. Each intent is handled on the IntentService worker, one at a time. Looking the name
 * up in AudioCacheService decides whether there is anything to write. AudioCacheUpdater shares
 * write and enterForeground.
 */
package com.normerio.billieeilishbestsongs;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the cache registered under FILENAME to the private file of that name and broadcasts
 * SAVED, or ERROR when there is no such cache or the write fails; the reply carries FILENAME. It is
 * started as a foreground service, so it enters the foreground as soon as it is created.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * On AudioCacheService's channel, under an id of its own so that leaving the foreground does not
     * remove the download notification.
     */
    static void enterForeground(IntentService service) {
        Notification notification = new NotificationCompat.Builder(service, "audio_cache")
                .setContentTitle(service.getString(R.string.status_saving_cache))
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .build();
        // A service started with startForegroundService must call startForeground soon, or the
        // system treats it as an error; calling it from onCreate does this before any queued
        // intent is handled.
        service.startForeground(R.id.audio_cache_notification, notification);
    }

    static void write(Context context, String filename, AudioCacheMap cache) throws IOException, JSONException {
        // Serializing before the file is opened means a JSONException leaves the existing file
        // untouched, since openFileOutput in MODE_PRIVATE truncates the file when it opens it.
        String json = cache.toJson().toString();
        try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
            // Encoded as UTF-8, the same charset AudioCacheLoader.read decodes with.
            out.write(json.getBytes("UTF-8"));
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        enterForeground(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.normerio.billieeilishbestsongs.extra.FILENAME");
        AudioCacheMap cache = AudioCacheService.getCache(filename);
        String result = (cache != null) ? "SAVED" : "ERROR";
        if (cache != null) {
            try {
                write(this, filename, cache);
            } catch (IOException | JSONException e) {
                result = "ERROR";
            }
        }
        Intent reply = new Intent("com.normerio.billieeilishbestsongs.AudioCacheSaver.broadcast." + result);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra("com.normerio.billieeilishbestsongs.extra.FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
