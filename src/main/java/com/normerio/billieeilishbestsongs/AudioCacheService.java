/*
 * Keeps a record of downloaded audio files keyed by source URI string, with one AudioCacheMap per
 * cache file name, and coordinates the helper services that download files and that save, load and
 * update cache files. Requests arrive as direct calls through the binder from onBind, or as action
 * intents in onStartCommand. The work goes out by intent to FileDownloader, AudioCacheSaver,
 * AudioCacheLoader and AudioCacheUpdater, and their results come back as local broadcasts to four
 * inner receivers registered in onCreate, which update the current cache, the pending URI set and
 * the active download count, then rebroadcast under the service's own AudioCache actions.
 * lastModifiedTime against lastSavedTime decides whether a save is due. Each startDownload puts
 * the service in the foreground, and the service leaves it, after saving any pending change, once
 * the count falls back to zero.
 */
package com.normerio.billieeilishbestsongs;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The public per-item methods forward to currentCache and fall back to false, an empty string,
 * CacheItem.empty() or a no-op when there is no current cache, as after onDestroy.
 */
public class AudioCacheService extends Service implements CacheManager {

    /**
     * Passed as the first constructor argument of every AudioCacheMap this class creates, and
     * exposed through defaultCacheSize.
     */
    private static final int DEFAULT_CACHE_SIZE = 1024;

    /**
     * Static registry of cache maps by file name, shared by all instances and created lazily by
     * registerCache, so it stays null until the first registration and every reader checks for
     * that. startSaver registers a map here before sending only its file name to AudioCacheSaver.
     */
    private static Map<String, AudioCacheMap> caches;

    /**
     * An empty name means no file is active yet; setActiveFile then adopts the new file while
     * keeping the entries already collected.
     */
    private String currentFileName = "";
    private String nextFileName = "";

    /**
     * Turns a deletion report from a cache map into a DELETED broadcast when the file went away,
     * or into an ERROR broadcast with a readable message when it did not.
     */
    private AudioCacheMap.CacheChangeListener cacheChangeListener = new AudioCacheMap.CacheChangeListener() {

        @Override
        public final void onFileDeleted(String key, String filename, boolean wasDeleted) {
            if (wasDeleted)
                AudioCacheService.this.broadcastDeleted(key, filename);
            else
                AudioCacheService.this.broadcastErrorMessage(key,
                        AudioCacheService.this.getString(R.string.unable_to_delete_file, filename));
        }
    };

    /**
     * Field initialisers run in textual order, so the change listener above already exists here
     * but statusChangeListener below does not yet; onCreate attaches the status listener
     * afterwards.
     */
    private AudioCacheMap currentCache = new AudioCacheMap(DEFAULT_CACHE_SIZE, this.cacheChangeListener);

    /**
     * Each status change stamps lastModifiedTime, which makes hasPendingChanges true until a save
     * that started later completes. It then broadcasts STATUS_CHANGE and passes the change on to
     * the external listener, if any.
     */
    private CacheManager.StatusListener statusChangeListener = new CacheManager.StatusListener() {

        @Override
        public final void onStatusChanged(String key, CacheItem.CacheState state) {
            lastModifiedTime = System.currentTimeMillis();
            broadcastStatusChange(key, state);
            if (externalStatusListener != null)
                externalStatusListener.onStatusChanged(key, state);
        }
    };

    /**
     * Optional second receiver of status changes; while null, only the broadcast is sent.
     */
    private CacheManager.StatusListener externalStatusListener;

    /**
     * URIs whose download is in flight. When the last one is removed, the set is replaced by null
     * rather than left empty, so every reader checks for null first.
     */
    private Set<String> pendingDownloads;

    /**
     * Both hold System.currentTimeMillis values and start at 0, so nothing counts as changed until
     * the first status change.
     */
    private long lastModifiedTime;
    private long lastSavedTime;

    private AudioCacheSaverReceiver saverReceiver;
    /**
     * Name of the cache file whose save is in flight. startSaver refuses a second save of the same
     * name until a saver broadcast clears it.
     */
    private String savingFileName;
    /**
     * Taken just before the save starts, and copied into lastSavedTime when SAVED arrives.
     */
    private long savingTime;
    private AudioCacheLoaderReceiver loaderReceiver;
    /**
     * Name of the cache file being loaded. loadFile refuses a second load of the same name until a
     * loader broadcast clears it.
     */
    private String loadingFileName;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private FileDownloaderReceiver downloaderReceiver;

    /**
     * Assigned in onCreate. Every broadcast helper and receiver registration goes through it, so
     * none of them may run before onCreate.
     */
    LocalBroadcastManager localBroadcast;
    /**
     * Raised once per download that startDownload starts, and lowered by the receivers when a
     * counted download ends.
     */
    private int activeDownloads;

    private NotificationManager notificationManager;
    /**
     * Built once and reused, so the start notification and every progress update change a single
     * notification rather than stacking new ones.
     */
    private NotificationCompat.Builder notificationBuilder;

    static int defaultCacheSize() {
        return DEFAULT_CACHE_SIZE;
    }

    /**
     * A null cache removes the entry for that name, and a null or empty name is ignored.
     * ConcurrentHashMap rejects null keys and values, which is why the null cache goes through
     * remove rather than put.
     */
    public static void registerCache(String filename, AudioCacheMap cache) {
        if (filename == null || filename.length() == 0)
            return;
        if (caches == null)
            caches = new ConcurrentHashMap<>();
        if (caches == null)
            return;
        if (cache != null)
            caches.put(filename, cache);
        else
            caches.remove(filename);
    }

    /**
     * Returns null for a null or empty name, before any registration, or when nothing is
     * registered under the name.
     */
    public static AudioCacheMap getCache(String filename) {
        return ((filename != null) && (filename.length() > 0) && (caches != null))
                ? caches.get(filename)
                : null;
    }

    /**
     * Persists a per-name flag in the private preferences file "AudioCacheService" under the key
     * "notfound_" plus the name. Nothing in this class clears it, so loadAndMerge skips that name
     * from then on. apply writes to disk in the background.
     */
    private static void markNotFound(Context context, String filename) {
        if ((filename == null) || (filename.length() == 0))
            return;
        SharedPreferences prefs = context.getSharedPreferences("AudioCacheService",
                Context.MODE_PRIVATE);
        if (prefs == null)
            return;
        SharedPreferences.Editor editor = prefs.edit();
        if (editor == null)
            return;
        editor.putBoolean("notfound_" + filename, true);
        editor.apply();
    }

