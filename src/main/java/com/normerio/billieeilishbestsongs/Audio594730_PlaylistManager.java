/*
 * Loads a playlist file, builds a larger playlist from string-array resources, and saves
 * playlists, reporting each outcome as a local broadcast. Requests arrive as intents whose action
 * is the prefix plus LOAD, EXPAND, SAVE or CANCEL; onHandleIntent runs LOAD, EXPAND and SAVE one
 * at a time on the worker thread, while onStartCommand catches CANCEL on the main thread so it can
 * flag the job in progress. The static currentPlaylist is set by a successful LOAD or EXPAND and
 * is read by EXPAND and SAVE, so those need it set first. Every status change goes both to a
 * volatile field and to shared preferences, so other components can read progress through the
 * static helpers.
 */
package com.normerio.billieeilishbestsongs;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Handles asynchronous loading/expanding/saving of Playlist. Other components start this service
 * with an intent to load, expand, save or cancel.
 */

public class Audio594730_PlaylistManager extends IntentService {

    /**
     * Set in onCreate, which runs before any intent is handled, so every broadcast below can use
     * it.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Static, so it outlives each service instance; replaced only after a successful load or
     * expansion, or through setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;
    /**
     * Volatile fields are written on the worker thread and read by onStartCommand and onDestroy on
     * the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile boolean cancelled;
    /**
     * The builder of the expansion in progress, kept so CANCEL and onDestroy can cancel it.
     */
    private volatile Playlist.Builder expander;
    /**
     * Holds the store for a load and also for a save, so CANCEL and onDestroy reach whichever job
     * created it last.
     */
    private volatile Playlist.PlaylistStore fileLoader;

    /**
     * Every action and broadcast name is built from this prefix, so senders and receivers must use
     * the same string.
     */
    public static String getActionPrefix() {
        return "com.normerio.billieeilishbestsongs.Audio594730.PlaylistManager.";
    }

