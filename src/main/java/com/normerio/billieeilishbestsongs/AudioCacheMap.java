/*
 * Keeps the in-memory record of cached audio downloads for one cache file, ordered so that the
 * first entry is the next to be dropped. Mutators go through entry(), which creates missing
 * entries and trims to size, and they report only real changes through changed(). File paths are
 * built from each entry's file name under getDirectory(). toJson and fromJson give the form
 * AudioCacheSaver writes and AudioCacheLoader reads, and merge folds another map into this one.
 */
package com.normerio.billieeilishbestsongs;

import android.os.Environment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The entries of one cache file: URL (the key) mapped to its CacheItem, oldest first. It holds at
 * most size entries; adding one more drops the oldest and deletes its file, reported to
 * changeListener. Every change to an entry is reported to statusListener. All methods are
 * synchronized, as loaders, savers and the sync task use a map off the UI thread.
 */
public class AudioCacheMap {

    public interface CacheChangeListener {
        void onFileDeleted(String key, String filename, boolean wasDeleted);
    }

    /**
     * A placeholder that AudioCacheService replaces by a real map.
     */
    static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    CacheChangeListener changeListener;
    CacheManager.StatusListener statusListener;

    private final int size;
    private LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>();

    /**
     * Needs no Context, and fires no listener until one is attached.
     */
    public AudioCacheMap(int size, CacheChangeListener listener) {
        this.size = size;
        this.changeListener = listener;
    }

