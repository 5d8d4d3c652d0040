/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome through local broadcasts and a status saved in private
 * SharedPreferences. The in-memory playlist lives in a static field. A load fills it, an expand
 * reads it and replaces it with a rebuilt playlist, and a save writes it to a file. Because
 * setStatus also persists the status, static helpers such as isLoadingOrExpanding can query it
 * from any ContextWrapper. A cancel request is caught in onStartCommand on the main thread, which
 * sets a volatile flag and marks the current store or builder cancelled; the worker checks these
 * after its load or build.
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
 * <p> An {@link IntentService} subclass for loading, expanding and saving {@link Playlist}
 * instances, and broadcasting a result {@link Intent} locally:</p>
 *
 * <p>ACTION_LOAD:</p>
 * <p>Params: The name of the playlist file to load and an optional maximum age.</p>
 * <p>Action: Loads the {@code Playlist} instance from the specified file into memory,
 * and broadcasts whether it was loaded.</p>
 *
 * <p>ACTION_EXPAND:</p>
 * <p>Params: IDs of four string array resources holding the entries to add,
 * and optionally a file name to save the result to.</p>
 * <p>Action: Builds a new {@code Playlist} from the in-memory instance and the specified
 * string arrays, and broadcasts an Intent with the outcome.</p>
 *
 * <p>ACTION_SAVE:</p>
 * <p>Params: The name of the file to save the in-memory {@code Playlist} instance to.</p>
 * <p>Action: Saves the in-memory {@code Playlist} instance to the specified file,
 * and broadcasts an Intent with the outcome.</p>
 *
 * <p>ACTION_CANCEL:</p>
 * <p>Params: none.</p>
 * <p>Action: cancels the current operation and stops the service.</p>
 */
public class Audio594727_PlaylistManager extends IntentService {

    /**
     * Common prefix of every extra key; for example, EXTRA_FILENAME is this string followed by
     * FILENAME.
     */
    private static final String EXTRA_PREFIX = "com.normerio.billieeilishbestsongs.PlaylistManager.extra.";

    /**
     * Intent extra holding the name of a {@link Playlist} file.
     */
    private static final String EXTRA_FILENAME =
            EXTRA_PREFIX + "FILENAME";

    /**
     * Long extra. A positive value makes loadPlaylist reject files older than this many
     * milliseconds, while zero or a negative value accepts a file of any age.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS =
            EXTRA_PREFIX + "MAX_AGE_MILLISECS";

    /**
     * Boolean extra read by ACTION_EXPAND. It has no effect when the filename extra is an empty
     * string.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

    /**
     * Int resource IDs of the four string arrays handed to Builder.addTracks; a missing extra
     * reads as 0.
     */
    private static final String EXTRA_FILES_RES_ID =
            EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID =
            EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
            EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =
            EXTRA_PREFIX + "TRACK_TYPES_RES_ID";

    /**
     * Playlist id placed in loaded, expanded and error broadcasts.
     */
    private static final String EXTRA_PLAYLIST_ID =
            EXTRA_PREFIX + "PLAYLIST_ID";
    /**
     * The PlaylistStatus name placed in error and not-loaded broadcasts, so a receiver can tell
     * which step ended the request.
     */
    private static final String EXTRA_STATUS =
            EXTRA_PREFIX + "STATUS";

    /**
     * Static initialisation builds the action strings by calling getActionPrefix, so they always
     * match that method's prefix.
     */
    private static final String ACTION_LOAD =
            getActionPrefix() + "action.LOAD";
    private static final String ACTION_EXPAND =
            getActionPrefix() + "action.EXPAND";
    private static final String ACTION_SAVE =
            getActionPrefix() + "action.SAVE";
    private static final String ACTION_CANCEL =
            getActionPrefix() + "action.CANCEL";

    /**
     * Result actions sent only through LocalBroadcastManager, each with CATEGORY_DEFAULT.
     */
    private static final String BROADCAST_PLAYLIST_LOADED =
            getActionPrefix() + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED =
            getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED =
            getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED =
            getActionPrefix() + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR =
            getActionPrefix() + "broadcast.ERROR";

    /**
     * Preferences file holding the last status as an enum name under STATUS_KEY.
     */
    private static final String SHARED_PREFS_NAME =
            "com.normerio.billieeilishbestsongs.Audio594727.PlaylistManager";
    private static final String STATUS_KEY = "STATUS";

    /**
     * Static so the playlist outlives the service instance, which an IntentService stops once its
     * queue is empty; expand and save read it from here.
     */
    private static Playlist currentPlaylist;

    /**
     * Set in onCreate, which runs before any intent is handled, so every broadcast helper can use
     * it.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Volatile because onDestroy reads it on the main thread while onHandleIntent writes it on the
     * worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * The job now in progress; onStartCommand and onDestroy mark it cancelled from the main
     * thread.
     */
    private volatile Playlist.PlaylistStore store;

    private volatile Playlist.Builder builder;

    /**
     * Set by an ACTION_CANCEL request in onStartCommand and checked by the load and expand
     * branches.
     */
    private volatile boolean cancelled;