    /**
     * Reads the flag that markNotFound writes; a null or empty name, or a name never marked, gives
     * false.
     */
    private static boolean isMarkedNotFound(Context context, String filename) {
        if ((filename == null) || (filename.length() == 0))
            return false;
        SharedPreferences prefs = context.getSharedPreferences("AudioCacheService",
                Context.MODE_PRIVATE);
        return (prefs != null) && (prefs.getBoolean("notfound_" + filename, false));
    }

    /**
     * The state goes out as its enum constant name, together with the key under FILE, to local
     * receivers only.
     */
    private void broadcastStatusChange(String filename, CacheItem.CacheState status) {
        Intent intent = new Intent();
        intent.setAction("com.normerio.billieeilishbestsongs.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.normerio.billieeilishbestsongs.extra.STATUS", status.name());
        intent.putExtra("com.normerio.billieeilishbestsongs.extra.FILE", filename);
        this.localBroadcast.sendBroadcast(intent);
    }

    /**
     * DOWNLOADED, ALREADY_IN_CACHE and DELETED all carry the same pair of extras: FROM_URI holds
     * the cache key and TO_PATH holds the local file path.
     */
    final void broadcastDownloaded(String uriString, String path) {
        Intent intent = new Intent();
        intent.setAction("com.normerio.billieeilishbestsongs.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.normerio.billieeilishbestsongs.extra.FROM_URI", uriString);
        intent.putExtra("com.normerio.billieeilishbestsongs.extra.TO_PATH", path);
        this.localBroadcast.sendBroadcast(intent);
    }

    private void broadcastAlreadyInCache(String uriString, String path) {
        Intent intent = new Intent();
        intent.setAction("com.normerio.billieeilishbestsongs.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.normerio.billieeilishbestsongs.extra.FROM_URI", uriString);
        intent.putExtra("com.normerio.billieeilishbestsongs.extra.TO_PATH", path);
        this.localBroadcast.sendBroadcast(intent);
    }