    /**
     * Reads the persisted status, not the field, so callers need only a context and no service
     * instance.
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * Gives UNKNOWN when nothing is stored yet; persistStatus stores the enum name(), which
     * valueOf turns back into the constant.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        // Must match the preference file name in persistStatus, or the status written there is
        // never read here.
        String PREF_NAME = "com.normerio.billieeilishbestsongs.Audio594730.PlaylistManager";
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences sharedPrefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);

        if (sharedPrefs != null) {
            if (sharedPrefs.contains("STATUS")) {
                status = PlaylistStatus.valueOf(sharedPrefs.getString(
                        "STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    public Audio594730_PlaylistManager() {
        // The name is given to the worker thread that runs onHandleIntent.
        super("Audio594730_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action;
        if (intent != null) {
            action = intent.getAction();
            // CANCEL is handled here because IntentService queues intents, so onHandleIntent would
            // reach it only after the running job ended. The intent still goes to super and is
            // later handled by onHandleIntent, which matches no branch for it.
            if ((getActionPrefix() + "action.CANCEL").equals(action)) {
                cancelled = true;
                if (fileLoader != null) {
                    fileLoader.state = Playlist.PlaylistStore.State.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf(); // interrupt long-running IntentService
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {

        // A save in progress is left to finish so the file is not cut short; a pending or running
        // load is marked cancelled.
        if (status != PlaylistStatus.SAVING) {
            if ((fileLoader != null) && (fileLoader.isPending() || fileLoader.isRunning())) {
                fileLoader.state = Playlist.PlaylistStore.State.CANCELLED;
            }
        }
        if ((expander != null) && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Loads the playlist from the given file. Returns null if the file is missing, unreadable,
     * older than maxAge (when maxAge is positive) or if loading did not complete.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist loadedPlaylist = null;
        long now;

        // A new store for every load, placed in the field before load starts so a CANCEL arriving
        // during the load can mark it.
        fileLoader = new Playlist.PlaylistStore();

        if (fileLoader != null) {
            try {
                now = System.currentTimeMillis();
                fileLoader.load(this, filename);
                if (!fileLoader.isCancelled() && !fileLoader.hasFailed()) {
                    // Example: with maxAge of one day (86,400,000 ms) and a file stamped
                    // 90,000,000 ms ago, age exceeds maxAge, so the status is STALE and null is
                    // returned. A negative age, from a stamp in the future, is stale too, and
                    // maxAge 0 skips the check.
                    long age = now - fileLoader.timestampMillis;
                    if ((maxAge > 0) && ((age < 0) || (age > maxAge))) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        loadedPlaylist = fileLoader.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told before onHandleIntent broadcasts PLAYLIST_LOADED.
                        AudioService.onPlaylistLoaded(loadedPlaylist);
                    }
                } else if (fileLoader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                e.printStackTrace();
            }
        }
        return loadedPlaylist;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String action, filename;
        Intent localEvent;
        long maxAge;

        if (intent == null) return;

        action = intent.getAction();
        if ((getActionPrefix() + "action.LOAD").equals(action)) {
            // Loading intent invoked.
            setStatus(PlaylistStatus.LOADING);
            filename = intent.getStringExtra("com.normerio.billieeilishbestsongs.PlaylistManager.extra.FILENAME");
            // One day is used when the extra is absent; createLoadIntent sends 0, which turns off
            // the age check.
            maxAge = intent.getLongExtra("com.normerio.billieeilishbestsongs.PlaylistManager.extra.MAX_AGE_MILLISECS",
                    DateUtils.DAY_IN_MILLIS);

            // A missing or empty filename fails before any file access, and the error broadcast
            // then carries no filename.
            if ((filename == null) || ("".equals(filename))) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }

            Playlist loadedPlaylist = loadPlaylist(filename, maxAge);

            // Cancellation is checked after the load and wins over its result, so a playlist
            // loaded just before CANCEL is dropped and currentPlaylist keeps its old value.
            if (cancelled || (fileLoader != null && fileLoader.isCancelled()) ||
                    (expander != null && expander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }
            if (loadedPlaylist != null) {
                localEvent = new Intent();
                localEvent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
                localEvent.addCategory(Intent.CATEGORY_DEFAULT);
                currentPlaylist = loadedPlaylist;
                localEvent.putExtra("com.normerio.billieeilishbestsongs.PlaylistManager.extra.FILENAME", filename);
                localEvent.putExtra("com.normerio.billieeilishbestsongs.PlaylistManager.extra.PLAYLIST_ID", loadedPlaylist.id);

                broadcastManager.sendBroadcast(localEvent);
            } else {
                localEvent = new Intent();
                localEvent.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
                localEvent.addCategory(Intent.CATEGORY_DEFAULT);

                // Status here is STALE, NOT_FOUND or ERROR_LOADING.
                localEvent.putExtra("com.normerio.billieeilishbestsongs.PlaylistManager.extra.STATUS", status.name());
                localEvent.putExtra("com.normerio.billieeilishbestsongs.PlaylistManager.extra.FILENAME", filename);

                broadcastManager.sendBroadcast(localEvent);
            }
        } else if ((getActionPrefix() + "action.EXPAND").equals(action)) {
            // Expansion action.
            setStatus(PlaylistStatus.EXPANDING);
            // The base is read once, so later writes to currentPlaylist do not change this
            // expansion.
            Playlist basePlaylist = currentPlaylist;
            String basePlaylistId;
            Playlist expandedPlaylist = null;
            String[] filenames, titles, descriptions, trackTypes;
            int filenamesResId = 0, titlesResId = 0, descriptionsResId = 0;
            int trackTypesResId = 0;
            boolean saveOnCompletion = false;

            if (basePlaylist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            basePlaylistId = basePlaylist.id;
            filenamesResId = intent.getIntExtra("com.normerio.billieeilishbestsongs.PlaylistManager.extra.FILES_RES_ID", 0);
            titlesResId = intent.getIntExtra("com.normerio.billieeilishbestsongs.PlaylistManager.extra.TITLES_RES_ID", 0);
            descriptionsResId = intent.getIntExtra("com.normerio.billieeilishbestsongs.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
            trackTypesResId = intent.getIntExtra("com.normerio.billieeilishbestsongs.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
            filename = intent.getStringExtra("com.normerio.billieeilishbestsongs.PlaylistManager.extra.FILENAME");
            // A null filename still reads the flag; savePlaylist then rejects it with
            // ERROR_SAVING.
            if (!"".equals(filename)) {
                saveOnCompletion = intent.getBooleanExtra("com.normerio.billieeilishbestsongs.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
            }

            // A CANCEL received before the work starts ends the expansion with no builder created.
            if (cancelled) {
                expandedPlaylist = null;
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, basePlaylist.id);
                return;
            } else {
                Resources res = this.getResources();
                if (res != null) {
                    // The new playlist keeps the base id, name, folder and update, shuffle and
                    // repeat modes, and takes its tracks from the four string arrays, passed in
                    // this order.
                    expander = new Playlist.Builder(basePlaylist.id, basePlaylist.name);
                    if (expander != null) {
                        filenames = res.getStringArray(filenamesResId);
                        titles = res.getStringArray(titlesResId);
                        descriptions = res.getStringArray(descriptionsResId);
                        trackTypes = res.getStringArray(trackTypesResId);
                        expander.folder = basePlaylist.folder;
                        expander.updateMode = basePlaylist.updateMode;
                        expander.shuffleMode = basePlaylist.shuffleMode;
                        expander.repeatMode = basePlaylist.repeatMode;
                        expandedPlaylist = expander.addTracks(filenames, titles, descriptions, trackTypes)
                                .build();
                    }
                }
            }
            // A CANCEL during the build is reported as cancelled even if build returned a
            // playlist.
            if (expander != null && expander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, basePlaylistId);
                return;
            }
            if (expandedPlaylist != null) {
                setStatus(PlaylistStatus.EXPANDED);
                // AudioService gets the playlist before currentPlaylist is replaced and before the
                // broadcast.
                AudioService.onPlaylistExpanded(expandedPlaylist);

                if (expandedPlaylist != null) {
                    localEvent = new Intent();
                    localEvent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
                    localEvent.addCategory(Intent.CATEGORY_DEFAULT);
                    currentPlaylist = expandedPlaylist;
                    localEvent.putExtra("com.normerio.billieeilishbestsongs.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);

                    broadcastManager.sendBroadcast(localEvent);
                }
                // Saving runs in the same worker call, so status goes EXPANDED, SAVING, then SAVED
                // or ERROR_SAVING, and a separate PLAYLIST_SAVED or ERROR broadcast follows
                // PLAYLIST_EXPANDED.
                if (saveOnCompletion) {
                    savePlaylist(expandedPlaylist, filename);
                }
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, basePlaylistId);
            }
        } else if ((getActionPrefix() + "action.SAVE").equals(action)) {
            setStatus(PlaylistStatus.SAVING);
            filename = intent.getStringExtra("com.normerio.billieeilishbestsongs.PlaylistManager.extra.FILENAME");
            // With no current playlist, savePlaylist sets ERROR_SAVING and broadcasts an error.
            savePlaylist(currentPlaylist, filename);
        }
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Lets other components supply the playlist that EXPAND and SAVE use without a LOAD.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Saves a playlist to the given file.
     * If there are no errors, ends by broadcasting PLAYLIST_SAVED
     */
    private void savePlaylist(Playlist playlistToSave, String filename) {
        // Any missing input ends with ERROR_SAVING and an error broadcast, and no store is
        // created.
        if ((playlistToSave == null) || (filename == null) || ("".equals(filename))) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        // Setting SAVING before the store exists means onDestroy will not cancel it mid-write.
        setStatus(PlaylistStatus.SAVING);
        fileLoader = new Playlist.PlaylistStore(playlistToSave);
        if (fileLoader == null) return;
        try {
            fileLoader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            broadcastSaved(filename);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * The field feeds the STATUS extra of later broadcasts; the stored copy is what readStatus
     * returns to other components.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        persistStatus("STATUS", newStatus);
    }

    private void persistStatus(String key, PlaylistStatus status) {
        String PREF_NAME = "com.normerio.billieeilishbestsongs.Audio594730.PlaylistManager";
        SharedPreferences sharedPrefs = getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor;

        if (sharedPrefs != null) {
            editor = sharedPrefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously, so the new status is stored before the broadcast
                // that follows it.
                editor.commit();
            }
        }
    }

