/*
 * Runs on IntentService's worker thread, one request at a time. onHandleIntent opens the track
 * with open and works out the target folder, the file name and the media store columns. Depending
 * on the platform level, copy then writes the bytes either into a media store entry or into a
 * plain file. Finally the entry's URI becomes the default for the requested tone type. Any
 * IOException along that path leaves the result at ERROR, which is what the final broadcast
 * carries.
 */
package com.normerio.billieeilishbestsongs;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Makes a track the default ringtone, notification sound or alarm: copies it to the matching
 * public folder, adds it to the media store and sets it. The outcome is broadcast locally as
 * RINGTONE_SET or ERROR. Live streams never come here.
 */
public class SetRingtoneService extends IntentService {
    static final String AUDIO_ITEM = "com.normerio.billieeilishbestsongs.SetRingtoneService.AUDIO_ITEM";
    static final String AUDIO_FOLDER = "com.normerio.billieeilishbestsongs.SetRingtoneService.AUDIO_FOLDER";
    static final String RINGTONE_TYPE = "com.normerio.billieeilishbestsongs.SetRingtoneService.RINGTONE_TYPE";
    static final String RINGTONE_SET = "com.normerio.billieeilishbestsongs.SetRingtoneService.RINGTONE_SET";
    static final String ERROR = "com.normerio.billieeilishbestsongs.SetRingtoneService.ERROR";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(AUDIO_ITEM);
        String folder = intent.getStringExtra(AUDIO_FOLDER);
        // Without a RINGTONE_TYPE extra, the track becomes the phone ringtone.
        int type = intent.getIntExtra(RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        // Turns into RINGTONE_SET only once the default has been set.
        String result = ERROR;
        try {
            InputStream in = open(item, folder);
            // TYPE_NOTIFICATION goes to the notifications folder and TYPE_ALARM to the alarms
            // folder; any other value, TYPE_RINGTONE included, goes to ringtones.
            String dirName = (type == RingtoneManager.TYPE_NOTIFICATION) ? Environment.DIRECTORY_NOTIFICATIONS
                    : (type == RingtoneManager.TYPE_ALARM) ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES;
            // The last path segment becomes the file name, so a URL ending in /music/song.mp3
            // gives song.mp3, and the extension drives the MIME type guess below.
            String name = Uri.parse(item.url).getLastPathSegment();
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            values.put(MediaStore.MediaColumns.MIME_TYPE, URLConnection.guessContentTypeFromName(name));
            // The flag that matches type is true and the others are false, in line with the folder
            // chosen above.
            values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            values.put(MediaStore.Audio.Media.IS_MUSIC, false);
            Uri uri;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // Scoped storage: the media store makes the file in the folder, written through it
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, dirName);
                uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                copy(in, getContentResolver().openOutputStream(uri));
            }
            else {
                File dir = Environment.getExternalStoragePublicDirectory(dirName);
                dir.mkdirs();
                File file = new File(dir, name);
                // The file is written before the insert so that the DATA column points at a
                // complete file; an existing file of the same name is overwritten.
                copy(in, new FileOutputStream(file));
                values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
                uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
            }
            // Changing the system default needs the WRITE_SETTINGS permission.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            result = RINGTONE_SET;
        }
        catch (IOException e) {
            e.printStackTrace();
        }
        // The DEFAULT category takes part in intent matching, so a receiver registered with
        // LocalBroadcastManager sees these broadcasts only when its filter lists that category.
        LocalBroadcastManager.getInstance(this).sendBroadcast(
                new Intent(result).addCategory(Intent.CATEGORY_DEFAULT));
    }

    /**
     * An asset is read from the playlist's folder (the file name alone when there is none); any
     * other track from the file the cache holds for it, else from its URL.
     */
    private InputStream open(AudioItem item, String folder) throws IOException {
        if (item.isAsset()) {
            return getAssets().open((folder != null && folder.length() > 0) ? folder + "/" + item.url : item.url);
        }
        // Audio594721 makes "audio_cache.dat" the cache service's active file
        AudioCacheMap cache = AudioCacheService.getCache("audio_cache.dat");
        // The cache path is keyed by the track's URL; a cached copy is read from disk instead of
        // being downloaded again.
        File cached = new File(cache != null ? cache.getPath(item.url) : "");
        return cached.exists() ? new FileInputStream(cached) : new URL(item.url).openStream();
    }

    /**
     * Moves the bytes in 8 KB chunks until read returns -1. Both streams are closed in the finally
     * block, so the caller hands over ownership of each.
     */
    private static void copy(InputStream in, OutputStream out) throws IOException {
        try {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
        }
        finally {
            in.close();
            out.close();
        }
    }
}
