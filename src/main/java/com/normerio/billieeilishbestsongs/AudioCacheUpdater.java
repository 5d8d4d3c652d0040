/*
 * Updates one entry of a named cache file. It prefers the live registered map, so any listener
 * attached to it is told of the change, and otherwise parses the file. A missing file starts a
 * fresh map at the default size. Every path through onHandleIntent sends a reply, so a caller
 * waiting for SAVED or ERROR always hears back.
 */
package com.normerio.billieeilishbestsongs;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a download into a cache file that is not the active one: KEY is marked downloaded, with
 * the last segment of PATH as its file name, in the cache registered under AUDIO_CACHE_FILENAME or
 * else in that file on disk, and the file is written back. It then broadcasts SAVED, or ERROR,
 * echoing every extra of the request (KEY, PATH, AUTOPLAY, AUTOPLAY_INTENT among them). It is
 * started as a foreground service, so it enters the foreground as soon as it is created.
 */
public class AudioCacheUpdater extends IntentService {

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        AudioCacheSaver.enterForeground(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.normerio.billieeilishbestsongs.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.normerio.billieeilishbestsongs.extra.KEY");
        String path = intent.getStringExtra("com.normerio.billieeilishbestsongs.extra.PATH");
        String result = "SAVED";
        try {
            AudioCacheMap cache = AudioCacheService.getCache(filename);
            if (cache == null) {
                try {
                    cache = AudioCacheLoader.read(this, filename);
                } catch (FileNotFoundException e) {
                    // Only a missing file starts a fresh map; a file that exists but cannot be
                    // read ends in ERROR without being overwritten.
                    cache = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
                }
            }
            cache.setDownloaded(key, true);
            // Example: a PATH ending in "/cache/audio/song.mp3" stores "song.mp3";
            // AudioCacheMap.getPath later rebuilds the full path under its own directory.
            cache.setFileName(key, new File(path).getName());
            // These are three separate setters, and each reports its own change to the map's
            // listener, if it has one.
            cache.setState(key, CacheItem.CacheState.DOWNLOADED);
            AudioCacheSaver.write(this, filename, cache);
        } catch (IOException | JSONException | IllegalArgumentException e) {
            result = "ERROR";
        }
        Intent reply = new Intent("com.normerio.billieeilishbestsongs.AudioCacheUpdater.broadcast." + result);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtras(intent.getExtras());
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