    /**
     * The STATUS extra is the current status, so callers set the error status first; filename and
     * playlist id are added only when not null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent localEvent = new Intent();
        localEvent.setAction(getActionPrefix() + "broadcast.ERROR");
        localEvent.addCategory(Intent.CATEGORY_DEFAULT);
        localEvent.putExtra("com.normerio.billieeilishbestsongs.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            localEvent.putExtra("com.normerio.billieeilishbestsongs.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            localEvent.putExtra("com.normerio.billieeilishbestsongs.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }

        broadcastManager.sendBroadcast(localEvent);
    }

    private void broadcastSaved(String filename) {
        Intent localEvent = new Intent();
        localEvent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
        localEvent.addCategory(Intent.CATEGORY_DEFAULT);
        localEvent.putExtra("com.normerio.billieeilishbestsongs.PlaylistManager.extra.FILENAME", filename);

        broadcastManager.sendBroadcast(localEvent);
    }

    /**
     * Creates an intent, with the needed extras, to load a given playlist file
     *
     * @param context               the context in which the service will run
     * @param filename              the filename to be loaded
     * @return the resulting Intent to start this service with
     */
    static Intent createLoadIntent(Context context, String filename) {
        // The intent names this class explicitly, and a max age of 0 means a load started from it
        // never reports STALE.
        Intent serviceIntent = new Intent(getActionPrefix() + "action.LOAD", null, context, Audio594730_PlaylistManager.class);
        serviceIntent.putExtra("com.normerio.billieeilishbestsongs.PlaylistManager.extra.FILENAME", filename);
        serviceIntent.putExtra("com.normerio.billieeilishbestsongs.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return serviceIntent;
    }
}
