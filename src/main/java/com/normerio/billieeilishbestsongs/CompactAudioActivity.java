/*
 * Drives a list-only audio screen. onCreate asks the screen's playlist manager to load the saved
 * playlist; PlaylistManagerReceiver then shows that playlist or, on PLAYLIST_NOT_LOADED, builds
 * one from resources and asks the manager to expand and save it. A tapped row hands the playlist
 * to the bound AudioService and sends a PLAY with the row's index. A row's context menu opens
 * progress dialog 3 and starts a TrackInfoTask chosen by the track's source; the subclass's
 * callbacks fill the info fields and open info dialog 2. The service binding and the receiver live
 * from onStart to onStop, and a running fetch is cancelled in onDestroy.
 */
package com.normerio.billieeilishbestsongs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import java.io.IOException;

/**
 * A compact audio screen: it lists the playlist that the screen's playlist manager loads
 * (expanded from the track resources and saved on the first start), plays a tapped track through
 * AudioService, and shows a track's info from the row's context menu. The subclass names its
 * resources, reaches its manager, makes the callbacks that bring the info, and keeps the info
 * fields they fill beyond the title, artist and album.
 */
abstract class CompactAudioActivity extends AndromoActivity implements PlaylistAdapter.TrackClickListener,
        PlaylistAdapter.TrackMenuListener {

    /**
     * Prefix of the extra keys that the EXPAND intent carries to the manager.
     */
    private static final String EXTRA_PREFIX = "com.normerio.billieeilishbestsongs.PlaylistManager.extra.";
    /**
     * Group id of the track-info menu entry, which lets onContextItemSelected tell it apart from
     * other items.
     */
    private static final int MENU_GROUP_TRACK_INFO = 6;

    private static AndromoActivity.NavigationHelper navigationHelper = new AndromoActivity.NavigationHelper();

    /**
     * The screen's name, e.g. Audio594727: its playlist file and asset folder start with it.
     */
    private final String screen;
    /**
     * The toolbar title and the array resources the playlist is built from, which are also passed
     * to the manager's EXPAND.
     */
    private final int titleRes;
    private final int filesRes;
    private final int titlesRes;
    private final int descriptionsRes;
    private final int typesRes;

    /**
     * Null until the binding connects and again after onStop; taps are ignored while it is null.
     */
    private AudioService audioService;
    /**
     * Holds the result of bindService, so onStop unbinds only a binding that was made.
     */
    private boolean serviceBound;
    private LocalBroadcastManager broadcastManager;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private RecyclerView recyclerView;
    /**
     * The playlist shown in the list, taken from the manager or from expandPlaylist.
     */
    private Playlist playlist;

    /**
     * Created on the UI thread, so the track info callbacks posted to it run there.
     */
    private final Handler uiHandler = new Handler();

    // Info for track info dialog 2 that both screens fill
    View trackInfoView;
    String infoTitle;
    String infoArtist;
    String infoAlbum;
    /**
     * The fetch in progress; cleared when its result arrives, when dialog 3 is cancelled, or in
     * onDestroy.
     */
    TrackInfoTask trackInfoTask;

    CompactAudioActivity(String screen, int titleRes, int filesRes, int titlesRes, int descriptionsRes,
            int typesRes) {
        this.screen = screen;
        this.titleRes = titleRes;
        this.filesRes = filesRes;
        this.titlesRes = titlesRes;
        this.descriptionsRes = descriptionsRes;
        this.typesRes = typesRes;
    }

    // The screen's playlist manager
    abstract Intent createLoadIntent(String filename);

    abstract String getActionPrefix();

    abstract Class<?> getManagerClass();

    abstract Playlist getCurrentPlaylist();

    abstract void setCurrentPlaylist(Playlist playlist);

    // The callbacks that bring a track's info
    abstract StreamTrackInfoTask.FetchCallback newFetchCallback(AudioItem item);

    abstract InfoCallback newInfoCallback(AudioItem item);

    abstract Runnable newNoInfoRunnable(AudioItem item);

    abstract Runnable newInfoErrorRunnable();

    // The screen's own info fields: the loaded flag, the fetch error, and what a stream's stats fill
    abstract boolean isInfoLoaded();

    abstract void setInfoLoaded(boolean loaded);

    abstract String getInfoError();

    abstract void clearInfoError();

    abstract void fillStreamInfo(AudioItem item, StreamStats stats);

    /**
     * Writes the fields into dialog 2 through showInfo.
     */
    abstract void updateInfoText();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(titleRes);

        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));

        // The outcome arrives as PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED on the first start.
        startService(createLoadIntent(screen + "_playlist.json"));
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return navigationHelper.isParentReachable(this, "material");
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected void onToolbarSwatchReady(int bkgndColor, int contrastColor) {
        // This screen has no player controls to take the toolbar's colors.
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(titleRes);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The cast relies on AudioService binding with a LocalBinder, as its onBind does.
            audioService = (AudioService)((LocalBinder)service).serviceReference.get();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Called only when the service's process goes away, not on unbind, so onStop clears
            // the field itself.
            audioService = null;
        }
    };

    @Override
    public void onStart() {
        super.onStart();

        // The guard keeps a second onStart from binding twice.
        if (!serviceBound) {
            // The bind carries the START action and player type 0; BIND_AUTO_CREATE creates the
            // service if it is not running.
            Intent i = new Intent("com.normerio.billieeilishbestsongs.audio.action.START", null, this, AudioService.class);
            i.putExtra("com.normerio.billieeilishbestsongs.extra.PLAYER_TYPE", 0);
            serviceBound = bindService(i, playbackConnection, Context.BIND_AUTO_CREATE);
        }

        // The receiver lives only while the screen is started, so a manager broadcast sent between
        // onStop and onStart is missed.
        if (playlistManagerReceiver == null) {
            String prefix = getActionPrefix();
            IntentFilter filter = new IntentFilter(prefix + "broadcast.PLAYLIST_LOADED");
            filter.addAction(prefix + "broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction(prefix + "broadcast.PLAYLIST_EXPANDED");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            broadcastManager.registerReceiver(playlistManagerReceiver, filter);
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        // Unbinding does not call onServiceDisconnected, so audioService is cleared here.
        if (serviceBound) {
            unbindService(playbackConnection);
            serviceBound = false;
            audioService = null;
        }
        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
    }

    /**
     * The fetch is cancelled here, so a late result has nothing to show.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        super.onDestroy();
    }

    /**
     * Shows the playlist built from the track resources at once, and has the manager expand it
     * and save the result, which PLAYLIST_EXPANDED then brings.
     */
    private void expandPlaylist() {
        Playlist.Builder builder = new Playlist.Builder(this);
        // Example: screen Audio594727 gives the folder Audio594727/playlist_0, in which asset
        // tracks are opened.
        builder.folder = screen + "/playlist_0";
        // The class name serves as the playlist id, so each screen's playlist has an id of its
        // own.
        builder.playlistId = getClass().getName();
        playlist = builder.addTracks(this, filesRes, titlesRes, descriptionsRes, typesRes).build();
        setCurrentPlaylist(playlist);
        refreshPlaylistView();

        Intent i = new Intent(getActionPrefix() + "action.EXPAND", null, this, getManagerClass());
        i.putExtra(EXTRA_PREFIX + "FILES_RES_ID", filesRes);
        i.putExtra(EXTRA_PREFIX + "TITLES_RES_ID", titlesRes);
        i.putExtra(EXTRA_PREFIX + "DESCRIPTIONS_RES_ID", descriptionsRes);
        i.putExtra(EXTRA_PREFIX + "TRACK_TYPES_RES_ID", typesRes);
        // This is the same file name onCreate loads, so the saved result is what a later start
        // receives.
        i.putExtra(EXTRA_PREFIX + "FILENAME", screen + "_playlist.json");
        i.putExtra(EXTRA_PREFIX + "SAVE_AFTER_EXPANDING", true);
        startService(i);
    }

    private void refreshPlaylistView() {
        // The adapter is made once; later playlists are swapped into that same adapter.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio594721));
        }
        else {
            ((PlaylistAdapter)recyclerView.getAdapter()).setPlaylist(playlist);
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A missing saved playlist leads to building it from the resources.
            if ((getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED").equals(intent.getAction())) {
                expandPlaylist();
            }
            else {
                // PLAYLIST_LOADED or PLAYLIST_EXPANDED: the manager holds the playlist
                playlist = getCurrentPlaylist();
                refreshPlaylistView();
            }
        }
    }

    /**
     * The service gets this playlist and a play action for the tapped position. A negative
     * position, such as RecyclerView.NO_POSITION, is ignored, and so is a tap before the service
     * is connected.
     */
    @Override
    public void onTrackClick(int pos) {
        if (pos >= 0 && playlist != null && audioService != null) {
            // The index is set on the playlist as well as sent with the PLAY, so the playlist's
            // current track is right before the service acts.
            playlist.setCurrentIndex(pos);
            audioService.setPlaylist(playlist);
            // A tap overrides a PLAY that is still waiting for a load: turning auto-play off drops
            // its failure receiver, so a later onPlaylistLoaded won't switch playlists.
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);

            // The PLAY carries no playlist id, so the service plays from the playlist just set
            // instead of loading one.
            Intent i = new Intent(audioService.getPlayAction(), null, this, AudioService.class);
            i.putExtra("com.normerio.billieeilishbestsongs.extra.TRACK_INDEX", pos);
            startService(i);
        }
    }

    @Override
    public void onTrackContextMenu(ContextMenu menu, int pos) {
        AudioItem item = (playlist != null) ? playlist.getItem(pos) : null;
        if (item != null) {
            menu.setHeaderTitle(item.title);
            // The item id is the position, which onContextItemSelected reads back.
            menu.add(MENU_GROUP_TRACK_INFO, pos, 0, R.string.audio_context_menu_track_info);
        }
    }

    /**
     * The menu item id is the track position.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        AudioItem item = (playlist != null) ? playlist.getItem(menuItem.getItemId()) : null;
        // A click from another group, or one with no item, goes to the superclass.
        if (menuItem.getGroupId() == MENU_GROUP_TRACK_INFO && item != null) {
            // Dialog 3 is shown before the fetch starts, so cancelling it can always stop the
            // task.
            showDialog(3);
            fetchTrackInfo(item);
            return true;
        }
        return super.onContextItemSelected(menuItem);
    }

    /**
     * A live stream's status comes from its server, any other track's metadata from its file. The
     * asset path is the folder joined to the URL.
     */
    private void fetchTrackInfo(final AudioItem item) {
        clearInfoError();
        // A LIVE stream has no file to read tags from, so its server's stats are fetched instead.
        if (item.source.isLive()) {
            StreamTrackInfoTask task = new StreamTrackInfoTask(newFetchCallback(item));
            trackInfoTask = task;
            task.execute(item.url);
            return;
        }
        final InfoCallback callback = newInfoCallback(item);
        TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
            @Override
            public void onMetadataReady(String title, String artist, String album, String year) {
                final Info info = new Info(title, artist, album, year);
                // The result is posted, so the callback runs on the UI thread whichever thread
                // reports it.
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onInfo(info);
                    }
                });
            }
        };
        if (item.isAsset()) {
            AssetTrackInfoTask task = new AssetTrackInfoTask(listener);
            try {
                AssetFileDescriptor fd = getAssets().openFd(playlist.folder + "/" + item.url);
                // trackInfoTask is set only after the file opened, so a failed open leaves no task
                // to cancel.
                trackInfoTask = task;
                task.execute(fd);
            }
            catch (IOException e) {
                e.printStackTrace();
                // A failed open is reported through the subclass's error runnable, and no task
                // runs.
                uiHandler.post(newInfoErrorRunnable());
            }
        }
        else {
            UrlTrackInfoTask task = new UrlTrackInfoTask(listener);
            trackInfoTask = task;
            task.execute(item.url);
        }
    }

    /**
     * Called from the fetch callback. Stats fill the fields as the screen's fillStreamInfo says;
     * without stats the screen's no-info runnable shows only the item's own fields.
     */
    void onInfoFetched(final AudioItem item, final StreamStats stats) {
        if (stats == null) {
            uiHandler.post(newNoInfoRunnable(item));
            return;
        }
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                // The progress dialog is removed rather than dismissed, so the next fetch creates
                // it anew.
                removeDialog(3);
                hideInfoProgress();
                // Artist and album are reset because stats carry neither, and the previous track's
                // values would otherwise stay.
                infoArtist = "";
                infoAlbum = "";
                fillStreamInfo(item, stats);
                // Until dialog 2 exists this writes nothing; onPrepareDialog repeats the work once
                // it is created.
                updateInfoText();
                setInfoLoaded(true);
                updateInfoFooter();
                showDialog(2);
            }
        });
    }

    /**
     * Status, listeners, peak, maximum and bitrate, one per line.
     */
    String streamStatsText(StreamStats stats) {
        String endl = System.getProperty("line.separator");
        // Any non-zero online value counts as online.
        int resId = stats.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline;
        // Each getString formats its counts into a string resource; the current and unique
        // listener counts share one line.
        return getString(resId) + endl
                + getString(R.string.metadata_current_listeners, stats.currentListeners, stats.uniqueListeners) + endl
                + getString(R.string.metadata_peak_listeners, stats.peakListeners) + endl
                + getString(R.string.metadata_max_listeners, stats.maxListeners) + endl
                + getString(R.string.metadata_bitrate, stats.bitrate);
    }

    /**
     * The fetch is over, so cancelling dialog 3 has nothing left to stop.
     */
    void hideInfoProgress() {
        // Only the reference is cleared; the finished task is not cancelled.
        trackInfoTask = null;
    }

    /**
     * Writes the title, the shared artist and album, and the given fields into dialog 2. Until
     * dialog 2 exists, onPrepareDialog writes them into it instead.
     */
    void showInfo(String title, String year, String comment, String description) {
        if (trackInfoView != null) {
            ((TextView)trackInfoView.findViewById(R.id.title_text)).setText(
                    (title != null && title.length() > 0) ? title : getString(R.string.track_has_no_title));
            // Artist and album come from the shared fields, and the rest from the arguments.
            showInfoField(R.id.artist_heading, R.id.artist_line, R.id.artist_text, infoArtist);
            showInfoField(R.id.album_heading, R.id.album_line, R.id.album_text, infoAlbum);
            showInfoField(R.id.year_heading, R.id.year_line, R.id.year_text, year);
            showInfoField(R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text, comment);
            showInfoField(R.id.description_heading, R.id.description_line, R.id.description_text, description);
        }
    }

    /**
     * A field is shown with its heading and divider only when it isn't empty.
     */
    private void showInfoField(int headingId, int lineId, int textId, String text) {
        // Example: a null or empty year hides the year heading, divider and text together.
        int visibility = (text != null && text.length() > 0) ? View.VISIBLE : View.GONE;
        trackInfoView.findViewById(headingId).setVisibility(visibility);
        trackInfoView.findViewById(lineId).setVisibility(visibility);
        TextView tv = (TextView)trackInfoView.findViewById(textId);
        tv.setText(text);
        tv.setVisibility(visibility);
    }

    /**
     * The footer shows the fetch error, and is hidden without one.
     */
    void updateInfoFooter() {
        if (trackInfoView != null) {
            String message = getInfoError();
            TextView footer = (TextView)trackInfoView.findViewById(R.id.info_footer);
            footer.setText(message);
            // Only a null error hides the footer; an empty string still leaves it visible.
            footer.setVisibility((message != null) ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Dialog 2 shows track info. Dialog 3 is the progress shown while it is fetched.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2:
                return createTrackInfoDialog();
            case 3:
                return createGettingTrackInfoDialog();
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * The callbacks set the loaded flag before showDialog(2), so a dialog created just now gets
     * the fields here.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2 && isInfoLoaded()) {
            updateInfoText();
            updateInfoFooter();
        }
    }

    Dialog createTrackInfoDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // The view is kept so showInfo and updateInfoFooter can write into the dialog after it is
        // created.
        trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio594727_track_info, null);
        builder.setView(trackInfoView);
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Clearing the flag on OK keeps onPrepareDialog from refilling a reopened dialog
                // with old fields.
                setInfoLoaded(false);
            }
        });
        return builder.create();
    }

    /**
     * Cancelling stops the running fetch and drops the dialog.
     */
    private Dialog createGettingTrackInfoDialog() {
        ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.getting_track_info));
        progressDialog.setIndeterminate(true);
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                if (trackInfoTask != null) {
                    // cancel(true) may interrupt the task's thread; the reference is dropped
                    // either way.
                    trackInfoTask.cancel(true);
                    trackInfoTask = null;
                }
                // The dialog is removed, so the next request creates it anew.
                removeDialog(3);
            }
        });
        return progressDialog;
    }
}