    final void broadcastDeleted(String uriString, String path) {
        Intent intent = new Intent();
        intent.setAction("com.normerio.billieeilishbestsongs.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.normerio.billieeilishbestsongs.extra.FROM_URI", uriString);
        intent.putExtra("com.normerio.billieeilishbestsongs.extra.TO_PATH", path);
        this.localBroadcast.sendBroadcast(intent);
    }

    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.normerio.billieeilishbestsongs.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.normerio.billieeilishbestsongs.extra.FILENAME", filename);
        this.localBroadcast.sendBroadcast(intent);
    }

    /**
     * Sends ERROR with an empty FILE and no ERROR_MESSAGE extra, for failures that have no
     * readable text.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.normerio.billieeilishbestsongs.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.normerio.billieeilishbestsongs.extra.FILE", "");
        this.localBroadcast.sendBroadcast(intent);
    }

    /**
     * Same ERROR action as broadcastError, but with the key under FILE and a readable message.
     */
    final void broadcastErrorMessage(String file, String message) {
        Intent intent = new Intent();
        intent.setAction("com.normerio.billieeilishbestsongs.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.normerio.billieeilishbestsongs.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.normerio.billieeilishbestsongs.extra.FILE", file);
        this.localBroadcast.sendBroadcast(intent);
    }

    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.normerio.billieeilishbestsongs.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.normerio.billieeilishbestsongs.extra.FILENAME", filename);
        this.localBroadcast.sendBroadcast(intent);
    }

    /**
     * Registers the map first so AudioCacheSaver can find it by name. savingTime is taken before
     * the start, so a change made while the save runs stays pending. For example: save starts at
     * 100, a change at 150, then SAVED sets lastSavedTime to 100, which is less than 150. On
     * Android O and later, startForegroundService requires the started service to call
     * startForeground itself.
     */
    private void startSaver(String filename, AudioCacheMap cache) {
        if ((filename == null) || (filename.length() == 0))
            return;
        if (cache == null)
            return;
        // A save of the same name already in flight wins; this call is dropped, and any newer
        // change stays pending for a later saveIfChanged.
        if ((filename.equals(this.savingFileName)))
            return;
        Intent intent = new Intent(this, AudioCacheSaver.class);
        registerCache(filename, cache);
        intent.putExtra("com.normerio.billieeilishbestsongs.extra.FILENAME", filename);
        this.savingFileName = filename;
        this.savingTime = System.currentTimeMillis();
        ContextCompat.startForegroundService(this, intent);
    }

    /**
     * Starts a save of the current file only if a status change happened after the last save that
     * completed.
     */
    private void saveIfChanged() {
        if (hasPendingChanges()) {
            startSaver(this.currentFileName, this.currentCache);
        }
    }

    /**
     * Registering before saving keeps the outgoing map reachable by name after switchCache
     * replaces currentCache, so switching back finds it without a load.
     */
    private void saveCurrentCache() {
        registerCache(this.currentFileName, this.currentCache);
        saveCache(this.currentFileName);
    }

    /**
     * For the current file the live currentCache is saved even if the registry holds a different
     * map under that name. For any other name, a missing registry entry gives null and startSaver
     * does nothing.
     */
    private void saveCache(String filename) {
        startSaver(filename, ((filename != null) && (filename.equals(this.currentFileName)))
                ? this.currentCache
                : getCache(filename));
    }

    /**
     * The load result arrives later as a LOADED, FILE_NOT_FOUND, CANCELLED or ERROR broadcast
     * handled by AudioCacheLoaderReceiver. Unlike the saver, the loader is started with plain
     * startService.
     */
    final void loadFile(String filename) {
        if ((filename == null) || (filename.length() == 0))
            return;
        if ((filename.equals(this.loadingFileName)))
            return;
        Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra("com.normerio.billieeilishbestsongs.extra.FILENAME", filename);
        this.loadingFileName = filename;
        startService(intent);
        if ((filename.equals(this.nextFileName)))
            this.nextFileName = "";
    }

    /**
     * Makes the cache registered under filename the current one. If none is registered yet, a
     * load is started and a cache is registered at once in its place: with savePrevious the
     * outgoing cache, otherwise a fresh empty one. The loaded data arrives later through the
     * LOADED broadcast, which calls this again. When a registered cache is found, savePrevious
     * hands the outgoing cache to merge so its entries are kept, while false drops them.
     */
    private void switchCache(String filename, boolean savePrevious) {
        // A missing entry means this file has not been loaded in this process yet.
        AudioCacheMap cache = getCache(filename);
        boolean loadRequired = false;
        if (cache == null) {
            loadRequired = true;
            // With savePrevious and an existing map, the outgoing map object itself is kept and
            // registered under the new name, so its entries carry over until the loaded data
            // arrives.
            if ((!savePrevious) || (this.currentCache == null))
                this.currentCache = new AudioCacheMap(DEFAULT_CACHE_SIZE, this.cacheChangeListener);
            // A new map gets only the change listener from its constructor, so the status listener
            // is set here.
            this.currentCache.statusListener = this.statusChangeListener;
            registerCache(filename, this.currentCache);
        } else {
            // Both listeners are reattached because onDestroy clears them on the map it drops, and
            // a map registered by another path may not have them.
            cache.changeListener = this.cacheChangeListener;
            cache.statusListener = this.statusChangeListener;
            // The identity check skips merging a map into itself, which happens when the
            // placeholder registered here is still the entry once LOADED calls back.
            if (savePrevious && (this.currentCache != null) && (cache != this.currentCache)) {
                cache.merge(this.currentCache);
            }
            this.currentCache = cache;
        }
        // The name is set before loadFile so that, when the LOADED broadcast arrives, its check
        // that the name is still the current one passes.
        this.currentFileName = filename;
        if (loadRequired)
            loadFile(filename);
    }

    /**
     * Strictly greater: with both values at 0 on start, or equal after a save, nothing is pending.
     */
    private boolean hasPendingChanges() {
        return this.lastModifiedTime > this.lastSavedTime;
    }

    private NotificationCompat.Builder getNotificationBuilder() {
        // The "audio_cache" channel id matches the channel that onCreate creates on Android O and
        // later. Only-alert-once keeps repeated progress updates quiet.
        if (this.notificationBuilder == null)
            this.notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        return this.notificationBuilder;
    }

    /**
     * Counts one download, then uses the same notification id each time, so concurrent downloads
     * share one foreground notification.
     */
    private void startForegroundNotification(Notification notification) {
        this.activeDownloads += 1;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * False when no download is pending or the URI is null.
     */
    final boolean isPendingDownload(String uriString) {
        if ((this.pendingDownloads == null) || (uriString == null))
            return false;
        return this.pendingDownloads.contains(uriString);
    }

    /**
     * A set, so a URI reported more than once is held only once.
     */
    private void addPendingDownload(String uriString) {
        if (this.pendingDownloads == null)
            this.pendingDownloads = new ArraySet<>();
        this.pendingDownloads.add(uriString);
    }

    /**
     * The name must be non-null, since length is called on it. Names marked not found and the
     * current file are skipped. The MERGE_AND_DELETE flag makes the loader receiver fold the
     * loaded map into the active one and delete the loaded file.
     */
    public final void loadAndMerge(String filename) {
        if ((filename.length() > 0) && (!isMarkedNotFound(this, filename))
                && (!filename.equals(this.currentFileName))) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.normerio.billieeilishbestsongs.extra.FILENAME", filename);
            intent.putExtra("com.normerio.billieeilishbestsongs.extra.MERGE_AND_DELETE", true);
            startService(intent);
        }
    }

    /**
     * A null name throws on length. Example: with no active file, setActiveFile("a") keeps the
     * entries collected so far. Moving from "a" to "b" saves and registers "a", then starts "b"
     * without a's entries. Asking again for the active file does nothing.
     */
    public final void setActiveFile(String filename) {
        if ((filename.length() > 0)) {
            if (this.currentCache != null) {
                if (filename.equals(this.currentFileName))
                    return;
                if ((this.currentFileName == null) || (this.currentFileName.length() <= 0)) {
                    switchCache(filename, true);
                    return;
                }
                saveCurrentCache();
            }
            switchCache(filename, false);
        }
    }

    /**
     * The directory comes from the current map; it is empty when there is no cache.
     */
    public final String getCacheDirectory() {
        return (this.currentCache != null)
                ? this.currentCache.getDirectory()
                : "";
    }

    public final boolean hasEntry(String key) {
        return (this.currentCache != null) && (this.currentCache.contains(key));
    }

    /**
     * Returns CacheItem.empty() rather than null when there is no cache, so callers can use the
     * result without a null check.
     */
    public final CacheItem getCacheItem(String key) {
        return (this.currentCache != null)
                ? this.currentCache.getItem(key)
                : CacheItem.empty();
    }

    public final boolean isCached(String key) {
        return (this.currentCache != null) && (this.currentCache.isCached(key));
    }

    public final String getCachedPath(String key) {
        return (this.currentCache != null)
                ? this.currentCache.getPath(key)
                : "";
    }

    public final String getCacheKey(String path) {
        return (this.currentCache != null)
                ? this.currentCache.getKey(path)
                : "";
    }

    /**
     * Sets the map's downloaded mark for the key, which the map's isCached and the download path
     * logic depend on.
     */
    public final void setItemFlag(String key, boolean value) {
        if (this.currentCache != null)
            this.currentCache.setDownloaded(key, value);
    }

    public final void setItemState(String key, CacheItem.CacheState state) {
        if (this.currentCache != null)
            this.currentCache.setState(key, state);
    }

    /**
     * Sets the state of one indexed part of the item; the range of the index is kept by
     * AudioCacheMap.
     */
    public final void setItemStateAt(String key, int index, CacheItem.CacheState state) {
        if (this.currentCache != null)
            this.currentCache.setStateAt(key, index, state);
    }

    public final void setItemProgress(String key, int progress) {
        if (this.currentCache != null)
            this.currentCache.setProgress(key, progress);
    }

    /**
     * Shorthand for a plain download: the cached-file check applies, with no autoplay and no
     * playback intent.
     */
    public final boolean downloadFile(String uriString) {
        return startDownload(uriString, false, false, null);
    }

    /**
     * Returns true when a download was started, is already pending, or the file is already on
     * disk; false when there is no cache, the URI is empty, or storage is unavailable.
     */
    public final boolean startDownload(String uriString,
                                       boolean overwrite,
                                       boolean autoPlay,
                                       PendingIntent playbackIntent) {
        // Returning early here, before anything is counted, keeps activeDownloads at one per
        // in-flight URI even if the same URI is requested twice.
        if (isPendingDownload(uriString))
            return true;
        if ((this.currentCache == null) || (uriString == null) || (uriString.length() == 0))
            return false;
        // If the entry claims a cached file but the file is gone from disk, control falls through
        // and downloads it again.
        if ((!overwrite) && (this.currentCache.isCached(uriString))) {
            String filename = this.currentCache.getPath(uriString);
            if ((new File(filename)).exists()) {
                // READY, not DOWNLOADED, marks a hit that needed no transfer; ALREADY_IN_CACHE
                // then tells listeners where the file is.
                this.currentCache.setState(uriString, CacheItem.CacheState.READY);
                broadcastAlreadyInCache(uriString, filename);
                return true;
            }
        }
        if (!CacheSettings.isStorageAvailable())
            return false;
        // QUEUED is set before the request goes out, because cancelDownload only acts on items
        // that are QUEUED or DOWNLOADING.
        this.currentCache.setState(uriString, CacheItem.CacheState.QUEUED);
        File path = new File(this.currentCache.getDirectory());
        // The result of mkdirs is ignored; a directory that cannot be created surfaces later as a
        // downloader ERROR broadcast.
        path.mkdirs();
        // The file name is stored in the entry first so that getPath, used for TO_PATH below,
        // returns the target path.
        String filename = this.currentCache.createFileName(uriString);
        this.currentCache.setFileName(uriString, filename);
        Intent intent = new Intent(this, FileDownloader.class);
        intent.putExtra("com.normerio.billieeilishbestsongs.extra.FROM_URI", uriString);
        intent.putExtra("com.normerio.billieeilishbestsongs.extra.TO_PATH", this.currentCache.getPath(uriString));
        intent.putExtra("com.normerio.billieeilishbestsongs.extra.ACCEPT_HEADER", "audio/*");
        intent.putExtra("com.normerio.billieeilishbestsongs.extra.AUTOPLAY", autoPlay);
        // The downloader's broadcasts echo this name back, and FileDownloaderReceiver compares it
        // with currentFileName to tell whether the result belongs to the active file.
        intent.putExtra("com.normerio.billieeilishbestsongs.extra.AUDIO_CACHE_FILENAME",
                this.currentFileName);
        intent.putExtra("com.normerio.billieeilishbestsongs.extra.TIMESTAMP", System.currentTimeMillis());
        if (playbackIntent != null)
            intent.putExtra("com.normerio.billieeilishbestsongs.extra.AUTOPLAY_INTENT", playbackIntent);
        // The downloader always receives OVERWRITE false; the overwrite argument only decides
        // whether the cached-file check above is skipped.
        intent.putExtra("com.normerio.billieeilishbestsongs.extra.OVERWRITE", false);
        // A text/html response, such as an error page, is declared unacceptable for an audio
        // download.
        ArrayList<String> badMimeTypeList = new ArrayList<>();
        badMimeTypeList.add("text/html");
        intent.putStringArrayListExtra("com.normerio.billieeilishbestsongs.extra.UNACCEPTABLE_MIME_TYPES",
                badMimeTypeList);
        // Starts with empty text; PROGRESS broadcasts fill in the file name and the bar through
        // the same builder.
        Notification notification = getNotificationBuilder()
                .setContentText("")
                .build();
        // Foreground status and the count come before startService, so the service is already in
        // the foreground when the download begins.
        startForegroundNotification(notification);
        startService(intent);
        addPendingDownload(uriString);
        return true;
    }

    /**
     * Only a QUEUED or DOWNLOADING item is cancelled. The CANCELLED broadcast that follows lowers
     * the count and may take the service out of the foreground.
     */
    public final void cancelDownload(String uriString) {
        if ((this.currentCache != null) && (uriString != null) && (uriString.length() > 0)) {
            CacheItem.CacheState state = this.currentCache.getState(uriString);
            if ((state == CacheItem.CacheState.QUEUED) || (state == CacheItem.CacheState.DOWNLOADING)) {
                Intent intent = new Intent("com.normerio.billieeilishbestsongs.FileDownloader.action.CANCEL", null,
                        getApplicationContext(), FileDownloader.class);
                intent.putExtra("com.normerio.billieeilishbestsongs.extra.FROM_URI", uriString);
                intent.putExtra("com.normerio.billieeilishbestsongs.extra.TIMESTAMP", System.currentTimeMillis());
                intent.putExtra("com.normerio.billieeilishbestsongs.extra.AUDIO_CACHE_FILENAME",
                        this.currentFileName);
                startService(intent);
            }
        }

    }

    /**
     * Returns true once a delete is started or a missing file's entry is reset, and also when the
     * stored path is empty and nothing is done. The outcome of a real delete arrives later as a
     * DELETED or ERROR broadcast.
     */
    public final boolean deleteCachedFile(String key) {
        if ((this.currentCache == null) || (key == null) || (key.length() == 0)
                || (!CacheSettings.isStorageAvailable())) return false;
        if (!this.currentCache.isCached(key))
            return false;
        final String filename = this.currentCache.getPath(key);
        // The callback may run after a switch of file or onDestroy, so it resets this cache.
        final AudioCacheMap cache = this.currentCache;
        if (filename != null && filename.length() > 0) {
            if ((new File(filename)).exists()) {
                // On success the entry is marked not downloaded and READY, so a later
                // startDownload fetches the file again.
                FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                    @Override
                    public final void onComplete(boolean success) {
                        if (success) {
                            cache.setDownloaded(key, false);
                            cache.setState(key, CacheItem.CacheState.READY);
                            AudioCacheService.this.broadcastDeleted(key, filename);
                        } else
                            AudioCacheService.this.broadcastErrorMessage(key,
                                    AudioCacheService.this.getString(R.string.unable_to_delete_file,
                                            filename));
                    }
                });
                deleteTask.execute(filename);
            } else {
                // The file is already gone, so the entry is reset at once, with no task and no
                // DELETED broadcast.
                this.currentCache.setDownloaded(key, false);
                this.currentCache.setState(key, CacheItem.CacheState.READY);
            }
        }
        return true;
    }

    @Override
    public IBinder onBind(Intent i) {
        // Binders hand clients this instance, so bound clients call the public methods directly on
        // the service's thread of choice.
        return new LocalBinder<>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcast = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Channels exist only from Android O; the builder's channel id refers to this one. Low
        // importance, secret on the lock screen, with no badge, lights or vibration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
        // Field initialisation normally supplies the map already; this covers a null map or the
        // shared EMPTY map.
        if ((this.currentCache == null) || (this.currentCache == AudioCacheMap.EMPTY)) {
            this.currentCache = new AudioCacheMap(DEFAULT_CACHE_SIZE, this.cacheChangeListener);
        }
        this.currentCache.statusListener = this.statusChangeListener;
        // Each receiver is registered only once, guarded by its field; onDestroy clears the field
        // when it unregisters.
        if (this.downloaderReceiver == null) {
            IntentFilter filter =
                    new IntentFilter("com.normerio.billieeilishbestsongs.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.normerio.billieeilishbestsongs.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.normerio.billieeilishbestsongs.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.normerio.billieeilishbestsongs.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.normerio.billieeilishbestsongs.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.downloaderReceiver = new FileDownloaderReceiver();
            if (this.downloaderReceiver != null)
                this.localBroadcast.registerReceiver(this.downloaderReceiver, filter);
        }
        if (this.saverReceiver == null) {
            IntentFilter filter =
                    new IntentFilter("com.normerio.billieeilishbestsongs.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.normerio.billieeilishbestsongs.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.normerio.billieeilishbestsongs.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.saverReceiver = new AudioCacheSaverReceiver();
            if (this.saverReceiver != null) {
                this.localBroadcast.registerReceiver(this.saverReceiver, filter);
                // Clearing the in-flight name lets the first save of any file proceed.
                this.savingFileName = "";
            }
        }
        if (this.loaderReceiver == null) {
            IntentFilter filter =
                    new IntentFilter("com.normerio.billieeilishbestsongs.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.normerio.billieeilishbestsongs.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.normerio.billieeilishbestsongs.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.normerio.billieeilishbestsongs.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.loaderReceiver = new AudioCacheLoaderReceiver();
            if (this.loaderReceiver != null) {
                this.localBroadcast.registerReceiver(this.loaderReceiver, filter);
                this.loadingFileName = "";
            }
        }
        if (this.updaterReceiver == null) {
            IntentFilter filter =
                    new IntentFilter("com.normerio.billieeilishbestsongs.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.normerio.billieeilishbestsongs.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.normerio.billieeilishbestsongs.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.updaterReceiver = new AudioCacheUpdaterReceiver();
            if (this.updaterReceiver != null) {
                this.localBroadcast.registerReceiver(this.updaterReceiver, filter);
            }

        }
    }

    /**
     * START and SET_ITEM only start or keep the service running. The SAVE_CACHE and LOAD_CACHE
     * actions fall back to the current file when FILENAME is missing or empty. An intent with no
     * action throws on equals.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (action.equals("com.normerio.billieeilishbestsongs.AudioCache.action.START")) {

        } else if (action.equals("com.normerio.billieeilishbestsongs.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra(
                    "com.normerio.billieeilishbestsongs.extra.FILENAME");
            if (((filename == null) || (filename.length() == 0))
                    && ((this.currentFileName != null) && (this.currentFileName.length() > 0))) {
                filename = this.currentFileName;
            }
            boolean changedOnly = intent.getBooleanExtra(
                    "com.normerio.billieeilishbestsongs.extra.ONLY_IF_CHANGED", false);
            // With ONLY_IF_CHANGED set, the save runs only when a status change happened after the
            // last completed save; without it, the save is unconditional.
            if ((!changedOnly) || (hasPendingChanges())) {
                saveCache(filename);
            }
        } else if (action.equals("com.normerio.billieeilishbestsongs.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra(
                    "com.normerio.billieeilishbestsongs.extra.FILENAME");
            if (((filename == null) || (filename.length() == 0))
                    && ((this.currentFileName != null) && (this.currentFileName.length() > 0))) {
                filename = this.currentFileName;
            }
            loadFile(filename);
        } else if (action.equals("com.normerio.billieeilishbestsongs.AudioCache.action.SET_ITEM")) {

        } else if (action.equals("com.normerio.billieeilishbestsongs.AudioCache.action.DELETE")) {
            String key = intent.getStringExtra(
                    "com.normerio.billieeilishbestsongs.extra.FROM_URI");
            deleteCachedFile(key);
        } else if (action.equals("com.normerio.billieeilishbestsongs.AudioCache.action.DOWNLOAD")) {
            String key = intent.getStringExtra(
                    "com.normerio.billieeilishbestsongs.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra(
                    "com.normerio.billieeilishbestsongs.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra(
                    "com.normerio.billieeilishbestsongs.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra(
                    "com.normerio.billieeilishbestsongs.extra.AUTOPLAY_INTENT");
            startDownload(key, overwrite, autoplay, autoplayIntent);
        }
        // With START_NOT_STICKY, Android does not recreate the service after it kills it.
        return Service.START_NOT_STICKY;
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(Intent intent) {
        super.onTaskRemoved(intent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks Android to call onRebind when a client binds again.
        return true;
    }

    /**
     * Receivers are unregistered first so no late broadcast touches the map being dropped.
     * saveIfChanged must run while currentCache is still set, because startSaver registers it by
     * name for the saver. Clearing the listeners stops callbacks from the map reaching this
     * destroyed instance.
     */
    @Override
    public void onDestroy() {
        if (this.downloaderReceiver != null) {
            this.localBroadcast.unregisterReceiver(this.downloaderReceiver);
            this.downloaderReceiver = null;
        }
        if (this.saverReceiver != null) {
            this.localBroadcast.unregisterReceiver(this.saverReceiver);
            this.saverReceiver = null;
            this.savingFileName = "";
        }
        if (this.loaderReceiver != null) {
            this.localBroadcast.unregisterReceiver(this.loaderReceiver);
            this.loaderReceiver = null;
            this.loadingFileName = "";
        }
        if (this.updaterReceiver != null) {
            this.localBroadcast.unregisterReceiver(this.updaterReceiver);
            this.updaterReceiver = null;
        }
        saveIfChanged();
        if (this.currentCache != null) {
            this.currentCache.statusListener = null;
            this.currentCache.changeListener = null;
        }
        this.currentCache = null;
        super.onDestroy();
    }

    /**
     * Handles the loader's four results; only those for the name in flight, or flagged
     * MERGE_AND_DELETE, take effect.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, final Intent intent) {
            String action = intent.getAction();
            if ("com.normerio.billieeilishbestsongs.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.normerio.billieeilishbestsongs.extra.FILENAME");
                if ((filename != null) && (filename.length() > 0)) {
                    boolean mergeAndDelete = intent.getBooleanExtra(
                            "com.normerio.billieeilishbestsongs.extra.MERGE_AND_DELETE", false);
                    if (mergeAndDelete) {
                        // Merge the loaded cache into the current one, then delete its file
                        boolean deleted = false;
                        if ((filename != null) && (filename.length() > 0)
                                && (!filename.equals(AudioCacheService.this.currentFileName))) {
                            // The loader is expected to have registered the loaded map under its
                            // name; without it, the broadcast is dropped silently.
                            AudioCacheMap cache = getCache(filename);
                            if (cache == null)
                                return;
                            else {
                                if ((cache != null)) {
                                    cache.changeListener = AudioCacheService.this.cacheChangeListener;
                                    cache.statusListener = AudioCacheService.this.statusChangeListener;
                                    // The current entries are merged into the loaded map, which
                                    // then replaces currentCache and is registered under the
                                    // active file's name, so the active file adopts the loaded
                                    // entries.
                                    if ((cache != AudioCacheService.this.currentCache)
                                            && (AudioCacheService.this.currentCache != null)) {
                                        cache.merge(AudioCacheService.this.currentCache);
                                    }
                                    AudioCacheService.this.currentCache = cache;
                                    registerCache(AudioCacheService.this.currentFileName,
                                            AudioCacheService.this.currentCache);
                                }
                                // The loaded cache file lives in the app's private files
                                // directory; once merged it is deleted, and the outcome of the
                                // delete is not used.
                                File file = AudioCacheService.this.getFileStreamPath(filename);
                                final String filePath = file.getAbsolutePath();
                                if (file.exists()) {
                                    FileDeleteTask deleteTask = new FileDeleteTask(
                                            new FileDeleteTask.DeleteCallback() {
                                                @Override
                                                public final void onComplete(boolean success) {
                                                }
                                            });
                                    deleteTask.execute(filePath);
                                }
                                // The mark and the removal from the registry stop loadAndMerge
                                // from loading this file again, even if its delete failed.
                                markNotFound(AudioCacheService.this, filename);
                                if ((filename != null)
                                        && (filename.length() > 0) && (caches != null))
                                    caches.remove(filename);
                                deleted = true;
                            }
                        }
                        if (deleted) {
                            // Stamping the modification time makes the merged result count as a
                            // pending change, so the next saveIfChanged writes it to the active
                            // file.
                            AudioCacheService.this.lastModifiedTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    } else if ((filename.equals(AudioCacheService.this.currentFileName))) {
                        switchCache(filename, true);
                        if ((filename.equals(AudioCacheService.this.nextFileName)))
                            AudioCacheService.this.nextFileName = "";
                        AudioCacheService.this.lastModifiedTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                        AudioCacheService.this.loadingFileName = "";
                    }
                }
            } else if ("com.normerio.billieeilishbestsongs.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.normerio.billieeilishbestsongs.extra.FILENAME");
                // Only the load in flight is reported as cancelled; a stale report is ignored.
                if ((filename != null) && (filename.equals(AudioCacheService.this.loadingFileName))) {
                    broadcastCancelled(filename);
                    AudioCacheService.this.loadingFileName = "";
                }
            } else if ("com.normerio.billieeilishbestsongs.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.normerio.billieeilishbestsongs.extra.FILENAME");
                boolean merge = intent.getBooleanExtra("com.normerio.billieeilishbestsongs.extra.MERGE_AND_DELETE",
                        false);
                // A missing file for a merge request is only remembered, so it is not tried again;
                // no error is broadcast for it.
                if (merge) {
                    markNotFound(AudioCacheService.this, filename);
                } else if ((filename != null) && (filename
                        .equals(AudioCacheService.this.loadingFileName))) {
                    broadcastError();
                    AudioCacheService.this.loadingFileName = "";
                }
            } else if ("com.normerio.billieeilishbestsongs.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.normerio.billieeilishbestsongs.extra.FILENAME");
                boolean merge = intent.getBooleanExtra(
                        "com.normerio.billieeilishbestsongs.extra.MERGE_AND_DELETE", false);
                // Errors on merge requests are ignored; only a failure of the load in flight is
                // reported, and it clears loadingFileName.
                if (!merge) {
                    if ((filename != null) && (filename
                            .equals(AudioCacheService.this.loadingFileName))) {
                        broadcastError();
                        AudioCacheService.this.loadingFileName = "";
                    }
                }
            }
        }

    }

    /**
     * Reports for a name other than savingFileName are ignored, so only the save in flight can end
     * it.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, final Intent intent) {
            String action = intent.getAction();
            if ("com.normerio.billieeilishbestsongs.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.normerio.billieeilishbestsongs.extra.FILENAME");
                if ((filename != null) && (filename.equals(AudioCacheService.this.savingFileName))) {
                    // Only a SAVED report sets lastSavedTime, to the time the save started, so
                    // changes made while saving stay pending. CANCELLED and ERROR leave the
                    // changes pending so a later saveIfChanged retries.
                    AudioCacheService.this.lastSavedTime = AudioCacheService.this.savingTime;
                    Intent savedIntent = new Intent();
                    savedIntent.setAction("com.normerio.billieeilishbestsongs.AudioCache.broadcast.SAVED");
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra("com.normerio.billieeilishbestsongs.extra.FILENAME", filename);
                    AudioCacheService.this.localBroadcast.sendBroadcast(savedIntent);
                    // Clearing the name allows a new save of the same file; any newer changes are
                    // still pending because lastSavedTime is the start time.
                    AudioCacheService.this.savingFileName = "";
                    if ((AudioCacheService.this.nextFileName != null)
                            && (AudioCacheService.this.nextFileName.length() > 0)) {
                        loadFile(AudioCacheService.this.nextFileName);
                        AudioCacheService.this.nextFileName = "";
                    }
                }
            } else if ("com.normerio.billieeilishbestsongs.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.normerio.billieeilishbestsongs.extra.FILENAME");
                if ((filename != null) && (filename.equals(AudioCacheService.this.savingFileName))) {
                    // A cancelled or failed save leaves lastSavedTime unchanged, so the changes
                    // stay pending.
                    broadcastCancelled(filename);
                    AudioCacheService.this.savingFileName = "";
                    if ((AudioCacheService.this.nextFileName != null)
                            && (AudioCacheService.this.nextFileName.length() > 0)) {
                        loadFile(AudioCacheService.this.nextFileName);
                        AudioCacheService.this.nextFileName = "";
                    }
                }
            } else if ("com.normerio.billieeilishbestsongs.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.normerio.billieeilishbestsongs.extra.FILENAME");
                if ((filename != null) && (filename.equals(AudioCacheService.this.savingFileName))) {
                    broadcastError();
                    AudioCacheService.this.savingFileName = "";
                    if ((AudioCacheService.this.nextFileName != null)
                            && (AudioCacheService.this.nextFileName.length() > 0)) {
                        loadFile(AudioCacheService.this.nextFileName);
                        AudioCacheService.this.nextFileName = "";
                    }
                }
            }
        }

    }

    /**
     * A downloader result is applied to currentCache when it was started for the active file, or
     * when the active map holds the same URI.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            String action = intent.getAction();
            String filename = intent.getStringExtra("com.normerio.billieeilishbestsongs.extra.AUDIO_CACHE_FILENAME");
            // true when the download belongs to the currently active cache file
            boolean forCurrentFile = (filename != null) && (filename.equals(AudioCacheService.this.currentFileName));
            if ("com.normerio.billieeilishbestsongs.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String uriString = intent.getStringExtra("com.normerio.billieeilishbestsongs.extra.FROM_URI");
                if ((uriString != null) && (uriString.length() > 0)
                        && (forCurrentFile || (AudioCacheService.this.currentCache.contains(uriString)))) {
                    String path = intent.getStringExtra("com.normerio.billieeilishbestsongs.extra.TO_PATH");
                    AudioCacheService.this.currentCache.setState(uriString,
                            CacheItem.CacheState.DOWNLOADING);
                    // A DOWNLOADING report also adds the URI to the pending set, even for a
                    // download that startDownload did not count.
                    addPendingDownload(uriString);
                    Intent downloadingIntent = new Intent();
                    downloadingIntent.setAction("com.normerio.billieeilishbestsongs.AudioCache.broadcast.DOWNLOADING");
                    downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    downloadingIntent.putExtra("com.normerio.billieeilishbestsongs.extra.FROM_URI", uriString);
                    downloadingIntent.putExtra("com.normerio.billieeilishbestsongs.extra.TO_PATH", path);
                    AudioCacheService.this.localBroadcast.sendBroadcast(downloadingIntent);
                }
            }
            if ("com.normerio.billieeilishbestsongs.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String uriString = intent.getStringExtra("com.normerio.billieeilishbestsongs.extra.FROM_URI");
                if ((uriString != null) && (uriString.length() > 0)) {
                    if (forCurrentFile
                            || (AudioCacheService.this.currentCache.contains(uriString))) {
                        String path = intent.getStringExtra("com.normerio.billieeilishbestsongs.extra.TO_PATH");
                        AudioCacheService.this.currentCache.setDownloaded(uriString, true);
                        AudioCacheService.this.currentCache.setState(uriString,
                                CacheItem.CacheState.DOWNLOADED);
                        boolean autoPlay = intent.getBooleanExtra("com.normerio.billieeilishbestsongs.extra.AUTOPLAY", false);
                        if (autoPlay) {
                            PendingIntent playbackIntent = intent.getParcelableExtra("com.normerio.billieeilishbestsongs.extra.AUTOPLAY_INTENT");
                            if (playbackIntent != null) {
                                try {
                                    playbackIntent.send();
                                } catch (PendingIntent.CanceledException ex) {
                                }
                            }
                        }
                        // Read before the URI leaves the pending set, since removing it would make
                        // isPendingDownload false.
                        boolean decrementActive = forCurrentFile
                                || (AudioCacheService.this.isPendingDownload(uriString));
                        if (AudioCacheService.this.pendingDownloads != null) {
                            AudioCacheService.this.pendingDownloads.remove(uriString);
                            if (AudioCacheService.this.pendingDownloads.isEmpty())
                                AudioCacheService.this.pendingDownloads = null;
                        }
                        broadcastDownloaded(uriString, path);
                        if (decrementActive) {
                            AudioCacheService.this.activeDownloads -= 1;
                            // The floor at zero keeps the count from going negative when a finish
                            // is reported for a URI added to the pending set by a DOWNLOADING
                            // report. The last finish saves pending changes, then
                            // stopForeground(true) removes the notification.
                            if (AudioCacheService.this.activeDownloads <= 0) {
                                AudioCacheService.this.activeDownloads = 0;
                                saveIfChanged();
                                AudioCacheService.this.stopForeground(true);
                            }
                        }
                    }
                    // When the active map also held this URI, the block above has already removed
                    // it from the pending set, so the updater's SAVED reply only rebroadcasts
                    // DOWNLOADED and does not lower the count a second time.
                    if (!forCurrentFile) {
                        // Record the download in the cache file it was started for
                        String path = intent.getStringExtra("com.normerio.billieeilishbestsongs.extra.TO_PATH");
                        if ((filename != null) && (filename.length() > 0)
                                && (uriString != null) && (uriString.length() > 0)
                                && (path != null) && (path.length() > 0)) {
                            Intent updateIntent = new Intent(
                                    "com.normerio.billieeilishbestsongs.AudioCacheUpdater.action.SET_DOWNLOADED",
                                    null, AudioCacheService.this.getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                // Every extra of the downloader's broadcast is copied over,
                                // including the autoplay ones; then the cache file name, KEY and
                                // PATH are set explicitly.
                                updateIntent.putExtras(intent.getExtras());
                            }
                            updateIntent.putExtra(
                                    "com.normerio.billieeilishbestsongs.extra.AUDIO_CACHE_FILENAME",
                                    filename);
                            updateIntent.putExtra(
                                    "com.normerio.billieeilishbestsongs.extra.KEY",
                                    uriString);
                            updateIntent.putExtra(
                                    "com.normerio.billieeilishbestsongs.extra.PATH",
                                    path);
                            ContextCompat.startForegroundService(AudioCacheService.this, updateIntent);
                        }
                    }
                }
            } else if ("com.normerio.billieeilishbestsongs.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String uriString = intent.getStringExtra("com.normerio.billieeilishbestsongs.extra.FROM_URI");
                if ((uriString != null) && (uriString.length() > 0)
                        && (forCurrentFile || (AudioCacheService.this.currentCache.contains(uriString)))) {
                    long bytesRead = intent.getLongExtra("com.normerio.billieeilishbestsongs.extra.PROGRESS_BYTES", 0);
                    long totalBytes = intent.getLongExtra("com.normerio.billieeilishbestsongs.extra.TOTAL_BYTES", 0);
                    String path = intent.getStringExtra("com.normerio.billieeilishbestsongs.extra.TO_PATH");
                    // Shows only the last path segment, cut after the last '/' or, if there is
                    // none, the last '\\'. For example, "/a/b/track.mp3" shows "track.mp3", and a
                    // path with neither separator is shown whole.
                    String shownName = "";
                    if (path != null) {
                        shownName = path;
                        int pos = shownName.lastIndexOf('/');
                        if (pos < 0)
                            pos = shownName.lastIndexOf('\\');
                        if (pos >= 0)
                            shownName = shownName.substring(pos + 1);
                    }
                    // Both byte counts are narrowed to int for the progress bar, and missing
                    // extras default to 0.
                    Notification notification = getNotificationBuilder()
                            .setContentText(shownName)
                            .setProgress((int) totalBytes, (int) bytesRead, false)
                            .build();
                    AudioCacheService.this.notificationManager
                            .notify(R.id.audio_download_notification, notification);
                }
            } else if ("com.normerio.billieeilishbestsongs.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String uriString = intent.getStringExtra("com.normerio.billieeilishbestsongs.extra.FROM_URI");
                if ((uriString != null) && (uriString.length() > 0)) {
                    // The item's state changes only when the result belongs to the active map; the
                    // count is handled separately below.
                    if ((forCurrentFile
                            || (AudioCacheService.this.currentCache.contains(uriString)))) {
                        AudioCacheService.this.currentCache.setState(uriString,
                                CacheItem.CacheState.CANCELLED);
                    }
                    // Cancellation lowers the count only for a download of the active file or one
                    // still in the pending set, with the same floor, save and stopForeground as a
                    // finished download.
                    boolean decrementActive = forCurrentFile
                            || AudioCacheService.this.isPendingDownload(uriString);
                    if (decrementActive) {
                        if (AudioCacheService.this.pendingDownloads != null) {
                            AudioCacheService.this.pendingDownloads.remove(uriString);
                            if (AudioCacheService.this.pendingDownloads.isEmpty())
                                AudioCacheService.this.pendingDownloads = null;
                        }
                        AudioCacheService.this.activeDownloads -= 1;
                        if (AudioCacheService.this.activeDownloads <= 0) {
                            AudioCacheService.this.activeDownloads = 0;
                            saveIfChanged();
                            AudioCacheService.this.stopForeground(true);
                        }
                    }
                }
            } else if ("com.normerio.billieeilishbestsongs.FileDownloader.broadcast.ERROR".equals(action)) {
                String uriString = intent.getStringExtra("com.normerio.billieeilishbestsongs.extra.FROM_URI");
                if ((uriString != null) && (uriString.length() > 0)) {
                    if ((forCurrentFile
                            || (AudioCacheService.this.currentCache.contains(uriString)))) {
                        AudioCacheService.this.currentCache.setState(uriString,
                                CacheItem.CacheState.ERROR);
                        // A readable message from the downloader is passed on when present;
                        // otherwise a bare ERROR is sent.
                        String errorMessage = intent.getStringExtra(
                                "com.normerio.billieeilishbestsongs.extra.ERROR_MESSAGE");
                        if ((errorMessage != null) && (errorMessage.length() > 0)) {
                            broadcastErrorMessage(uriString, errorMessage);
                        } else {
                            broadcastError();
                        }
                    }
                    // A failed download is finished too, so it leaves the pending set and lowers
                    // the count just as a success does.
                    if ((forCurrentFile || (AudioCacheService.this.isPendingDownload(uriString)))) {
                        if (AudioCacheService.this.pendingDownloads != null) {
                            AudioCacheService.this.pendingDownloads.remove(uriString);
                            if (AudioCacheService.this.pendingDownloads.isEmpty())
                                AudioCacheService.this.pendingDownloads = null;
                        }
                        AudioCacheService.this.activeDownloads -= 1;
                        if (AudioCacheService.this.activeDownloads <= 0) {
                            AudioCacheService.this.activeDownloads = 0;
                            saveIfChanged();
                            AudioCacheService.this.stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheUpdater's replies for downloads recorded in a cache file other than the
     * active one.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            String action = intent.getAction();
            if ("com.normerio.billieeilishbestsongs.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.normerio.billieeilishbestsongs.extra.KEY");
                if ((key != null) && (key.length() > 0)) {
                    String path = intent.getStringExtra("com.normerio.billieeilishbestsongs.extra.PATH");
                    // Starts playback when the reply's extras ask for autoplay. A cancelled
                    // PendingIntent is ignored.
                    boolean autoPlay = intent.getBooleanExtra("com.normerio.billieeilishbestsongs.extra.AUTOPLAY", false);
                    if (autoPlay) {
                        PendingIntent playbackIntent = intent.getParcelableExtra("com.normerio.billieeilishbestsongs.extra.AUTOPLAY_INTENT");
                        if (playbackIntent != null) {
                            try {
                                playbackIntent.send();
                            } catch (PendingIntent.CanceledException ex) {
                            }
                        }
                    }
                    // Only a URI still pending lowers the count; either way, listeners receive
                    // DOWNLOADED with the key and path from the reply.
                    if (isPendingDownload(key)) {
                        if (AudioCacheService.this.pendingDownloads != null) {
                            AudioCacheService.this.pendingDownloads.remove(key);
                            if (AudioCacheService.this.pendingDownloads.isEmpty())
                                AudioCacheService.this.pendingDownloads = null;
                        }
                        broadcastDownloaded(key, path);
                        AudioCacheService.this.activeDownloads -= 1;
                        if (AudioCacheService.this.activeDownloads <= 0) {
                            AudioCacheService.this.activeDownloads = 0;
                            saveIfChanged();
                            AudioCacheService.this.stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(key, path);
                    }
                }
            } else if ("com.normerio.billieeilishbestsongs.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.normerio.billieeilishbestsongs.extra.KEY");
                if ((key != null) && (key.length() > 0)) {
                    // A cancelled or failed update still ends a counted download, with no
                    // broadcast of its own.
                    if (isPendingDownload(key)) {
                        if (AudioCacheService.this.pendingDownloads != null) {
                            AudioCacheService.this.pendingDownloads.remove(key);
                            if (AudioCacheService.this.pendingDownloads.isEmpty())
                                AudioCacheService.this.pendingDownloads = null;
                        }
                        AudioCacheService.this.activeDownloads -= 1;
                        if (AudioCacheService.this.activeDownloads <= 0) {
                            AudioCacheService.this.activeDownloads = 0;
                            saveIfChanged();
                            AudioCacheService.this.stopForeground(true);
                        }
                    }
                }
            } else if ("com.normerio.billieeilishbestsongs.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.normerio.billieeilishbestsongs.extra.KEY");
                if ((key != null) && (key.length() > 0)) {
                    if (isPendingDownload(key)) {
                        if (AudioCacheService.this.pendingDownloads != null) {
                            AudioCacheService.this.pendingDownloads.remove(key);
                            if (AudioCacheService.this.pendingDownloads.isEmpty())
                                AudioCacheService.this.pendingDownloads = null;
                        }
                        AudioCacheService.this.activeDownloads -= 1;
                        if (AudioCacheService.this.activeDownloads <= 0) {
                            AudioCacheService.this.activeDownloads = 0;
                            saveIfChanged();
                            AudioCacheService.this.stopForeground(true);
                        }
                    }
                }
            }
        }
    }
}
