package com.normerio.billieeilishbestsongs;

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
 * A compact audio screen: it lists the playlist that Audio594730_PlaylistManager loads (expanded
 * from the track resources and saved on the first start), plays a tapped track through
 * AudioService, and shows a track's info from the row's context menu. The info arrives through
 * AudioFetchCallback, AudioInfoCallback, AudioNoInfoRunnable and AudioInfoErrorRunnable.
 */
public class Audio594730 extends AndromoActivity implements PlaylistAdapter.TrackClickListener,
        PlaylistAdapter.TrackMenuListener {

    private static final String PLAYLIST_FILE = "Audio594730_playlist.json";
    private static final String EXTRA_PREFIX = "com.normerio.billieeilishbestsongs.PlaylistManager.extra.";
    private static final int MENU_GROUP_TRACK_INFO = 6;

    private static AndromoActivity.NavigationHelper navigationHelper = new AndromoActivity.NavigationHelper();

    private AudioService audioService;
    private boolean serviceBound;
    private LocalBroadcastManager broadcastManager;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private RecyclerView recyclerView;
    private Playlist playlist;

    /**
     * Created on the UI thread, so the track info callbacks posted to it run there.
     */
    private final Handler uiHandler = new Handler();

    // Info for track info dialog 2, filled by the callback files: the item's title and URL, and
    // the title, artist and album its file or stream gives
    View trackInfoView;
    boolean infoReady;
    String trackTitle;
    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoExtra;
    String trackUrl;
    TrackInfoTask trackInfoTask;
    /**
     * The error of the last stream status fetch, shown in dialog 2's footer. It is volatile
     * because the fetch callback writes it.
     */
    volatile String errorMessage;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio594730_activity_title);

        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));

        // The outcome arrives as PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED on the first start.
        startService(Audio594730_PlaylistManager.createLoadIntent(this, PLAYLIST_FILE));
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
        return getString(R.string.Audio594730_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            audioService = (AudioService)((LocalBinder)service).serviceReference.get();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            audioService = null;
        }
    };

    @Override
    public void onStart() {
        super.onStart();

        if (!serviceBound) {
            Intent i = new Intent("com.normerio.billieeilishbestsongs.audio.action.START", null, this, AudioService.class);
            i.putExtra("com.normerio.billieeilishbestsongs.extra.PLAYER_TYPE", 0);
            serviceBound = bindService(i, playbackConnection, Context.BIND_AUTO_CREATE);
        }

        if (playlistManagerReceiver == null) {
            String prefix = Audio594730_PlaylistManager.getActionPrefix();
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
        builder.folder = "Audio594730/playlist_0";
        builder.playlistId = getClass().getName();
        playlist = builder.addTracks(this, R.array.Audio594730_track_files, R.array.Audio594730_track_titles,
                R.array.Audio594730_track_descriptions, R.array.Audio594730_track_types).build();
        Audio594730_PlaylistManager.setCurrentPlaylist(playlist);
        refreshPlaylistView();

        Intent i = new Intent(Audio594730_PlaylistManager.getActionPrefix() + "action.EXPAND", null,
                this, Audio594730_PlaylistManager.class);
        i.putExtra(EXTRA_PREFIX + "FILES_RES_ID", R.array.Audio594730_track_files);
        i.putExtra(EXTRA_PREFIX + "TITLES_RES_ID", R.array.Audio594730_track_titles);
        i.putExtra(EXTRA_PREFIX + "DESCRIPTIONS_RES_ID", R.array.Audio594730_track_descriptions);
        i.putExtra(EXTRA_PREFIX + "TRACK_TYPES_RES_ID", R.array.Audio594730_track_types);
        i.putExtra(EXTRA_PREFIX + "FILENAME", PLAYLIST_FILE);
        i.putExtra(EXTRA_PREFIX + "SAVE_AFTER_EXPANDING", true);
        startService(i);
    }

    private void refreshPlaylistView() {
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
            if ((Audio594730_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED")
                    .equals(intent.getAction())) {
                expandPlaylist();
            }
            else {
                // PLAYLIST_LOADED or PLAYLIST_EXPANDED: the manager holds the playlist
                playlist = Audio594730_PlaylistManager.getCurrentPlaylist();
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
            playlist.setCurrentIndex(pos);
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);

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
            menu.add(MENU_GROUP_TRACK_INFO, pos, 0, R.string.audio_context_menu_track_info);
        }
    }

    /**
     * The menu item id is the track position.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        AudioItem item = (playlist != null) ? playlist.getItem(menuItem.getItemId()) : null;
        if (menuItem.getGroupId() == MENU_GROUP_TRACK_INFO && item != null) {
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
        errorMessage = null;
        if (item.source.isLive()) {
            StreamTrackInfoTask task = new StreamTrackInfoTask(new AudioFetchCallback(this, item));
            trackInfoTask = task;
            task.execute(item.url);
            return;
        }
        final InfoCallback callback = new AudioInfoCallback(this, item);
        TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
            @Override
            public void onMetadataReady(String title, String artist, String album, String year) {
                final Info info = new Info(title, artist, album, year);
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
                trackInfoTask = task;
                task.execute(fd);
            }
            catch (IOException e) {
                e.printStackTrace();
                uiHandler.post(new AudioInfoErrorRunnable(this));
            }
        }
        else {
            UrlTrackInfoTask task = new UrlTrackInfoTask(listener);
            trackInfoTask = task;
            task.execute(item.url);
        }
    }

    /**
     * Called from the fetch callback. Stats give the song title and the stream text with the
     * status lines; without stats (AudioNoInfoRunnable) only the item's title and URL show.
     */
    void onInfoFetched(final AudioItem item, final StreamStats stats) {
        if (stats == null) {
            uiHandler.post(new AudioNoInfoRunnable(this, item));
            return;
        }
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                removeDialog(3);
                hideInfoProgress();
                trackTitle = item.title;
                infoTitle = stats.getSongTitle();
                infoArtist = "";
                infoAlbum = "";
                infoExtra = Audio594727.streamStatsText(Audio594730.this, stats);
                trackUrl = item.url;
                updateInfoText();
                infoReady = true;
                updateInfoFooter();
                showDialog(2);
            }
        });
    }

    /**
     * The fetch is over, so cancelling dialog 3 has nothing left to stop.
     */
    void hideInfoProgress() {
        trackInfoTask = null;
    }

    /**
     * The title is the item's title, a blank line, then the title its file or stream gives, if
     * any. The URL takes the description's place. Until dialog 2 exists, onPrepareDialog writes
     * the fields into it instead.
     */
    void updateInfoText() {
        if (trackInfoView != null) {
            String endl = System.getProperty("line.separator");
            String title = (infoTitle != null && infoTitle.length() > 0) ?
                    trackTitle + endl + endl + infoTitle : trackTitle;
            ((TextView)trackInfoView.findViewById(R.id.title_text)).setText(
                    (title != null && title.length() > 0) ? title : getString(R.string.track_has_no_title));
            Audio594727.showInfoField(trackInfoView, R.id.artist_heading, R.id.artist_line, R.id.artist_text,
                    infoArtist);
            Audio594727.showInfoField(trackInfoView, R.id.album_heading, R.id.album_line, R.id.album_text, infoAlbum);
            Audio594727.showInfoField(trackInfoView, R.id.year_heading, R.id.year_line, R.id.year_text, null);
            Audio594727.showInfoField(trackInfoView, R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text,
                    infoExtra);
            Audio594727.showInfoField(trackInfoView, R.id.description_heading, R.id.description_line,
                    R.id.description_text, trackUrl);
        }
    }

    void updateInfoFooter() {
        if (trackInfoView != null) {
            Audio594727.showInfoFooter(trackInfoView, errorMessage);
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
     * The callbacks set infoReady before showDialog(2), so a dialog created just now gets
     * the fields here.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2 && infoReady) {
            updateInfoText();
            updateInfoFooter();
        }
    }

    private Dialog createTrackInfoDialog() {
        android.support.v7.app.c.a builder = new android.support.v7.app.c.a(this);
        trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio594727_track_info, null);
        ((TextView)trackInfoView.findViewById(R.id.description_heading)).setText(R.string.track_info_url);
        builder.a().a(trackInfoView);
        builder.a(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                infoReady = false;
            }
        });
        return builder.b();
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
                    trackInfoTask.cancel(true);
                    trackInfoTask = null;
                }
                removeDialog(3);
            }
        });
        return progressDialog;
    }
}