    /**
     * The app's folder on external storage, known without a Context.
     */
    String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/com.normerio.billieeilishbestsongs/cache/audio").getPath();
    }

    /**
     * Copies other's entries into this map; on the same key, other's entry wins.
     */
    void merge(AudioCacheMap other) {
        // Copied before this map's lock is taken, so the two maps' locks are never held together
        // and two maps merging into each other cannot deadlock.
        LinkedHashMap<String, CacheItem> copies = other.copyItems();
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : copies.entrySet())
                items.put(entry.getKey(), entry.getValue());
            // Keys new to this map go to the end of the order, and existing keys keep their place
            // but take other's values; trim then drops entries from the front.
            trim();
        }
    }

    synchronized boolean contains(String key) {
        return items.containsKey(key);
    }

    /**
     * A copy of the entry, or CacheItem.empty() for an unknown key.
     */
    synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        return (item != null) ? item.copy() : CacheItem.empty();
    }

    synchronized boolean isCached(String key) {
        CacheItem item = items.get(key);
        // True only when the entry exists and is pinned; setDownloaded is what sets pinned.
        return (item != null) && item.pinned;
    }

    /**
     * The absolute path of the entry's file, or "" when the key has no file name.
     */
    synchronized String getPath(String key) {
        CacheItem item = items.get(key);
        if ((item == null) || (item.fileName == null) || (item.fileName.length() == 0))
            return "";
        return new File(getDirectory(), item.fileName).getPath();
    }

    /**
     * The key whose file is at path, or "".
     */
    synchronized String getKey(String path) {
        for (String key : items.keySet()) {
            String itemPath = getPath(key);
            // The length test stops entries without a file name, whose path is "", from matching
            // an empty path.
            if ((itemPath.length() > 0) && itemPath.equals(path))
                return key;
        }
        return "";
    }

    synchronized void setDownloaded(String key, boolean value) {
        CacheItem item = entry(key);
        // Comparing before setting means a repeated call with the same value reports nothing.
        if (item.pinned != value) {
            item.pinned = value;
            changed(key, item);
        }
    }

    synchronized void setState(String key, CacheItem.CacheState state) {
        CacheItem item = entry(key);
        if (item.state != state) {
            item.state = state;
            changed(key, item);
        }
    }

    /**
     * Sets the state and moves the entry to position index of the order (the end when index is
     * past it); the oldest entries are dropped first.
     */
    synchronized void setStateAt(String key, int index, CacheItem.CacheState state) {
        CacheItem item = entry(key);
        // Example: order A, B, C with index 1 gives A, key, B, C; with index 3 or more the loop
        // never matches and the put after it appends key at the end. If the loop already placed
        // key, that later put only replaces its value and keeps its position.
        items.remove(key);
        LinkedHashMap<String, CacheItem> ordered = new LinkedHashMap<>();
        int pos = 0;
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            if (pos++ == index)
                ordered.put(key, item);
            ordered.put(entry.getKey(), entry.getValue());
        }
        ordered.put(key, item);
        items = ordered;
        setState(key, state);
    }

    synchronized void setProgress(String key, int progress) {
        CacheItem item = entry(key);
        if (item.progress != progress) {
            item.progress = progress;
            changed(key, item);
        }
    }

    /**
     * NONE for an unknown key.
     */
    synchronized CacheItem.CacheState getState(String key) {
        return getItem(key).state;
    }

    /**
     * The last segment of the URL's path with unsafe characters replaced, keeping the extension.
     * The name the key already has is kept; a name used by another key gets a number before the
     * extension.
     */
    synchronized String createFileName(String key) {
        CacheItem item = items.get(key);
        if ((item != null) && (item.fileName != null) && (item.fileName.length() > 0))
            return item.fileName;
        String name = key.replaceFirst("[?#].*$", "");
        name = name.substring(name.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
        // A URL ending in "/" leaves nothing after the last slash, hence the fallback name.
        if (name.length() == 0)
            name = "audio";
        // dot > 0 makes a leading dot, as in ".mp3", part of the base, so that name's numbered
        // forms read ".mp3-1".
        int dot = name.lastIndexOf('.');
        String base = (dot > 0) ? name.substring(0, dot) : name;
        String extension = (dot > 0) ? name.substring(dot) : "";
        String fileName = name;
        for (int n = 1; isFileNameUsed(fileName); n++)
            fileName = base + "-" + n + extension;
        return fileName;
    }

    synchronized void setFileName(String key, String fileName) {
        CacheItem item = entry(key);
        // The comparison handles null, so setting null over null, or an equal name, reports
        // nothing.
        if ((fileName == null) ? (item.fileName != null) : !fileName.equals(item.fileName)) {
            item.fileName = fileName;
            changed(key, item);
        }
    }

    /**
     * The entries in order, each with key, fileName, pinned, state (by name) and progress.
     */
    synchronized JSONArray toJson() throws JSONException {
        JSONArray array = new JSONArray();
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            JSONObject object = new JSONObject();
            object.put("key", entry.getKey());
            object.put("fileName", item.fileName);
            object.put("pinned", item.pinned);
            object.put("state", item.state.name());
            object.put("progress", item.progress);
            array.put(object);
        }
        return array;
    }

    /**
     * A new map with no listeners, filled from toJson's output.
     */
    static AudioCacheMap fromJson(JSONArray array) throws JSONException {
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
        for (int i = 0; i < array.length(); i++) {
            JSONObject object = array.getJSONObject(i);
            CacheItem item = new CacheItem();
            // toJson's put of a null fileName drops the key, and the null fallback reads that back
            // as null instead of "".
            item.fileName = object.optString("fileName", null);
            item.pinned = object.getBoolean("pinned");
            // An unknown name throws IllegalArgumentException, not JSONException; AudioCacheLoader
            // catches both.
            item.state = CacheItem.CacheState.valueOf(object.getString("state"));
            item.progress = object.getInt("progress");
            // Entries go straight into items, so no listener fires and no trim runs while loading.
            map.items.put(object.getString("key"), item);
        }
        return map;
    }

    private synchronized LinkedHashMap<String, CacheItem> copyItems() {
        LinkedHashMap<String, CacheItem> copies = new LinkedHashMap<>();
        for (Map.Entry<String, CacheItem> entry : items.entrySet())
            copies.put(entry.getKey(), entry.getValue().copy());
        return copies;
    }

    /**
     * Not synchronized itself; its only caller, createFileName, already holds the lock.
     */
    private boolean isFileNameUsed(String fileName) {
        for (CacheItem item : items.values()) {
            if (fileName.equals(item.fileName))
                return true;
        }
        return false;
    }

    /**
     * The entry for key, created (state NONE) and reported when missing.
     */
    private CacheItem entry(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
            // The new entry is reported before trim, so a listener sees it even if trim drops it
            // again at once.
            changed(key, item);
            trim();
        }
        return item;
    }

    /**
     * Drops the oldest entries beyond size, deleting their files.
     */
    private void trim() {
        Iterator<Map.Entry<String, CacheItem>> iterator = items.entrySet().iterator();
        while ((items.size() > size) && iterator.hasNext()) {
            Map.Entry<String, CacheItem> oldest = iterator.next();
            // The path is looked up before the removal because getPath finds the entry through
            // items.
            String path = getPath(oldest.getKey());
            iterator.remove();
            File file = new File(path);
            // Entries with no file name give the path "", which is skipped; only attempted file
            // deletions reach changeListener, and deleted says whether the delete succeeded.
            if ((path.length() > 0) && file.exists()) {
                boolean deleted = file.delete();
                if (changeListener != null)
                    changeListener.onFileDeleted(oldest.getKey(), path, deleted);
            }
        }
    }

    private void changed(String key, CacheItem item) {
        if (statusListener != null)
            statusListener.onStatusChanged(key, item.state);
    }
}
