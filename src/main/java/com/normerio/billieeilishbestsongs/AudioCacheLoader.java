/*
 * Runs as a queued background service that turns a saved cache file back into an AudioCacheMap and
 * tells listeners in this process how it went. AudioCacheUpdater also calls read directly, to
 * parse a file without registering it. The result is chosen by exception type and sent through
 * LocalBroadcastManager.
 */
package com.normerio.billieeilishbestsongs;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONArray;
import org.json.JSONException;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the private file FILENAME into a new AudioCacheMap, registers it with AudioCacheService
 * under that name and broadcasts LOADED; FILE_NOT_FOUND when there is no such file, ERROR when it
 * cannot be read. Every reply carries FILENAME and echoes MERGE_AND_DELETE. Requests are handled
 * one at a time, in order.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    /**
     * The file is a JSON array written by AudioCacheSaver.write.
     */
    static AudioCacheMap read(Context context, String filename) throws IOException, JSONException {
        try (InputStream in = context.openFileInput(filename)) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int count;
            // read returns -1 at the end of the stream, which ends the loop; all bytes are
            // collected before decoding, so a multi-byte UTF-8 character split across two
            // 8192-byte reads still decodes whole.
            while ((count = in.read(buffer)) > 0)
                bytes.write(buffer, 0, count);
            return AudioCacheMap.fromJson(new JSONArray(bytes.toString("UTF-8")));
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.normerio.billieeilishbestsongs.extra.FILENAME");
        String result = "LOADED";
        try {
            AudioCacheService.registerCache(filename, read(this, filename));
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException | JSONException | IllegalArgumentException e) {
            result = "ERROR";
        }
        Intent reply = new Intent("com.normerio.billieeilishbestsongs.AudioCacheLoader.broadcast." + result);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra("com.normerio.billieeilishbestsongs.extra.FILENAME", filename);
        reply.putExtra("com.normerio.billieeilishbestsongs.extra.MERGE_AND_DELETE",
                intent.getBooleanExtra("com.normerio.billieeilishbestsongs.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