    public Audio594727_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super(Audio594727_PlaylistManager.class.getSimpleName());
    }
    /**
     * Creates an intent for this service that loads a playlist from the given file,
     * without a maximum age.
     *
     * @param context Context that creates the explicit load intent.
     * @param filename The name of the file to load the playlist from.
     */
    static Intent loadIntent(Context context, String filename) {

        // An explicit intent, so only this service receives it.
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio594727_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A value of 0 turns off the age check and overrides the one-day default read in
        // onHandleIntent.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return intent;
    }

    /**
     * Loads a playlist from the given file and publishes it to {@link AudioService}.
     * A positive {@code maxAgeMillis} rejects files older than that as stale.
     *
     * @param filename the name of the file to load the playlist from.
     *
     * @return A reference to the loaded {@link Playlist} instance, or {@code null}
     * if it is stale, cancelled or could not be loaded.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {

        Playlist playlist = null;

        store = new Playlist.PlaylistStore();

        if (store != null) {

            try {
                // Captured before loading; the file's age is measured from this moment back to the
                // timestamp stored in the file.
                long before = System.currentTimeMillis();
                store.load(this, filename);

                if ((!store.isCancelled()) && (!store.hasFailed())) {

                    // For example, a file stamped 1,000,000 read at 1,090,000 gives an elapsed
                    // time of 90,000, which is stale when maxAgeMillis is 60,000. A negative
                    // elapsed time means the stamp lies in the future, and that also counts as
                    // stale.
                    long elapsed = before - store.timestampMillis;

                    if ((maxAgeMillis > 0) && ((elapsed < 0) || (elapsed > maxAgeMillis))) {
                        playlist = null;
                        setStatus(PlaylistStatus.STALE);
                    }
                    else {
                        // AudioService gets the playlist here, before onHandleIntent checks for
                        // cancellation and makes it current.
                        playlist = store.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
                else if (store.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException fnfe) {

                playlist = null;
                setStatus(PlaylistStatus.NOT_FOUND);

            } catch (IOException ioe) {
                ioe.printStackTrace();
                playlist = null;
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Reads the last persisted status from any context, returning UNKNOWN if none has been written
     * yet.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {

        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = contextWrapper
                .getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);

        if (prefs != null) {

            if (prefs.contains(STATUS_KEY)){

                status = PlaylistStatus.valueOf(prefs
                        .getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    /**
     * Replaces the static playlist that later expand and save requests act on.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Every action and broadcast string is this prefix followed by a suffix such as action.LOAD.
     */
    public static String getActionPrefix() {
        return "com.normerio.billieeilishbestsongs.Audio594727.PlaylistManager.";
    }

    /**
     * Saving is skipped for a null playlist or a null or empty filename. On success it sets SAVED
     * and sends the saved broadcast, and the early return keeps the error path below from running.
     * An IOException falls through to ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {

        if ((playlist != null) && (filename != null) && !"".equals(filename)) {

            // SAVING is set again here because the expand branch calls this method straight after
            // EXPANDED, without passing through ACTION_SAVE.
            setStatus(PlaylistStatus.SAVING);

            store = new Playlist.PlaylistStore(playlist);

            if (store != null) {

                try {
                    store.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastSaved(filename);
                    return;

                } catch (IOException ioe) {

                    ioe.printStackTrace();
                }
            }
            else {
                return;
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * The field and the persisted value are kept in step, so readStatus queries see the same state
     * the worker holds.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        writeStatus(STATUS_KEY, status);
    }
    /**
     * Tells receivers which file was written.
     */
    private void broadcastSaved(String filename) {

        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra(EXTRA_FILENAME, filename);

        broadcastManager.sendBroadcast(intent);
    }

    /**
     * commit writes synchronously on the calling thread, so a readStatus call made after setStatus
     * returns sees the new value.
     */
    private void writeStatus(String key, PlaylistStatus status) {

        SharedPreferences prefs = getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);

        if (prefs != null){

            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Carries the current status, such as ERROR_SAVING or CANCELLED_EXPANDING, and adds the
     * filename and playlist id only when they are non-null.
     */
    private void broadcastError(String filename, String playlistId) {

        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra(EXTRA_STATUS, status.name());

        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }

        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Returns the static playlist, which stays null until a load, an expand or setCurrentPlaylist
     * sets it.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }


    /**
     * Reads the persisted status rather than the field, so it still reports the last written
     * status after the service has been destroyed.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {

        return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {

        PlaylistStatus status = readStatus(contextWrapper);

        return ((status == PlaylistStatus.LOADING) ||
                (status == PlaylistStatus.EXPANDING));
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {

        PlaylistStatus status = readStatus(contextWrapper);

        return ((status == PlaylistStatus.SAVING) ||
                (status == PlaylistStatus.EXPANDING));
    }

    @Override
    public void onCreate() {

        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A store is not cancelled while the status is SAVING. In any other state, a pending or
        // running store is marked CANCELLED.
        if ((status != PlaylistStatus.SAVING) && (store != null) &&
                (store.isPending() || store.isRunning())) {

            store.state = Playlist.PlaylistStore.State.CANCELLED;
        }

        // Cancels a builder that is pending or running, so an expand in progress can see that it
        // was cancelled.
        if ((builder != null) && (builder.isPending() || builder.isRunning())) {

            builder.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        // Called on the worker thread for one queued intent at a time; a null intent does nothing.
        if (intent != null) {

            String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {

                // LOADING is set first so isLoadingOrExpanding reports true for the whole load.
                setStatus(PlaylistStatus.LOADING);

                String filename = intent.getStringExtra(EXTRA_FILENAME);

                // The default is one day. loadIntent always sends 0 instead.
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        DateUtils.DAY_IN_MILLIS);

                if ((filename != null) && (!"".equals(filename))) {

                    Playlist playlist = loadPlaylist(filename, maxAgeMillis);

                    // Cancellation is checked whatever the load returned, so even a loaded
                    // playlist is dropped and reported as CANCELLED_LOADING.
                    if ((cancelled) || ((store != null) && (store.isCancelled())) ||
                            ((builder != null) && (builder.isCancelled()))) {

                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                    }

                    if (playlist != null) {

                        Intent resultIntent;

                        if (playlist != null) {
                            resultIntent = new Intent();
                            resultIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            resultIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            // The playlist becomes current only after the cancellation check has
                            // passed.
                            currentPlaylist = playlist;
                            resultIntent.putExtra(EXTRA_FILENAME, filename);
                            resultIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                            broadcastManager.sendBroadcast(resultIntent);
                        }
                    }
                    else {
                        // Status here is STALE, NOT_FOUND or ERROR_LOADING.
                        Intent resultIntent = new Intent();
                        resultIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        resultIntent.putExtra(EXTRA_STATUS, status.name());
                        resultIntent.putExtra(EXTRA_FILENAME, filename);

                        broadcastManager.sendBroadcast(resultIntent);
                    }
                }
                else {
                    // A null or empty filename fails without touching any store.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            }
            else if (ACTION_EXPAND.equals(action)) {

                // EXPANDING is set first so isExpanding and the combined helpers report true for
                // the whole expand.
                setStatus(PlaylistStatus.EXPANDING);

                // Reads the static playlist once. A null playlist is reported as ERROR_EXPANDING,
                // with neither filename nor id.
                Playlist playlistToExpand = currentPlaylist;

                if (playlistToExpand == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                String playlistId = playlistToExpand.id;

                int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // An empty filename disables saving. A null filename passes this test, but
                // savePlaylist then rejects it with ERROR_SAVING.
                boolean saveAfterExpanding = (!"".equals(filename)) &&
                        intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                Resources resources;

                String[] entryFilenames;
                String entryTitles[];
                String entryDescriptions[];
                String entryTrackTypes[];

                Playlist playlist = null;

                // A cancel that arrived before building starts is reported as CANCELLED_EXPANDING
                // without creating a builder.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistToExpand.id);
                    return;
                }
                else if ((playlistToExpand != null) && ((resources = getResources()) != null)) {

                    // The new builder takes the id and name, the next steps copy the folder and
                    // the three modes, and the entries from the four arrays are added through
                    // addTracks.
                    builder = new Playlist.Builder(playlistToExpand.id,
                            playlistToExpand.name);

                    if (builder != null) {

                        entryFilenames = resources.getStringArray(filesId);
                        entryTitles = resources.getStringArray(titlesId);
                        entryDescriptions = resources.getStringArray(descriptionsId);
                        entryTrackTypes = resources.getStringArray(trackTypesId);


                        builder.folder = playlistToExpand.folder;
                        builder.updateMode = playlistToExpand.updateMode;
                        builder.shuffleMode = playlistToExpand.shuffleMode;
                        builder.repeatMode = playlistToExpand.repeatMode;

                        playlist = builder.addTracks(entryFilenames, entryTitles,
                                entryDescriptions, entryTrackTypes).build();
                    }
                }

                // A cancellation seen after the build takes precedence over any playlist that was
                // built.
                if ((builder != null) && builder.isCancelled()) {

                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }
                if (playlist != null) {

                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService receives the expanded playlist. currentPlaylist is replaced by
                    // it just below.
                    AudioService.onPlaylistExpanded(playlist);

                    Intent resultIntent;

                    if (playlist != null) {
                        resultIntent = new Intent();
                        resultIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        currentPlaylist = playlist;
                        resultIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                        broadcastManager.sendBroadcast(resultIntent);
                    }
                    // Saving runs after the expanded broadcast, so receivers get that broadcast
                    // before the saved or error one.
                    if (saveAfterExpanding) {
                        savePlaylist(playlist, filename);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            }
            else if (ACTION_SAVE.equals(action)) {

                // Saves the static playlist; a null playlist or a missing filename ends in
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, filename);

            }
            else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

    /**
     * Runs on the main thread as each intent arrives, before it is queued, so a cancel can reach a
     * job the worker is still running. The cancel intent is then passed on to super like any other
     * intent.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {

            cancelled = true;

            if (store != null) {
                store.state = Playlist.PlaylistStore.State.CANCELLED;
            }
            if (builder != null) {
                builder.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
