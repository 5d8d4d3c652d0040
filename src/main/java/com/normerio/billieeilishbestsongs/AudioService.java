/*
 * Runs one MediaPlayer for the current track of a Playlist and reports each change to clients
 * through local broadcasts. Commands arrive as startService intents in onStartCommand. A PLAY
 * either plays a track of the held playlist or, for a playlist the service lacks, fires the load
 * intent it carries and waits for onPlaylistLoaded. startTrack builds a fresh player for each
 * track and prepares it asynchronously; onPrepared, onCompletion and onError then drive the state
 * that setState records in both the service and the playlist. The managers reach the service from
 * worker threads through the static instance, and each hand-over is posted to the main-thread
 * handler so all state is touched on one thread.
 */
package com.normerio.billieeilishbestsongs;

import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import java.io.IOException;

/**
 * Plays the current item of a Playlist with MediaPlayer. Clients bind (action START) to read the
 * player, and send the play, pause, stop, previous and next actions with startService. Every
 * change goes out as a local broadcast with category DEFAULT.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
    private static final String MY_PKG_NAME = "com.normerio.billieeilishbestsongs";
    private static final String ACTION_PLAY = MY_PKG_NAME + ".audio.action.PLAY";
    private static final String ACTION_PAUSE = MY_PKG_NAME + ".audio.action.PAUSE";
    private static final String ACTION_STOP = MY_PKG_NAME + ".audio.action.STOP";
    private static final String ACTION_PREV = MY_PKG_NAME + ".audio.action.PREV";
    private static final String ACTION_NEXT = MY_PKG_NAME + ".audio.action.NEXT";

    /**
     * Extras a command may carry; PLAYER_TYPE is read from every command and echoed back in each
     * state broadcast.
     */
    private static final String TRACK_INDEX_EXTRA = MY_PKG_NAME + ".extra.TRACK_INDEX";
    private static final String PLAYER_TYPE_EXTRA = MY_PKG_NAME + ".extra.PLAYER_TYPE";
    private static final String PLAYLIST_ID_EXTRA = MY_PKG_NAME + ".extra.PLAYLIST_ID";
    private static final String PLAYLIST_MANAGER_PREFIX_EXTRA = MY_PKG_NAME + ".extra.PLAYLIST_MANAGER_PREFIX";
    private static final String TITLE_EXTRA = MY_PKG_NAME + ".extra.TITLE";
    private static final String PLAYLIST_LOAD_INTENT_EXTRA = MY_PKG_NAME + ".extra.PLAYLIST_LOAD_INTENT";

    /**
     * Broadcast actions and their extras; newBroadcast gives each one category DEFAULT.
     */
    private static final String STATE_CHANGED_BROADCAST = MY_PKG_NAME + ".broadcast.STATE_CHANGED";
    private static final String NOW_PLAYING_TEXT_CHANGED_BROADCAST = MY_PKG_NAME + ".broadcast.NOW_PLAYING_TEXT_CHANGED";
    private static final String POSITION_CHANGED_BROADCAST = MY_PKG_NAME + ".broadcast.POSITION_CHANGED";
    private static final String TRACK_CHANGED_BROADCAST = MY_PKG_NAME + ".broadcast.TRACK_CHANGED";
    private static final String ERROR_BROADCAST = MY_PKG_NAME + ".broadcast.ERROR";
    private static final String STATE_EXTRA = MY_PKG_NAME + ".extra.STATE";
    private static final String NOW_PLAYING_TEXT_EXTRA = MY_PKG_NAME + ".extra.NOW_PLAYING_TEXT";
    private static final String SEEK_POSITION_EXTRA = MY_PKG_NAME + ".extra.SEEK_POSITION";
    private static final String ERROR_MESSAGE_EXTRA = MY_PKG_NAME + ".extra.ERROR_MESSAGE";

    /**
     * Interval between position broadcasts while Playing.
     */
    private static final long POSITION_UPDATE_MILLIS = 1000;

    enum PlayerState {
        Preparing, Stopped, Playing, Paused
    }

    /**
     * The running service, reached by the managers' static hand-overs from their worker threads.
     */
    private static volatile AudioService instance;

    /**
     * A PLAY for a playlist the service does not hold waits for it: once a playlist with
     * pendingPlaylistId is loaded, track startIndex plays, unless a client has since handed over
     * its own playlist and turned auto-play off.
     */
    int startIndex;
    private boolean autoPlay;
    private String pendingPlaylistId;
    /**
     * Registered only while a load is awaited; setAutoPlay(false) unregisters and clears it, so at
     * most one is registered at a time.
     */
    private BroadcastReceiver loadFailureReceiver;

    private Playlist playlist;

    private MediaPlayer player;
    /**
     * Set together with player in startTrack and cleared together with it in releasePlayer, so it
     * is non-null exactly while a player exists.
     */
    private AudioItem currentItem;
    private PlayerState playerState = PlayerState.Stopped;
    /**
     * Kept from the last command that carried PLAYER_TYPE; a command without the extra keeps the
     * old value, which starts at 0.
     */
    private int playerType;

    /**
     * Bound to the main looper, so the position loop and the posted hand-overs run on the UI
     * thread whichever thread posts them.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private LocalBroadcastManager broadcaster;

    private final Runnable positionUpdater = new Runnable() {
        @Override
        public void run() {
            // Sends the position and then reschedules itself; setState removes it before any new
            // post, so only one loop ever runs.
            Intent intent = newBroadcast(POSITION_CHANGED_BROADCAST);
            intent.putExtra(SEEK_POSITION_EXTRA, getPosition());
            broadcaster.sendBroadcast(intent);
            handler.postDelayed(this, POSITION_UPDATE_MILLIS);
        }
    };

    /**
     * Called on a manager's worker thread with the playlist it loaded. The service plays it only
     * when it is waiting for that playlist.
     */
    static void onPlaylistLoaded(final Playlist loaded) {
        // Read once into a local, so a concurrent onDestroy that clears instance cannot change the
        // service between the check and the post.
        final AudioService service = instance;
        if (service != null) {
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    // autoPlay is tested first: requestPlaylist sets it true only after
                    // pendingPlaylistId, so equals is never reached with a null id.
                    if (service.autoPlay && service.pendingPlaylistId.equals(loaded.id)) {
                        int index = service.startIndex;
                        // Turning auto-play off also unregisters the failure receiver, ending the
                        // wait before the playlist is swapped in.
                        service.setAutoPlay(false);
                        service.setPlaylist(loaded);
                        service.play(index);
                    }
                }
            });
        }
    }

    /**
     * Called on a manager's worker thread with the playlist it expanded. A service that holds the
     * playlist it replaces goes on with the new one, at the track it is on.
     */
    static void onPlaylistExpanded(final Playlist expanded) {
        final AudioService service = instance;
        if (service != null) {
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    // Only a playlist that replaces the held one is taken; an expansion of any
                    // other playlist is ignored.
                    if (expanded.isSamePlaylist(service.playlist)) {
                        if (service.currentItem != null) {
                            // The current track is found again by URL in the expanded list, so the
                            // position follows the track rather than the old index.
                            expanded.setCurrentIndex(expanded.indexOfUrl(service.currentItem.url));
                        }
                        // The state is copied so the new playlist reports the same Playing, Paused
                        // or Stopped as the service.
                        expanded.playerState = service.playerState;
                        service.setPlaylist(expanded);
                    }
                }
            });
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcaster = LocalBroadcastManager.getInstance(this);
        // Published after broadcaster is set, so a static hand-over never reaches a service
        // without one.
        instance = this;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Clients get the service object itself, which they read through the binder's
        // serviceReference.
        return new LocalBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            // Every command may update the player type, so later state broadcasts carry the newest
            // value.
            playerType = intent.getIntExtra(PLAYER_TYPE_EXTRA, playerType);

            if (ACTION_PLAY.equals(action)) {
                String playlistId = intent.getStringExtra(PLAYLIST_ID_EXTRA);
                int index = intent.getIntExtra(TRACK_INDEX_EXTRA, 0);
                // Only a PLAY that names a different playlist starts a load. With no id, or with
                // the held id, the PLAY plays from the current playlist; if that playlist is null,
                // play does nothing.
                if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
                    requestPlaylist(intent, playlistId, index);
                }
                else {
                    play(index);
                }
            }
            else if (ACTION_PAUSE.equals(action)) {
                // Pause applies only while Playing; in Preparing or Paused it is ignored.
                if (isPlaying()) {
                    player.pause();
                    setState(PlayerState.Paused);
                }
            }
            else if (ACTION_STOP.equals(action)) {
                stop();
            }
            // At either end of a list that does not wrap, the current track goes on.
            else if (ACTION_PREV.equals(action)) {
                playlist.moveToPrevious();
                play(playlist.getCurrentIndex());
            }
            else if (ACTION_NEXT.equals(action)) {
                playlist.moveToNext(Playlist.AdvanceMode.MANUAL);
                play(playlist.getCurrentIndex());
            }
        }
        // The system does not recreate the service on its own after killing it, so a command is
        // never replayed with a null intent.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        handler.removeCallbacks(positionUpdater);
        // Turning auto-play off also makes an onPlaylistLoaded hand-over that is already posted
        // skip.
        setAutoPlay(false);
        instance = null;

        super.onDestroy();
    }

    /**
     * Sends the load intent the PLAY carried and waits for onPlaylistLoaded. A load the manager
     * reports as failed (its broadcasts start with the prefix the PLAY carried) ends the wait with
     * an error naming the track.
     */
    private void requestPlaylist(Intent intent, String playlistId, int index) {
        // Drops any earlier wait and its receiver before starting a new one, so only the latest
        // PLAY is honoured.
        setAutoPlay(false);

        final String title = intent.getStringExtra(TITLE_EXTRA);
        String prefix = intent.getStringExtra(PLAYLIST_MANAGER_PREFIX_EXTRA);
        // The manager's broadcast names are the prefix the PLAY carried followed by
        // broadcast.PLAYLIST_NOT_LOADED or broadcast.ERROR.
        IntentFilter filter = new IntentFilter(prefix + "broadcast.PLAYLIST_NOT_LOADED");
        filter.addAction(prefix + "broadcast.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        loadFailureReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent failure) {
                setAutoPlay(false);
                broadcastError(title);
            }
        };
        broadcaster.registerReceiver(loadFailureReceiver, filter);

        // All three are set before the load intent is sent, because onPlaylistLoaded checks them
        // when the load comes back.
        pendingPlaylistId = playlistId;
        startIndex = index;
        autoPlay = true;
        try {
            ((PendingIntent)intent.getParcelableExtra(PLAYLIST_LOAD_INTENT_EXTRA)).send();
        }
        catch (PendingIntent.CanceledException e) {
            // A cancelled load intent ends the wait at once, with the same error a failed load
            // gives.
            setAutoPlay(false);
            broadcastError(title);
        }
    }

    /**
     * An index outside the playlist (the play button sends -1 while no track is current) plays
     * the first track. The track already in the player resumes if paused and otherwise goes on.
     */
    private void play(int index) {
        if (playlist != null) {
            // Example: index -1 with three tracks fails isValidIndex, becomes 0, and the first
            // track plays.
            if (!playlist.isValidIndex(index)) {
                index = 0;
            }
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                playlist.setCurrentIndex(index);
                // A new player is built when none exists, or when the chosen item differs in URL
                // or source from the loaded one.
                if (player == null || !AudioItem.areSameTrack(item, currentItem)) {
                    startTrack(item);
                }
                else if (isPaused()) {
                    player.start();
                    setState(PlayerState.Playing);
                }
            }
        }
    }

    /**
     * Asset items are opened in the playlist's folder (an empty folder uses the URL alone), the
     * others by their URL.
     */
    private void startTrack(AudioItem item) {
        // The old player is released first, so at most one MediaPlayer exists at a time.
        releasePlayer();
        currentItem = item;
        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (item.isAsset()) {
                // Example: folder Audio594727/playlist_0 and url a.mp3 open
                // Audio594727/playlist_0/a.mp3.
                AssetFileDescriptor fd = getAssets().openFd(
                        TextUtils.isEmpty(playlist.folder) ? item.url : playlist.folder + "/" + item.url);
                player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                // The descriptor is closed once setDataSource has taken its file descriptor,
                // offset and length.
                fd.close();
            }
            else {
                player.setDataSource(item.url);
            }
            // Preparation is asynchronous: onPrepared starts playback later, or onError reports
            // the failure.
            player.prepareAsync();
        }
        catch (IOException e) {
            // A failed open takes the same path as a player error, which releases the player and
            // broadcasts Stopped and then the error; the return skips the Preparing and track
            // broadcasts.
            onError(player, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
            return;
        }
        setState(PlayerState.Preparing);
        broadcaster.sendBroadcast(newBroadcast(TRACK_CHANGED_BROADCAST));
        Intent intent = newBroadcast(NOW_PLAYING_TEXT_CHANGED_BROADCAST);
        intent.putExtra(NOW_PLAYING_TEXT_EXTRA, item.title);
        broadcaster.sendBroadcast(intent);
    }

    private void stop() {
        releasePlayer();
        setState(PlayerState.Stopped);
        // Ends the started state; the service object lives on while a client is still bound.
        stopSelf();
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
            // currentItem is cleared with the player, so getTrackTitle and isStreaming report no
            // track afterwards.
            currentItem = null;
        }
    }

    /**
     * The playlist's player state follows the service's. Position updates run only while playing.
     */
    private void setState(PlayerState state) {
        playerState = state;
        if (playlist != null) {
            playlist.playerState = state;
        }
        // The loop is removed on every change and posted again only for Playing, so Paused,
        // Stopped and Preparing send no positions.
        handler.removeCallbacks(positionUpdater);
        if (state == PlayerState.Playing) {
            handler.post(positionUpdater);
        }

        Intent intent = newBroadcast(STATE_CHANGED_BROADCAST);
        intent.putExtra(STATE_EXTRA, state.name());
        intent.putExtra(PLAYER_TYPE_EXTRA, playerType);
        broadcaster.sendBroadcast(intent);
    }

    private void broadcastError(String title) {
        Intent intent = newBroadcast(ERROR_BROADCAST);
        // With no title the generic message is used; otherwise the message names the track.
        intent.putExtra(ERROR_MESSAGE_EXTRA, TextUtils.isEmpty(title) ?
                getString(R.string.playback_error) : getString(R.string.playback_error_track, title));
        broadcaster.sendBroadcast(intent);
    }

    private static Intent newBroadcast(String action) {
        Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        mp.start();
        setState(PlayerState.Playing);
    }

    /**
     * The playlist moves on by its repeat mode; at the end of a list that does not repeat, playback
     * stops.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        // startTrack is called rather than play, so a track that repeats itself is rebuilt instead
        // of being treated as already loaded.
        if (playlist.moveToNext(Playlist.AdvanceMode.AUTOMATIC)) {
            startTrack(playlist.getItem());
        }
        else {
            stop();
        }
    }

    /**
     * The state goes out before the error, so the error message stays in the client's title.
     */
    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // The title is read before releasePlayer clears currentItem.
        String title = (currentItem != null) ? currentItem.title : null;
        releasePlayer();
        setState(PlayerState.Stopped);
        broadcastError(title);
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        return true;
    }

    Playlist getPlaylist() {
        return playlist;
    }

    void setPlaylist(Playlist value) {
        playlist = value;
    }

    /**
     * Off drops a pending auto-play, and with it the wait for the manager's failure broadcasts.
     */
    void setAutoPlay(boolean value) {
        autoPlay = value;
        // Only turning off touches the receiver; turning on registers nothing, which is why
        // requestPlaylist registers its own.
        if (!value && loadFailureReceiver != null) {
            broadcaster.unregisterReceiver(loadFailureReceiver);
            loadFailureReceiver = null;
        }
    }

    void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    Playlist.RepeatMode getRepeatMode() {
        // Without a playlist the getters report repeat OFF and SEQUENTIAL order.
        return (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    Playlist.ShuffleMode getShuffleMode() {
        return (playlist != null) ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    AudioItem getCurrentItem() {
        return currentItem;
    }

    PlayerState getPlayerState() {
        return playerState;
    }

    /**
     * True while a track is in the player: preparing, playing or paused.
     */
    boolean hasTrack() {
        return player != null;
    }

    /**
     * -1 until the track is prepared.
     */
    int getDuration() {
        // The player is queried only once it is prepared, so Preparing and Stopped give -1.
        return (isPlaying() || isPaused()) ? player.getDuration() : -1;
    }

    int getPosition() {
        return (isPlaying() || isPaused()) ? player.getCurrentPosition() : -1;
    }

    String getTrackTitle() {
        return (currentItem != null) ? currentItem.title : null;
    }

    boolean isPlaying() {
        return playerState == PlayerState.Playing;
    }

    boolean isPaused() {
        return playerState == PlayerState.Paused;
    }

    boolean isPreparing() {
        return playerState == PlayerState.Preparing;
    }

    /**
     * True when the current track comes over the network rather than from the app's assets.
     */
    boolean isStreaming() {
        // Both URL and LIVE items count as streaming.
        return currentItem != null && !currentItem.isAsset();
    }

    /**
     * Seeking needs a prepared track.
     */
    void seekTo(int millis) {
        if (isPlaying() || isPaused()) {
            player.seekTo(millis);
        }
    }

    /**
     * The action constants are private, so clients build their command intents from these getters.
     */
    String getPlayAction() {
        return ACTION_PLAY;
    }

    String getPauseAction() {
        return ACTION_PAUSE;
    }

    String getStopAction() {
        return ACTION_STOP;
    }

    String getPrevAction() {
        return ACTION_PREV;
    }

    String getNextAction() {
        return ACTION_NEXT;
    }
}
