/*
 * Shows one fixed playlist of audio tracks and connects it to a bound playback service and a bound
 * download-cache service. onCreate does one of two things: it builds the playlist at once from
 * track resource arrays, or, when the tracks can be expanded, asks a playlist manager service to
 * load or expand a saved JSON playlist, whose result comes back through PlaylistManagerReceiver.
 * onStart binds both services and registers local broadcast receivers, and onStop undoes both.
 * Service broadcasts keep the seek bar, play and pause buttons and title in step, and
 * CacheSyncTask keeps each track's cache state in step in the background. Track taps and
 * context-menu entries go to playback, download, share, track-info dialogs, or a permission
 * sequence that sets a track as a ringtone, notification or alarm sound.
 */
package com.normerio.billieeilishbestsongs;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own button click listener and also the adapter's tap and context-menu
 * listener: refreshPlaylistView passes this three times to PlaylistAdapter, so onClick,
 * onTrackClick and onTrackContextMenu all run here.
 */
public class Audio594721 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackMenuListener {

    /**
     * Request code for the system write-settings screen, checked in onActivityResult. It is kept
     * apart from the codes 1 to 3 that requestStorageAndSetTone passes as permission request
     * codes.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    private static boolean enabled = true;
    /**
     * A single static helper shared by every instance of this activity; isParentReachable asks it
     * whether the parent screen can be reached.
     */
    private static AndromoActivity.NavigationHelper navigationHelper = new AndromoActivity.NavigationHelper();

    /**
     * A value of -1 means the theme has not been looked up yet. onCreate fills it from AppInfo,
     * and the share paths use it to get a theme name when there is no track text.
     */
    int themeIndex = -1;

    /**
     * Stays null until playbackConnection connects. onDestroy drops it, but onServiceDisconnected
     * does not, so every use is guarded by a null check only.
     */
    private AudioService audioService;
    /**
     * True from onServiceConnected until onStop or onServiceDisconnected. playTrackAt uses it to
     * decide between binding and refreshing the UI.
     */
    private boolean serviceBound = false;
    /**
     * Set when bindService is called and cleared only in onStop. Together with serviceBound it
     * keeps onStart from binding the playback service a second time while a connection is still on
     * its way.
     */
    private boolean serviceBinding = false;

    /**
     * Set by cacheConnection and cleared in onStop. Cache actions in the context menu fall back to
     * sending intents to AudioCacheService while it is null.
     */
    private AudioCacheService cacheService;
    private boolean cacheBound;

    // Listener for receiving broadcasts from the audio service
    private AudioServiceReceiver audioServiceReceiver;
    // Listener for receiving broadcasts after setting a ringtone
    private SetRingtoneReceiver ringtoneReceiver;
    // Listener for receiving broadcasts from the playlist manager service
    private PlaylistManagerReceiver playlistManagerReceiver;
    // Used to register for broadcasts
    private LocalBroadcastManager broadcastManager;
    // Task to synchronize playlist and cache state
    private CacheSyncTask cacheSyncTask;

    // Info for track info dialog
    View trackInfoView;
    /**
     * True while track-info dialog 2 is on screen. Its OK button and cancel listener clear it, and
     * it is saved across recreation so that onCreate can tell a dialog was open.
     */
    boolean showingTrackInfo;
    /**
     * Vertical scroll offset of the description area in dialog 2. onSaveInstanceState reads it
     * from the live view, and onPrepareDialog scrolls back to it.
     */
    int trackInfoScrollY;
    /**
     * The six trackInfo strings are what dialog 2 shows. onPrepareDialog hides the heading, line
     * and text of any section whose value is null or empty, and uses a fallback text for an empty
     * title.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The track whose info is being fetched while progress dialog 3 is showing. It is saved as a
     * parcelable, so after recreation a pending fetch still counts as track info being active.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * The running metadata or stream-stats fetch. It is cancelled when the progress dialog is
     * cancelled and in onDestroy, and cleared when a result arrives.
     */
    TrackInfoTask trackInfoTask;
    /**
     * URL of the last live stream whose stats came back null. isNewHtml checks against it so that
     * stream is not queried again. It is volatile because the stats listener writes it, and that
     * listener may run on a task thread.
     */
    volatile String lastBadHtml;

    /**
     * True when the track resource arrays hold expandable entries. In that case the playlist comes
     * from the manager service instead of being built in place, and onStop and onRestart save or
     * reload it.
     */
    private boolean playlistExpandable;
    /**
     * Request to start at track 0 once both the playlist and the service are ready.
     * onServiceConnected or refreshPlaylistView clears it after acting on it, and onCreate starts
     * it as false.
     */
    private boolean pendingAutoPlay;
    /**
     * Set true in onRetainCustomNonConfigurationInstance and back to false in onPause.
     */
    private boolean retainingConfig;

    /**
     * Looked up in onCreate. playTrackAt, updatePlayerUi and the receivers cast its adapter to
     * PlaylistAdapter or redraw it, so they rely on onCreate having run.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * The refresh action item. It is held only when needRefreshAction kept it in the menu and is
     * null before the menu exists, so showRefreshAction has to cope with both cases.
     */
    private MenuItem refreshMenuItem;

    /**
     * Remembers that the refresh spinner was asked for before the menu item existed.
     * onCreateOptionsMenu shows the spinner when the item appears. The flag is saved across
     * recreation.
     */
    private boolean progressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item. It is true only for expandable
     * playlists.
     */
    private boolean needRefreshAction;

    /**
     * The playlist shown in the list. onServiceConnected may swap it for the service's own
     * instance of the same playlist, so index and state changes made by either side are shared.
     */
    private Playlist playlist;

    private CacheManager cacheManager;

    /**
     * Seek bar, time labels, title and buttons are looked up lazily. onStop and playTrackAt set
     * some of them to null so the next use finds the views again.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Tone type (1 ringtone, 2 notification, 3 alarm) and track position of a tone request that is
     * waiting on a dialog or permission answer. A value of -1 in both means nothing is pending.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * Overwritten in onStart from PodcastPreferences before anything else can use it.
     */
    private PlaybackMode playerType = PlaybackMode.STREAM;

    /**
     * One toast is created and reused, so a new message replaces the one on screen instead of
     * queueing behind it.
     */
    private Toast toast = null;

    /**
     * Both colours start at the same fixed value until applyToolbarColor replaces them. Active
     * tints controls in their on state, inactive tints shuffle and repeat when they are off.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;

    /**
     * Background colour from the toolbar swatch, applied to the music control bar in
     * onToolbarSwatchReady.
     */
    private int toolbarColor;

    /**
     * Switches for the context-menu actions. onTrackContextMenu checks each one before adding its
     * entry, and onContextItemSelected checks it again before acting.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;

    /**
     * Last text handed to setTrackTitle. It is compared with the no_track string to decide whether
     * updatePlayerUi or a Stopped broadcast may overwrite the title, and it is saved across
     * recreation.
     */
    private String statusText;

    /**
     * Visibility the blink runnable applies next; it flips on every run.
     */
    private boolean titleBlinkOn = false;
    /**
     * Each time BlinkController runs this, the current-time label switches between visible and
     * invisible, which makes it blink while playback is paused. hideTitleBlink stops the
     * controller and leaves the label visible.
     */
    private BlinkController blinkController = new BlinkController(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(titleBlinkOn ? View.VISIBLE : View.INVISIBLE);
                titleBlinkOn = !titleBlinkOn;
            }
        }
    });

    /**
     * Created while the activity is constructed on the main thread, so runnables posted from fetch
     * listeners run on the UI thread, where dialogs may be shown and removed.
     */
    private final Handler uiHandler = new Handler();

    /**
     * Display rotation when onCreate ran; -1 until then.
     */
    private int lastDisplayRotation = -1;

    /**
     * Builds the share text for one item. A non-empty title gets its artist, album and year added
     * in brackets, keeping only those present: a title "Song" with artist "A" and year "2000" but
     * no album gives "Song (A, 2000)". A shareable item then has a space and its URL added. An
     * item with no title uses its URL alone. The result is passed into the listening_to string,
     * and a null item passes an empty string.
     */
    private String buildNowPlayingText(AudioItem item) {
        String nowPlaying = "";

        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                if (hasArtist || hasAlbum || hasYear) {
                    title += " (";
                    if (hasArtist) {
                        title += artist;
                        if (hasAlbum) {
                            title += ", " + album;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    }
                    else if (hasAlbum) {
                        title += album;
                        if (hasYear) {
                            title += ", " + year;
                        }
                    }
                    else if (hasYear) {
                        title += year;
                    }
                    title += ")";
                }
                nowPlaying = title;

                // The URL is added only on the titled branch. Untitled items already consist of
                // their URL, so it is not added twice.
                if (item.isShareable()) {
                    if (nowPlaying.length() > 0) {
                        nowPlaying += " ";
                    }
                    nowPlaying += item.url;
                }
            }
            else {
                String url = item.url;
                if (url != null && url.length() > 0) {
                    nowPlaying = item.url;
                }
            }
        }

        return getString(R.string.listening_to, nowPlaying);
    }

    /**
     * Runtime write-settings permission exists only from API 23 (M). Older devices always report
     * true, so their tone requests go straight to the storage step.
     */
    private boolean canWriteSettings() {
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) ?
                Settings.System.canWrite(this) : true;
    }

    /**
     * A device counts as having no telephony only when a TelephonyManager exists and reports
     * PHONE_TYPE_NONE. A missing manager counts as telephony present. This check hides the
     * ringtone entry and blocks ringtone setting on such devices.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * A URL counts as cached only when the cache service is bound and the file at the service's
     * cached path for that URL exists on disk. This is false for an unbound service or an empty
     * URL. CacheSyncTask calls it from its background thread.
     */
    private boolean isCachedFile(String url) {
        boolean cached = false;
        if (cacheService != null) {
            if (url != null && url.length() > 0) {
                // Get the cached file name
                String fileName = cacheService.getCachedPath(url);
                cached = new File(fileName).exists();
            }
        }
        return cached;
    }

    /**
     * False for null, and false for the URL recorded in lastBadHtml, so a live stream that once
     * gave no stats is shown with empty stats without querying it again.
     */
    private boolean isNewHtml(String html) {
        return (html != null && !html.equals(lastBadHtml));
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist, passing maxAge in
     * milliseconds. The answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to
     * PlaylistManagerReceiver, which installs the playlist or falls back to expanding it.
     */
    private void loadPlaylistFile(long maxAge) {
        Intent i = new Intent("com.normerio.billieeilishbestsongs.Audio594721.PlaylistManager.action.LOAD", null,
                this, Audio594721_PlaylistManager.class);
        i.putExtra("com.normerio.billieeilishbestsongs.PlaylistManager.extra.FILENAME", "Audio594721_playlist.json");
        i.putExtra("com.normerio.billieeilishbestsongs.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(i);
    }

    /**
     * Second step of setting a tone, run after write-settings access is confirmed. The type and
     * position are stored first so that a dialog or permission callback can pick them up. If
     * storage permission is granted, the service starts at once. If not, a rationale dialog or a
     * direct permission request follows, using the type itself (1 to 3) as request code, so
     * onRequestPermissionsResult can tell which tone was meant.
     */
    private void requestStorageAndSetTone(final int type, final int pos) {
        pendingRequestCode = type;
        pendingTrackIndex = pos;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) ==
                PackageManager.PERMISSION_GRANTED) {
            // Turns the menu type into a RingtoneManager type. Any value other than 1 to 3 starts
            // nothing.
            switch (type) {
                case 1:
                    startSetRingtoneService(pos, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    startSetRingtoneService(pos, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    startSetRingtoneService(pos, RingtoneManager.TYPE_ALARM);
                    break;
            }
            // The request was carried out here, so nothing is left pending for a later callback.
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
        else {
            // The rationale dialog appears only when the platform says an explanation is due,
            // typically after an earlier refusal. Otherwise the system prompt is shown directly.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The request code is the pending type, keeping the
                                        // code-to-tone-type mapping in onRequestPermissionsResult
                                        // the same on both paths.
                                        ActivityCompat.requestPermissions(
                                                Audio594721.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    default:
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            }
            else {
                ActivityCompat.requestPermissions(
                        this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        }
    }

    /**
     * First step of setting a tone where settings cannot be written. After confirmation it opens
     * the system write-settings screen for this package with REQUEST_WRITE_SETTINGS.
     * onActivityResult checks the permission again and goes on to requestStorageAndSetTone with
     * the stored type and position. Declining or cancelling clears the pending request.
     */
    private void requestWriteSettingsAndSet(final int type, final int pos) {
        pendingRequestCode = type;
        pendingTrackIndex = pos;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.normerio.billieeilishbestsongs"));
                                startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                                break;
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * Both buttons share one click listener, which tells them apart by BUTTON_POSITIVE and
     * BUTTON_NEGATIVE. The cancel listener covers dismissal by back or an outside touch, where no
     * button is pressed.
     */
    private void showConfirmDialog(String msg, DialogInterface.OnClickListener clickListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(msg).setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener)
                .create().show();
    }

    /**
     * Null or empty messages are ignored. The one toast is created with empty text on first use
     * and then has its text replaced each time.
     */
    private void showToast(String msg) {
        if (msg != null && msg.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    /**
     * SEQUENTIAL resets the shuffle icon and tints it inactive. SHUFFLE keeps the current icon and
     * tints it active. Any other mode gets the plain icon in the inactive colour and returns
     * early, skipping the shared tint at the end.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton button = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (button != null) {
            int color;
            switch (mode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = inactiveColor;
                    break;
                case SHUFFLE:
                    color = activeColor;
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Stores the mode on both the activity's playlist and the service's playlist and reshuffles
     * each when switching to SHUFFLE. Because onServiceConnected may make both fields point at one
     * object, the service copy is reshuffled only when it is a different instance. The mode is
     * then shown and saved under PLAYLIST_MODE with a synchronous commit, so getShuffleMode reads
     * it back right away.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String msg) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            // Don't shuffle the same playlist twice
            if (mode == Playlist.ShuffleMode.SHUFFLE &&
                    (playlist == null || !servicePlaylist.isSameInstance(playlist))) {
                servicePlaylist.shuffle();
            }
        }

        updateShuffleIndicator(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    /**
     * OFF shows the plain repeat icon, ONE_TRACK the repeat-one icon, and ALL_TRACKS the plain
     * icon. In the ALL_TRACKS case the primary-colour filter is replaced by the activeColor tint
     * at the end, so both active modes end up tinted activeColor. Any other mode returns early
     * with the inactive tint.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView view = (ImageView)findViewById(R.id.indicator_repeat);
        if (view != null) {
            int color;
            switch (mode) {
                case OFF:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = inactiveColor;
                    break;
                case ONE_TRACK:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = activeColor;
                    break;
                case ALL_TRACKS:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = activeColor;
                    break;
                default:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * The service gets the mode first, then the local playlist, so both follow the same repeat
     * rule. The mode is saved under REPEAT_MODE, which getRepeatMode prefers over either object.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String msg) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIndicator(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    /**
     * Brings both indicators in line with the saved or current modes after the playlist or service
     * changes.
     */
    private void updateModeIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    // Refresh the playlist and show the refresh progress until it has been expanded.
    private void expandPlaylist() {
        // An empty playlist carrying the folder, saved modes and this class name as id is set as
        // the manager's current playlist before the expand request goes out. The request names the
        // four track resource arrays, the JSON file name and SAVE_AFTER_EXPANDING. Once expanded,
        // PLAYLIST_EXPANDED arrives at PlaylistManagerReceiver, which installs the result and
        // hides the spinner shown here.
        final Intent expandIntent = new Intent(
                "com.normerio.billieeilishbestsongs.Audio594721.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio594721_PlaylistManager.class);

        Playlist.Builder builder = new Playlist.Builder(this);
        builder.folder = "Audio594721/playlist_0";
        builder.updateMode = Playlist.UpdateMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.playlistId = getClass().getName();
        Audio594721_PlaylistManager.setCurrentPlaylist(builder.build());

        expandIntent.putExtra("com.normerio.billieeilishbestsongs.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio594721_track_files);
        expandIntent.putExtra("com.normerio.billieeilishbestsongs.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio594721_track_titles);
        expandIntent.putExtra("com.normerio.billieeilishbestsongs.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio594721_track_descriptions);
        expandIntent.putExtra("com.normerio.billieeilishbestsongs.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio594721_track_types);
        expandIntent.putExtra("com.normerio.billieeilishbestsongs.PlaylistManager.extra.FILENAME",
                "Audio594721_playlist.json");
        expandIntent.putExtra("com.normerio.billieeilishbestsongs.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(expandIntent);

        showRefreshAction();
    }

    /**
     * Holds the shuffle and repeat modes in a named preferences file. This is separate from the
     * activity-private preferences that hold the list position, playerState and currentTrack.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.normerio.billieeilishbestsongs.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * When preferences are available, the saved value always wins, because the saved getter
     * defaults to SEQUENTIAL instead of returning null. The fallback to the playlist, then the
     * service, then SEQUENTIAL applies only when getPrefs returns null.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = getSavedShuffleMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                mode = audioService.getShuffleMode();
            }
            else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Same order as getShuffleMode: the saved REPEAT_MODE first, defaulting to OFF, and the
     * playlist or service only when there are no preferences.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = getSavedRepeatMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            }
            else if (audioService != null) {
                mode = audioService.getRepeatMode();
            }
            else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * Returns null only when there are no preferences. valueOf throws IllegalArgumentException if
     * the stored name matches no ShuffleMode constant.
     */
    private Playlist.ShuffleMode getSavedShuffleMode() {
        Playlist.ShuffleMode mode = null;

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            mode = Playlist.ShuffleMode.valueOf(
                    prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        return mode;
    }

    private Playlist.RepeatMode getSavedRepeatMode() {
        Playlist.RepeatMode mode = null;

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            mode = Playlist.RepeatMode.valueOf(
                    prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        return mode;
    }

    /**
     * Scrolls to the row index saved by saveListPosition, or to row 0 if none was saved. Nothing
     * happens before the layout manager exists.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int firstPos = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(firstPos);
            }
        }
    }

    /**
     * Saves the first fully visible row, using 0 when none is fully visible (-1), along with the
     * playlist's player state name and current index. onPause calls it, and the refresh action
     * calls it before expanding.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int firstPos = layoutManager.findFirstCompletelyVisibleItemPosition();
            firstPos = (firstPos != -1) ? firstPos : 0;

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstPos);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * The manager saves whatever is set as its current playlist, so this activity's playlist is
     * handed over before the SAVE intent is sent.
     */
    private void savePlaylistFile() {
        Intent i = new Intent("com.normerio.billieeilishbestsongs.Audio594721.PlaylistManager.action.SAVE", null,
                this, Audio594721_PlaylistManager.class);
        i.putExtra("com.normerio.billieeilishbestsongs.PlaylistManager.extra.FILENAME", "Audio594721_playlist.json");

        Audio594721_PlaylistManager.setCurrentPlaylist(playlist);

        startService(i);
    }

    // Hands a new playlist to the audio service, keeping the service's current track if it is
    // still part of that playlist.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // If the service's playlist neither matches the old list nor is the same playlist as the
        // new one, the service is left on its own playlist. Otherwise the index used is the
        // service's current index when that entry is still the track the service reports as
        // current. If not, the current track is looked up in the new list, first as an item and
        // then by URL. For example, an index of -1 with the current track found at 5 gives 5. An
        // index is applied only when the new list accepts it as valid.
        if (audioService != null && newPlaylist != null) {
            Playlist current = audioService.getPlaylist();
            if (current != null) {
                Playlist.prepareMerge();
                if (!current.matches(playlist)) {
                    if (!current.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int index = current.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSameTrack(current.getItem(index), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            index = newPlaylist.indexOf(item);
                            if (index == -1) {
                                index = newPlaylist.indexOfUrl(item.url);
                            }
                        }
                        else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list takes over the service's player state so that the service's switch
                // to it keeps showing playing or paused correctly.
                newPlaylist.playerState = audioService.getPlayerState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * True whenever the service's playlist is the same playlist as this one, whether or not it is
     * playing. Broadcast handling, seeking, prev and next, and the play and pause buttons all
     * depend on it.
     */
    private boolean isCurrentPlaylistPlaying() {
        return (audioService != null && playlist != null && playlist.isSamePlaylist(
                audioService.getPlaylist()));
    }

    private void startTitleBlink() {
        if (blinkController != null) {
            blinkController.start();
        }
    }

    private void hideTitleBlink() {
        if (blinkController != null && currentTimeView != null) {
            blinkController.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * If the menu item does not exist yet, the request is remembered in progressWhenReady, and
     * onCreateOptionsMenu shows the spinner once the item is created.
     */
    private void showRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            progressWhenReady = false;
        }
        else {
            progressWhenReady = true;
        }
    }

    /**
     * The flag is cleared even without a menu item, so a spinner that was never shown does not
     * appear later.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        progressWhenReady = false;
    }

    /**
     * Resets the seek bar and the current-time label to the start, looking the bar up again after
     * onStop cleared it.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * Looks the seek bar up again on every call. While this playlist is the service's, it sets the
     * maximum to the track duration, moves to the current position (0:00 when the service reports
     * -1), schedules progressUpdater one second ahead while playing, and installs a seek listener.
     * Otherwise the bar is disabled, the times go to 0:00, the title to no_track, blinking stops
     * and the rows are redrawn.
     */
    private void updatePlayerUi() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);

        if (seekBar != null) {
            if (audioService != null && isCurrentPlaylistPlaying()) {
                seekBar.setEnabled(true);

                if (audioService.hasTrack()) {
                    int duration = audioService.getDuration();
                    seekBar.setMax(duration);

                    // The service's title is used only when no title view is cached or the status
                    // is empty or no_track. A title already set from a NOW_PLAYING_TEXT or ERROR
                    // broadcast is kept.
                    if (trackTitleView == null || statusText == null ||
                            statusText.equals(getString(R.string.no_track))) {
                        String title = audioService.getTrackTitle();
                        setTrackTitle(title);
                    }

                    int pos = audioService.getPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTimeText(TimeFormat.format(pos));
                    }
                    else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    duration = audioService.getDuration();
                    setTotalTimeText((duration != -1) ? TimeFormat.format(duration) : "0:00");

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }
                // Only user drags are acted on. The service is asked to seek only if it is playing
                // this playlist, but the label follows the thumb in both cases.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isCurrentPlaylistPlaying()) {
                                audioService.seekTo(progress);
                            }
                            Audio594721.this.setCurrentTimeText(TimeFormat.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                // Play and pause visibility follows the service's actual playing flag here.
                updatePlayPauseButtons(audioService.isPlaying());
            }
            else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                hideTitleBlink();

                // This runs only on the branch where another playlist or no service is active. It
                // redraws the rows so that none still shows a playing state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Moves the bar and label to the service position and schedules itself again every 1000 ms
     * while the service is playing. The chain ends once playback stops or pauses, or when onStop
     * has set seekBar to null. A position of -1 shows 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int pos = audioService.getPosition();
                    if (pos != -1) {
                        Audio594721.this.seekBar.setProgress(pos);
                        setCurrentTimeText(TimeFormat.format(pos));
                    }
                    else {
                        Audio594721.this.seekBar.setProgress(pos);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Shows exactly one of the play and pause buttons. Playing counts only when this playlist is
     * the service's, so another playlist's playback still shows play here.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        isPlaying = isPlaying && isCurrentPlaylistPlaying();

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * statusText is updated even when the view cannot be found, so the comparisons with no_track
     * and the saved state still see the latest text.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Only the three RingtoneManager types are accepted. Any other value throws
     * IllegalArgumentException, and both callers pass only these three.
     */
    private String getTypeLabel(int type) {
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
    }

    /**
     * Checks in order that external storage is mounted, that a playlist exists, and that the
     * position gives an item. It then refuses live streams, and refuses ringtones on devices
     * without telephony, before sending the item, playlist folder and type to SetRingtoneService.
     * Each refusal shows a long toast naming the tone type where that applies. An invalid position
     * gives a null item, which shows the could-not-get-item toast.
     */
    private void startSetRingtoneService(int pos, int type) {
        if (isExternalStorageMounted()) {
            AudioItem item = null;
            if (playlist != null) {
                if (playlist.isValidIndex(pos)) {
                    item = playlist.getItem(pos);
                }
                if (item != null) {
                    if (item.source.isLive()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeLabel(type)),
                                Toast.LENGTH_LONG).show();
                    }
                    else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    }
                    else {
                        Intent i = new Intent(this, SetRingtoneService.class);
                        i.putExtra("com.normerio.billieeilishbestsongs.SetRingtoneService.AUDIO_ITEM", item);
                        i.putExtra("com.normerio.billieeilishbestsongs.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        i.putExtra("com.normerio.billieeilishbestsongs.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(i);
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeLabel(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Sets the playlist index first and takes the item from the adapter. It then gives the service
     * this playlist with auto-play off and starts its play action with the track index.
     * trackTitleView is set to null so the next title update finds the view again. If the service
     * is not bound yet, binding with the same intent lets onServiceConnected refresh the UI;
     * otherwise the UI is refreshed at once. Nothing happens without an item or a service.
     */
    private void playTrackAt(int pos) {
        if (playlist != null) {
            // Set current position in the playlist
            playlist.setCurrentIndex(pos);
        }

        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = (adapter != null) ? adapter.getItem(pos) : null;

        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);

            Intent i = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            i.putExtra("com.normerio.billieeilishbestsongs.extra.TRACK_INDEX", pos);
            startService(i);

            trackTitleView = null;

            if (!serviceBound) {
                serviceBinding = true;
                bindService(i, playbackConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                updatePlayerUi();
            }
        }
    }

    /**
     * Returns "audio_event". Every caller here discards the result.
     */
    private static String getAnalyticsEvent() {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Delegates to the shared static helper with "material" as the second argument.
     */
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

    /**
     * Parent activity class names come from a string array resource.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Takes the service from the binder's reference, which may have been cleared, and refreshes
     * the controls. Blinking starts if this playlist is paused. An empty service gets this
     * playlist. The same playlist is adopted from the service, so both share one object. The
     * intent's AutoPlayTrack index is played first if set; otherwise pendingAutoPlay starts track
     * 0. Each auto-play request is used up at most once.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            LocalBinder binder = (LocalBinder)service;
            audioService = (AudioService)binder.serviceReference.get();

            serviceBound = true;
            updatePlayerUi();

            if (audioService != null && isCurrentPlaylistPlaying()) {
                AudioService.PlayerState playState = audioService.getPlayerState();
                if (playState == AudioService.PlayerState.Paused) {
                    startTitleBlink();
                }
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }
                else if (playlist.isSamePlaylist(servicePlaylist)) {
                    // Replace our playlist with the live playlist in the service
                    playlist = servicePlaylist;
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);

                    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }

                if (autoPlayTrackIndex >= 0) {
                    playTrackAt(autoPlayTrackIndex);
                    autoPlayTrackIndex = -1;
                    pendingAutoPlay = false;
                }
                else {
                    if (pendingAutoPlay) {
                        playTrackAt(0);
                        pendingAutoPlay = false;
                    }
                }
            }

            updateModeIndicators();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared. audioService keeps its last reference until onDestroy, so
            // null checks alone do not prove the service is still connected.
            serviceBound = false;
        }
    };

    /**
     * Track to start when opened with an AutoPlayTrack extra. A value of -1 means none. It is
     * cleared after onServiceConnected or refreshPlaylistView acts on it.
     */
    private int autoPlayTrackIndex = -1;

    /**
     * When connected, it chooses the shared cache data file, merges in this activity's own cache
     * file, and starts a cache sync. That sync runs only if the playlist already exists; otherwise
     * refreshPlaylistView starts it later.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            LocalBinder binder = (LocalBinder)service;
            cacheService = (AudioCacheService)binder.serviceReference.get();
            cacheBound = true;

            cacheService.setActiveFile("audio_cache.dat");
            cacheService.loadAndMerge("Audio594721_cache.dat");
            startCacheSync();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // cacheService itself stays set until onStop clears it.
            cacheBound = false;
            cacheManager = null;
        }
    };

    /**
     * A background colour of -1 means none was found, and the control bar keeps its layout colour.
     * The contrast colour then tints the controls, and -1 makes applyToolbarColor use the theme
     * instead.
     */
    @Override
    protected void onToolbarSwatchReady(int bkgndColor, int contrastColor) {
        if (bkgndColor != -1) {
            toolbarColor = bkgndColor;

            LinearLayout ctrls = (LinearLayout)findViewById(R.id.music_controls);
            if (ctrls != null) {
                ctrls.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColor(contrastColor);
    }

    /**
     * For -1, activeColor becomes the primary colour of the theme named by the toolbar_theme
     * attribute, and stays unchanged if that attribute does not resolve. inactiveColor starts as
     * activeColor and becomes the theme's accent colour when the theme resolves, with activeColor
     * passed as fallback. Play, pause, prev, next and the labels get the active colour. Shuffle
     * and repeat get the inactive colour until updateModeIndicators tints them by mode.
     */
    private void applyToolbarColor(int color) {
        if (color == -1) {
            int attr = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (attr != 0) {
                color = ThemeUtils.getPrimaryColor(ThemeUtils.getThemeRef(this, attr));
                activeColor = color;
            }
        }
        else {
            activeColor = color;
        }

        inactiveColor = activeColor;

        int attr = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (attr != 0) {
            inactiveColor = ThemeUtils.getAccentColor(ThemeUtils.getThemeRef(this, attr), activeColor);
        }

        ImageView playButton = (ImageView)findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButton = (ImageView)findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView title = (TextView)findViewById(R.id.track_title);
        if (title != null) {
            title.setTextColor(activeColor);
        }
        TextView current = (TextView)findViewById(R.id.time_current);
        if (current != null) {
            current.setTextColor(activeColor);
        }
        ImageView prev = (ImageView)findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView next = (ImageView)findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffle = (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeat = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        TextView total = (TextView)findViewById(R.id.time_total);
        if (total != null) {
            total.setTextColor(activeColor);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio594721_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * Steps run in order: the control stub is inflated before any button lookup, because the
     * buttons live in the inflated layout, and the recycler is set up before the playlist path can
     * call refreshPlaylistView. Saved state is restored before choosing the playlist path, since
     * that path reads the restored track-info flags.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio594721_activity_title);

        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            // With NO_ID the inflated root keeps the id from its own layout, which
            // onToolbarSwatchReady later finds as a LinearLayout under R.id.music_controls.
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // The recycler is assumed to exist in audio_main, because it is used without a null check
        // here and elsewhere.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeIndex == -1) {
            themeIndex = AppInfo.getThemeIndex(this);
        }

        // True if the track info dialog is showing or being prepared
        boolean trackInfoActive;
        // trackInfoActive is true when dialog 2 was showing or a fetch for dialog 3 was pending.
        // Either case makes the playlist load below use a maximum age of 0.
        if (savedInstanceState != null) {
            trackInfoActive = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoActive;
            // Keys here must match those written in onSaveInstanceState, including the spelling of
            // "LastBad7Html".
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackInfoItem != null) {
                trackInfoActive = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else {
            trackInfoActive = false;
        }

        Intent intent = getIntent();
        if (intent != null) {
            // -1 means no auto-play request. The fromNotification extra is read and its value
            // discarded.
            autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        pendingAutoPlay = false;

        // Unless a load or expansion is under way, an expandable playlist is loaded from its file
        // in the background. Any other playlist is built from the track resources at once.
        if (!Audio594721_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.hasExpandableTracks(this, R.array.Audio594721_track_types,
                    R.array.Audio594721_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // A day's age is accepted. 0 is passed while the track info dialog is showing or
                // being fetched.
                loadPlaylistFile(!showingTrackInfo && !trackInfoActive ? DateUtils.DAY_IN_MILLIS : 0L);
            }
            else {
                Playlist.Builder builder = new Playlist.Builder(this);
                builder.folder = "Audio594721/playlist_0";
                Playlist.Builder trackBuilder = builder.addTracks(this, R.array.Audio594721_track_files,
                        R.array.Audio594721_track_titles,
                        R.array.Audio594721_track_descriptions,
                        R.array.Audio594721_track_types);
                trackBuilder.updateMode = Playlist.UpdateMode.AUTOMATIC;
                trackBuilder.shuffleMode = getShuffleMode();
                trackBuilder.repeatMode = getRepeatMode();
                trackBuilder.playlistId = getClass().getName();
                playlist = trackBuilder.build();
                refreshPlaylistView();
            }
        }
        else {
            // When a load or expansion is already running, the playlist arrives later through
            // PlaylistManagerReceiver. On a fresh start the expandable and refresh flags are
            // worked out again; after recreation the restored values stay.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.hasExpandableTracks(this,
                        R.array.Audio594721_track_types, R.array.Audio594721_track_files);
            }
            if (Audio594721_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.attachTo(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        Display defaultDisplay = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null) {
            lastDisplayRotation = defaultDisplay.getRotation();
        }

        // Initial tint from the toolbar theme, used until onToolbarSwatchReady supplies a contrast
        // colour.
        applyToolbarColor(-1);
    }

    /**
     * The share item is pinned to the action bar with its icon, or removed when the share action
     * is switched off. The refresh item stays only for expandable playlists. Keeping it here also
     * shows a spinner that showRefreshAction asked for before the menu existed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareActionEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                showRefreshAction();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.attachTo(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * Runs after the system write-settings screen. If access is now granted and a tone request is
     * still pending, it goes on to the storage-permission step. If access is still missing, the
     * request is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    requestStorageAndSetTone(pendingRequestCode, pendingTrackIndex);
                }
            }
            else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Play gives the service this playlist and starts it at the playlist's current index, or 0
     * with no playlist. Pause and stop go to the service as they are. Prev and next drive the
     * service only when it is playing this playlist; otherwise they move the local index and
     * redraw the rows. Shuffle toggles between its two modes, and repeat cycles OFF, ONE_TRACK,
     * ALL_TRACKS, then back to OFF.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent i = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    i.putExtra("com.normerio.billieeilishbestsongs.extra.TRACK_INDEX",
                            (playlist != null) ? playlist.getCurrentIndex() : 0);
                    i.putExtra("com.normerio.billieeilishbestsongs.extra.PLAYER_TYPE", 0);
                    startService(i);

                    // Both analytics getters are called here with their results discarded, as on
                    // the other playback paths.
                    getAnalyticsEvent();
                    getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            }
            else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            }
            else if (id == R.id.prev) {
                if (isCurrentPlaylistPlaying()) {
                    startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
                }
                else if (playlist != null) {
                    playlist.moveToPrevious();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.next) {
                if (isCurrentPlaylistPlaying()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                }
                else if (playlist != null) {
                    playlist.moveToNext(Playlist.AdvanceMode.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.indicator_shuffle) {
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat) {
                switch (getRepeatMode()) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    // track click listener

    @Override
    public void onTrackClick(int pos) {
        // Negative positions, such as RecyclerView's NO_POSITION of -1, are ignored.
        if (pos < 0) {
            return;
        }

        playTrackAt(pos);

        getAnalyticsEvent();
        getActivityTitleForAnalytics();
    }

    // track menu listener

    @Override
    public void onTrackContextMenu(ContextMenu menu, int pos) {
        // Each entry carries its action in the group id and the track position in the item id, and
        // onContextItemSelected reads both back. Nothing is added for an invalid position. A null
        // item gets a generic header and no track-info entry.
        if (playlist != null && playlist.isValidIndex(pos)) {
            AudioItem item = playlist.getItem(pos);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(MENU_GROUP_TRACK_INFO, pos, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneMenuEnabled && hasTelephony()) {
                menu.add(1, pos, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationMenuEnabled) {
                menu.add(2, pos, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmMenuEnabled) {
                menu.add(3, pos, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareMenuEnabled) {
                menu.add(4, pos, 0, R.string.audio_context_menu_share);
            }

            // Each entry is offered only where its handler in onContextItemSelected acts.
            boolean downloadable = item != null && !item.isAsset() && item.isPlayable() && !item.source.isLive();
            // The resume, pause and stop entries appear only when the service is on this playlist
            // and this row is its current track.
            boolean isCurrent = audioService != null &&
                    playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrent(pos);
            if (downloadable) {
                menu.add(11, pos, 0, R.string.audio_context_menu_download_and_play);
                menu.add(12, pos, 0, R.string.audio_context_menu_download);
                menu.add(13, pos, 0, R.string.audio_context_menu_cancel_download);
            }
            menu.add(14, pos, 0, R.string.control_play);
            if (isCurrent) {
                menu.add(15, pos, 0, R.string.audio_context_menu_resume);
                menu.add(16, pos, 0, R.string.control_pause);
                menu.add(17, pos, 0, R.string.menu_stop);
            }
            menu.add(18, pos, 0, R.string.audio_context_menu_rewind);
            if (downloadable) {
                menu.add(19, pos, 0, R.string.audio_context_menu_delete_download);
            }
        }
    }

    /**
     * Group id for the track-info entry, kept apart from the action groups 1 to 4 and 11 to 19.
     */
    private static final int MENU_GROUP_TRACK_INFO = 6;

    /**
     * Item ids hold track positions, so -1 passes to the superclass. The track-info group stores
     * the item and shows progress dialog 3, whose onPrepareDialog starts the fetch. Other groups
     * run their action. An unknown group goes to the superclass, and every other handled group
     * returns true.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int itemPos = menuItem.getItemId();
        if (itemPos != -1) {
            int groupId = menuItem.getGroupId();
            if (groupId != MENU_GROUP_TRACK_INFO) {
                Intent broadcastIntent;
                Intent intent;

                switch (groupId) {
                    // Groups 1 to 3 check write-settings access first. Without it the settings
                    // screen comes first, and onActivityResult continues with the storage step.
                    case 1:
                        if (ringtoneMenuEnabled) {
                            if (canWriteSettings()) {
                                requestStorageAndSetTone(1, itemPos);
                            }
                            else {
                                requestWriteSettingsAndSet(1, itemPos);
                            }
                        }
                        break;
                    case 2:
                        if (notificationMenuEnabled) {
                            if (canWriteSettings()) {
                                requestStorageAndSetTone(2, itemPos);
                            }
                            else {
                                requestWriteSettingsAndSet(2, itemPos);
                            }
                        }
                        break;
                    case 3:
                        if (alarmMenuEnabled) {
                            if (canWriteSettings()) {
                                requestStorageAndSetTone(3, itemPos);
                            }
                            else {
                                requestWriteSettingsAndSet(3, itemPos);
                            }
                        }
                        break;
                    // Share text comes from buildNowPlayingText, with the theme name used if that
                    // text is empty. A missing item or playlist shows a toast and shares nothing.
                    case 4:
                        if (shareMenuEnabled) {
                            Intent shareIntent = null;
                            if (playlist != null) {
                                AudioItem item = playlist.getItem(itemPos);
                                if (item != null) {
                                    String nowPlaying = buildNowPlayingText(item);
                                    if (nowPlaying.length() == 0) {
                                        String themeName = AppInfo.getThemeName(this, themeIndex);
                                        nowPlaying = getString(R.string.listening_to, themeName);
                                    }
                                    shareIntent = new Intent(Intent.ACTION_SEND);
                                    shareIntent.setType("text/plain");
                                    shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                                }
                                else {
                                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                }
                            }
                            else {
                                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            }
                            if (shareIntent != null) {
                                startActivity(shareIntent);
                            }
                        }
                        break;
                    // Download-and-play builds a PLAY intent for AudioService with the track
                    // index, playlist id, manager key prefix and title. It also carries a
                    // PendingIntent that reloads the saved playlist file. The play intent is
                    // wrapped in its own PendingIntent and passed to the cache download, to be
                    // used once the download ends. Each PendingIntent gets a fresh code from
                    // RequestCodes.next(), so the two are not merged with other PendingIntents.
                    case 11:
                        if (playlist != null) {
                            AudioItem item = playlist.getItem(itemPos);
                            if (item != null && item.isPlayable() && !item.source.isLive()) {
                                int requestCode = RequestCodes.next();

                                // Create an intent to play the track after it has been downloaded
                                String title = item.title;

                                broadcastIntent = new Intent("com.normerio.billieeilishbestsongs.audio.action.PLAY",
                                        null, this, AudioService.class);
                                broadcastIntent.putExtra("com.normerio.billieeilishbestsongs.extra.TRACK_INDEX", itemPos);
                                broadcastIntent.putExtra("com.normerio.billieeilishbestsongs.extra.PLAYER_TYPE", 0);
                                if (playlist != null) {
                                    broadcastIntent.putExtra("com.normerio.billieeilishbestsongs.extra.PLAYLIST_ID",
                                            playlist.id);
                                }
                                broadcastIntent.putExtra("com.normerio.billieeilishbestsongs.extra.PLAYLIST_MANAGER_PREFIX",
                                        Audio594721_PlaylistManager.getPreferenceKeyPrefix());
                                if (title != null && !title.isEmpty()) {
                                    broadcastIntent.putExtra("com.normerio.billieeilishbestsongs.extra.TITLE", title);
                                }

                                Intent loadIntent = Audio594721_PlaylistManager.createLoadIntent(this,
                                        "Audio594721_playlist.json");
                                broadcastIntent.putExtra("com.normerio.billieeilishbestsongs.extra.PLAYLIST_LOAD_INTENT",
                                        PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

                                PendingIntent play = PendingIntent.getService(this, requestCode, broadcastIntent, 0);

                                if (play != null) {
                                    // With the cache service bound, the download starts directly.
                                    // Without it, a DOWNLOAD intent with AUTOPLAY true and the
                                    // play PendingIntent starts the service.
                                    if (cacheService != null) {
                                        cacheService.startDownload(item.url, false, true, play);
                                    } else {
                                        // Create an intent to start caching the requested track
                                        broadcastIntent = new Intent("com.normerio.billieeilishbestsongs.AudioCache.action.DOWNLOAD",
                                                null, getApplicationContext(), AudioCacheService.class);
                                        broadcastIntent.putExtra("com.normerio.billieeilishbestsongs.extra.FROM_URI", item.url);
                                        broadcastIntent.putExtra("com.normerio.billieeilishbestsongs.extra.AUTOPLAY", true);
                                        broadcastIntent.putExtra("com.normerio.billieeilishbestsongs.extra.AUTOPLAY_INTENT", play);
                                        startService(broadcastIntent);
                                    }

                                    getAnalyticsEvent();
                                    getActivityTitleForAnalytics();
                                } else {
                                    Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                            Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                        break;
                    // Download-only uses the same checks as download-and-play, with AUTOPLAY false
                    // on the intent path.
                    case 12:
                        if (playlist != null) {
                            AudioItem item = playlist.getItem(itemPos);
                            if (item != null && item.isPlayable() && !item.source.isLive()) {
                                if (cacheService == null) {
                                    broadcastIntent = new Intent("com.normerio.billieeilishbestsongs.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    broadcastIntent.putExtra("com.normerio.billieeilishbestsongs.extra.FROM_URI", item.url);
                                    broadcastIntent.putExtra("com.normerio.billieeilishbestsongs.extra.AUTOPLAY", false);
                                    startService(broadcastIntent);
                                }
                                else {
                                    cacheService.downloadFile(item.url);
                                }
                            }
                        }
                        break;
                    // Cancelling needs the bound service; with no binding nothing happens.
                    case 13:
                        if (playlist != null && cacheService != null) {
                            AudioItem item = playlist.getItem(itemPos);
                            if (item != null) {
                                cacheService.cancelDownload(item.url);
                            }
                        }
                        break;
                    // Play and Resume both call playTrackAt, so Resume starts the track again
                    // through the service's play action.
                    case 14:
                    case 15:
                        playTrackAt(itemPos);

                        getAnalyticsEvent();
                        getActivityTitleForAnalytics();
                        break;
                    // Pause and stop act only on the service's current track of this playlist. The
                    // entry is offered only then, and the check is repeated because the state can
                    // change while the menu is open.
                    case 16:
                        if (audioService != null && playlist != null &&
                                playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrent(itemPos)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);

                            intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                        break;
                    case 17:
                        if (audioService != null && playlist != null &&
                                playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrent(itemPos)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);

                            intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                        break;
                    // Rewind seeks the service to 0 when this row is the current track, and resets
                    // the row's cache progress when the cache service is bound. Rows are redrawn
                    // only when one of these happened.
                    case 18:
                        if (audioService != null && playlist != null) {
                            boolean cleared = false;
                            boolean isCurrent = (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrent(itemPos));
                            if (isCurrent) {
                                audioService.startIndex = 0;
                                audioService.setAutoPlay(false);
                                audioService.seekTo(0);

                                if (cacheService != null) {
                                    // Clear the cache state of the selected item
                                    cacheService.setItemProgress(playlist.getUrl(itemPos), 0);
                                }
                                cleared = true;
                            }
                            else if (cacheService != null) {
                                // Clear the cache state of the selected item
                                cacheService.setItemProgress(playlist.getUrl(itemPos), 0);
                                cleared = true;
                            }
                            if (cleared) {
                                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                }
                            }
                        }
                        break;
                    // Deletes the cached file through the bound service, or through a DELETE
                    // intent when it is not bound.
                    case 19:
                        if (playlist != null) {
                            AudioItem item = playlist.getItem(itemPos);
                            if (item != null) {
                                if (cacheService == null) {
                                    // Create an intent to start removing the cached file for the requested URI
                                    broadcastIntent = new Intent("com.normerio.billieeilishbestsongs.AudioCache.action.DELETE",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    broadcastIntent.putExtra("com.normerio.billieeilishbestsongs.extra.FROM_URI", item.url);
                                    startService(broadcastIntent);
                                }
                                else {
                                    cacheService.deleteCachedFile(item.url);
                                }
                            }
                        }
                        break;
                    default:
                        return super.onContextItemSelected(menuItem);
                }
            }
            else if (playlist != null) {
                AudioItem item = playlist.getItem(itemPos);
                if (item != null) {
                    pendingTrackInfoItem = item;
                    showDialog(3);
                }
            }
            return true;
        }
        return super.onContextItemSelected(menuItem);
    }

    /**
     * Shuffle entries leave fullyHandled false, so the superclass also sees them. Repeat entries
     * count as handled only when a playlist exists. Share prefers the title and shareable URL of
     * the service's current track, and falls back to the playlist's current item and then to the
     * theme name.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        // If true, event was fully handled, so true should be returned to indicate that the
        // menu event should not be passed on to other handlers.
        boolean fullyHandled = false;
        switch (menuItem.getItemId()) {
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();

                getAnalyticsEvent();
                getActivityTitleForAnalytics();

                fullyHandled = true;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    fullyHandled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    fullyHandled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    fullyHandled = true;
                }
                break;
            // This entry always shows the no-current-track toast and moves nothing.
            case R.id.goto_current_track:
                fullyHandled = true;
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                fullyHandled = true;
                break;
            case R.id.share:
                String nowPlaying = "";
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getTrackTitle();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        nowPlaying = getString(R.string.listening_to, title);
                    }
                    AudioItem item = audioService.getCurrentItem();
                    if (item != null && item.isShareable()) {
                        if (nowPlaying.length() > 0) {
                            nowPlaying += " ";
                        }
                        nowPlaying += item.url;
                    }
                }
                else if (playlist != null &&
                        playlist.getCurrentIndex() != -1) {
                    AudioItem item = playlist.getItem();
                    nowPlaying = buildNowPlayingText(item);
                }

                if (nowPlaying.length() == 0) {
                    String themeName = AppInfo.getThemeName(this, themeIndex);
                    nowPlaying = getString(R.string.listening_to, themeName);
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                startActivity(shareIntent);
                fullyHandled = true;
                break;
        }

        return (fullyHandled || super.onOptionsItemSelected(menuItem));
    }

    /**
     * Checks the shuffle and repeat submenu entries that match the saved or current modes. Repeat
     * defaults to the off entry for any mode other than ALL_TRACKS and ONE_TRACK.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu shuffleMenu = item.getSubMenu();
            if (shuffleMenu != null) {
                Playlist.ShuffleMode mode = getShuffleMode();
                int id = (mode == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off :
                        R.id.shuffle_mode_on;
                MenuItem child = shuffleMenu.findItem(id);
                if (child != null) {
                    child.setChecked(true);
                }
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu repeatMenu = item.getSubMenu();
            if (repeatMenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                int id = R.id.repeat_mode_off;
                switch (mode) {
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                }
                MenuItem child = repeatMenu.findItem(id);
                if (child != null) {
                    child.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Codes 1 to 3 are the tone types that requestStorageAndSetTone used as request codes. A grant
     * starts the service for the pending track, and a refusal does nothing. The pending request is
     * cleared after every result, including codes passed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Dialog 2 shows track info and dialog 3 shows fetch progress. These are managed dialogs,
     * built once here and prepared again in onPrepareDialog each time they are shown.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            case 2:
                dialog = createTrackInfoDialog();
                break;
            case 3:
                dialog = createGettingTrackInfoDialog();
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    /**
     * For dialog 2, each section is shown or hidden by whether its text exists, and the
     * description is scrolled back to its saved offset. For dialog 3, preparing the dialog is what
     * starts the info fetch.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case 2:
                if (showingTrackInfo && trackInfoView != null) {
                    TextView tv = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (tv != null) {
                        String text = trackInfoTitle;
                        if (text == null || text.length() == 0) {
                            text = getString(R.string.track_has_no_title);
                        }
                        tv.setText(text);
                    }
                    View sub = null;
                    View line = null;
                    sub = trackInfoView.findViewById(R.id.artist_heading);
                    line = trackInfoView.findViewById(R.id.artist_line);
                    tv = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (sub != null) {
                            sub.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoArtist);
                            tv.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (sub != null) {
                            sub.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }
                    sub = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    tv = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (sub != null) {
                            sub.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoAlbum);
                            tv.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (sub != null) {
                            sub.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }
                    sub = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    tv = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (sub != null) {
                            sub.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoYear);
                            tv.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (sub != null) {
                            sub.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }
                    sub = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    tv = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (sub != null) {
                            sub.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoShoutcast);
                            tv.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (sub != null) {
                            sub.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }
                    sub = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    tv = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (sub != null) {
                            sub.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoDescription);
                            tv.setVisibility(View.VISIBLE);

                            // Scroll the view back to the last scroll position. The post() is necessary to
                            // ensure that scrolling gets done only after the scroll view has been laid out
                            final ScrollView scroll = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if (scroll != null) {
                                scroll.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scroll.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else {
                        if (sub != null) {
                            sub.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case 3:
                // Live streams get stats unless their URL is the one recorded as giving none, in
                // which case empty stats are shown at once. Other items read metadata from a
                // packaged asset or from their URL. All paths end by removing dialog 3 and showing
                // dialog 2 through uiHandler.
                final AudioItem item = pendingTrackInfoItem;
                if (item != null) {
                    if (item.source.isLive()) {
                        if (isNewHtml(item.url)) {
                            pendingTrackInfoItem = item;
                            StreamTrackInfoTask.Listener listener = new StreamTrackInfoTask.Listener() {
                                @Override
                                public void onStatsReady(StreamStats stats) {
                                    if (stats == null) {
                                        // Don't ask this stream for its stats again
                                        lastBadHtml = item.url;
                                    }
                                    onTrackInfoReady(item, stats);
                                }
                            };
                            StreamTrackInfoTask task = new StreamTrackInfoTask(listener);
                            trackInfoTask = task;
                            task.execute(item.url);
                        }
                        else {
                            onTrackInfoReady(item, StreamStats.empty());
                        }
                    }
                    else {
                        pendingTrackInfoItem = item;
                        // The listener clears the task and pending item at once and does the
                        // dialog work on uiHandler, so it runs on the main thread whatever thread
                        // calls the listener.
                        TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
                            @Override
                            public void onMetadataReady(final String title, final String artist,
                                                        final String album, final String year) {
                                trackInfoTask = null;
                                pendingTrackInfoItem = null;
                                if (uiHandler != null) {
                                    uiHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(3);
                                            // The fetched title is used when non-empty, otherwise
                                            // the item's own title. The stats section is blanked
                                            // because metadata tracks have none.
                                            trackInfoTitle = (title != null && title.length() > 0) ? title : item.title;
                                            trackInfoArtist = artist;
                                            trackInfoAlbum = album;
                                            trackInfoYear = year;
                                            trackInfoShoutcast = "";
                                            trackInfoDescription = item.description;
                                            trackInfoScrollY = 0;
                                            showingTrackInfo = true;
                                            showDialog(2);
                                        }
                                    });
                                }
                            }
                        };
                        // Asset paths are "folder/url" when the playlist has a folder, and the
                        // bare url otherwise. If openFd fails with IOException, the fetch state is
                        // cleared and the progress dialog swapped for an error toast.
                        if (item.isAsset()) {
                            AssetTrackInfoTask task = new AssetTrackInfoTask(listener);
                            trackInfoTask = task;

                            try {
                                String url = item.url;
                                String folder = playlist.folder;
                                String path = (folder != null && !"".equals(folder)) ? folder + "/" + url : url;
                                task.execute(getAssets().openFd(path));
                            }
                            catch (IOException e) {
                                e.printStackTrace();
                                trackInfoTask = null;
                                pendingTrackInfoItem = null;
                                if (uiHandler != null) {
                                    uiHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(3);
                                            Toast.makeText(Audio594721.this, R.string.error_could_not_get_selected_item,
                                                    Toast.LENGTH_LONG).show();
                                        }
                                    });
                                }
                            }
                        }
                        else {
                            UrlTrackInfoTask task = new UrlTrackInfoTask(listener);
                            trackInfoTask = task;
                            task.execute(item.url);
                        }
                    }
                }
                else {
                    // With no pending item, for example after recreation with nothing being
                    // fetched, the progress dialog is removed right after showDialog finishes.
                    if (uiHandler != null) {
                        uiHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(3);
                            }
                        });
                    }
                }
                break;
        }
    }

    /**
     * The inflated view is kept in trackInfoView, because onPrepareDialog fills it and
     * onSaveInstanceState reads its scroll offset. OK and cancel both mark the dialog closed.
     */
    private Dialog createTrackInfoDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        LayoutInflater inflater = LayoutInflater.from(this);
        trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
        builder.setView(trackInfoView);
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                showingTrackInfo = false;
            }
        });
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                showingTrackInfo = false;
            }
        });

        return builder.create();
    }

    /**
     * Cancelling stops and forgets the fetch, then removes dialog 3 so the next showDialog(3)
     * builds it again. This happens only while a task is recorded.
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
                    pendingTrackInfoItem = null;
                    removeDialog(3);
                }
            }
        });

        return progressDialog;
    }

    /**
     * Stats count as present only when they are not null and are not the very object
     * StreamStats.empty() returns. The title is then the item title, two line breaks and the song
     * title, when one exists. The stats text lists status (online when online is non-zero),
     * current and unique listeners, peak, maximum and bitrate. Artist, album and year are always
     * blanked.
     */
    private void setStreamTrackInfo(AudioItem item, StreamStats stats) {
        String s;
        if (stats != null && stats != StreamStats.empty()) {
            String endl = System.getProperty("line.separator");

            trackInfoTitle = (stats.getSongTitle().length() > 0) ?
                    item.title + endl + endl + stats.getSongTitle() : item.title;

            int resId = stats.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline;
            s = getString(resId) + endl;
            s += getString(R.string.metadata_current_listeners,
                    stats.currentListeners, stats.uniqueListeners) + endl;
            s += getString(R.string.metadata_peak_listeners,
                    stats.peakListeners) + endl;
            s += getString(R.string.metadata_max_listeners,
                    stats.maxListeners) + endl;
            s += getString(R.string.metadata_bitrate,
                    stats.bitrate);
        }
        else {
            trackInfoTitle = item.title;
            s = "";
        }
        trackInfoShoutcast = s;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Clears the fetch state at once, then posts the dialog switch to the main thread and resets
     * the scroll offset. The final isNewHtml call discards its result.
     */
    private void onTrackInfoReady(final AudioItem item, final StreamStats stats) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;

        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    Audio594721.this.removeDialog(3);

                    setStreamTrackInfo(item, stats);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;

                    // Display the track info in a dialog
                    Audio594721.this.showDialog(2);

                    isNewHtml(item.url);
                }
            });
        }
    }

    /**
     * Playback mode is read before anything else. The playback service is bound only when neither
     * bound nor being bound, while the cache service is bound on every start. The three receivers
     * are registered with LocalBroadcastManager, so they get only this app's local broadcasts.
     * updatePlayerUi runs right away and may show the idle state until the connection callback
     * refreshes it.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlaybackMode(this);

        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;

            Intent i = new Intent("com.normerio.billieeilishbestsongs.audio.action.START", null, this, AudioService.class);
            i.putExtra("com.normerio.billieeilishbestsongs.extra.PLAYER_TYPE", 0);
            bindService(i, playbackConnection, Context.BIND_AUTO_CREATE);
        }

        // The cache service is bound on every start and unbound on every stop.
        bindService(new Intent("com.normerio.billieeilishbestsongs.AudioCache.action.START", null, this,
                AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.normerio.billieeilishbestsongs.broadcast.STATE_CHANGED");
            filter.addAction("com.normerio.billieeilishbestsongs.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.normerio.billieeilishbestsongs.broadcast.POSITION_CHANGED");
            filter.addAction("com.normerio.billieeilishbestsongs.broadcast.TRACK_CHANGED");
            filter.addAction("com.normerio.billieeilishbestsongs.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("com.normerio.billieeilishbestsongs.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.normerio.billieeilishbestsongs.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.normerio.billieeilishbestsongs.Audio594721.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.normerio.billieeilishbestsongs.Audio594721.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.normerio.billieeilishbestsongs.Audio594721.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.normerio.billieeilishbestsongs.Audio594721.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.normerio.billieeilishbestsongs.Audio594721.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Update the UI
        updatePlayerUi();
    }

    /**
     * An expandable playlist is saved unless the manager is already saving or expanding. A running
     * cache sync is cancelled, both services are unbound and all receivers removed. The cached
     * title view and seek bar are dropped, which also ends the progressUpdater chain, and the
     * spinner is hidden.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable && !Audio594721_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylistFile();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // The cache service may be gone once unbound, so its reference is dropped.
        unbindService(cacheConnection);
        cacheBound = false;
        cacheService = null;

        // Unbinding, also a binding whose connection has not arrived yet, resets both flags, so
        // the next onStart binds again.
        if (serviceBound || serviceBinding) {
            unbindService(playbackConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        trackTitleView = null;
        seekBar = null;

        hideRefreshAction();
    }

    /**
     * Any running info fetch is cancelled so its listener does not open dialogs on a destroyed
     * activity.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;

        audioService = null;

        super.onDestroy();
    }

    /**
     * The list position is saved on every pause, so restoreListPosition finds it after the next
     * playlist refresh.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListPosition();
        retainingConfig = false;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Records that a configuration-change instance is being retained, and then defers to the
     * superclass.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Keys here must match those onCreate reads. The description scroll offset is taken from the
     * live dialog view, and only while the dialog is showing.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        if (pendingTrackInfoItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);

        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo && trackInfoView != null) {
            View scroll = trackInfoView.findViewById(R.id.scrollview);
            if (scroll != null) {
                trackInfoScrollY = scroll.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

        savedInstanceState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    /**
     * Only expandable playlists react. An EXPANDED status from the manager starts a new expansion
     * and returns; a SAVED status reloads the file, accepting up to a day's age.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        // Update the playlist if necessary
        if (playlistExpandable) {
            AdHelper.resume();

            PlaylistStatus status = Audio594721_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylistFile(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    /**
     * The adapter is created once, with this activity as its tap and menu listener, and later only
     * has its playlist replaced. The scroll position and cache sync are then restored. A pending
     * auto-play starts only when the service is preparing, or is paused on another playlist.
     * autoPlayTrackIndex is cleared either way, and pendingAutoPlay whenever a playlist and
     * service exist.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio594721));
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListPosition();
        startCacheSync();

        if (playlist != null && audioService != null) {
            if (autoPlayTrackIndex >= 0) {
                boolean isSamePlaylist = (playlist.isSamePlaylist(audioService.getPlaylist()));
                if (audioService.isPreparing() || (audioService.isPaused() && !isSamePlaylist)) {
                    // Start playback again
                    playTrackAt(autoPlayTrackIndex);
                }
                autoPlayTrackIndex = -1;
            }
            else {
                if (!pendingAutoPlay) {
                    return;
                }
                boolean isSamePlaylist = (playlist.isSamePlaylist(audioService.getPlaylist()));
                if (audioService.isPreparing() || (audioService.isPaused() && !isSamePlaylist)) {
                    // Start playback again
                    playTrackAt(0);
                }
            }
            pendingAutoPlay = false;
        }
    }

    /**
     * Every broadcast is ignored while the service is on another playlist. STATE_CHANGED passes
     * the state name to valueOf, which throws for a missing or unknown name. Preparing shows the
     * new title and resets the position. Stopped resets and clears the title. Playing refreshes
     * all controls. Paused starts the blink. The rows are then redrawn.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isCurrentPlaylistPlaying()) {
                return;
            }

            if ("com.normerio.billieeilishbestsongs.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.normerio.billieeilishbestsongs.extra.STATE");
                intent.getIntExtra("com.normerio.billieeilishbestsongs.extra.PLAYER_TYPE", 0);
                AudioService.PlayerState state = AudioService.PlayerState.valueOf(stateName);
                switch (state) {
                    case Preparing:
                        if (audioService != null) {
                            String title = audioService.getTrackTitle();
                            setTrackTitle(title);
                        }
                        updatePlayPauseButtons(true);
                        hideTitleBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        hideTitleBlink();
                        // The title is cleared only when it shows something other than no_track,
                        // so an idle screen keeps its no_track text.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        updatePlayerUi();
                        updatePlayPauseButtons(true);
                        hideTitleBlink();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        startTitleBlink();
                        break;
                    default:
                        break;
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.normerio.billieeilishbestsongs.broadcast.POSITION_CHANGED".equals(action)) {
                // The seek position extra defaults to 0 when the service leaves it out.
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.normerio.billieeilishbestsongs.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormat.format(seekPosition));
                }
            }
            else if ("com.normerio.billieeilishbestsongs.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // An empty now-playing text becomes no_track. While stopped, any other text is
                // replaced by an empty title, unless the title already shows no_track.
                String nowPlayingText = intent.getStringExtra("com.normerio.billieeilishbestsongs.extra.NOW_PLAYING_TEXT");
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                }
                else if (audioService != null && audioService.getPlayerState() ==
                        AudioService.PlayerState.Stopped && statusText != null &&
                        !statusText.equals(getString(R.string.no_track))) {
                    nowPlayingText = "";
                }
                setTrackTitle(nowPlayingText);
            }
            else if ("com.normerio.billieeilishbestsongs.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do here
            }
            else if ("com.normerio.billieeilishbestsongs.broadcast.ERROR".equals(action)) {
                // The service's error message replaces the title. Only a null message is ignored.
                String msg = intent.getStringExtra("com.normerio.billieeilishbestsongs.extra.ERROR_MESSAGE");
                if (msg != null) {
                    setTrackTitle(msg);
                }
            }
        }
    }

    /**
     * Receives nothing, since its onReceive is empty.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Both ringtone results are matched and ignored, so setting a tone gives no feedback on this
     * screen.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.normerio.billieeilishbestsongs.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // Nothing to do here
            }
            else if ("com.normerio.billieeilishbestsongs.SetRingtoneService.ERROR".equals(action)) {
                // Nothing to do here
            }
        }
    }

    /**
     * Playlist manager results. The service's link to the old playlist is recorded before the
     * playlist is replaced. The new playlist then takes the saved modes, is synced to the service,
     * shown, and given to the service when the service was on the old playlist or had none. A
     * loaded playlist is also saved back. A failed load triggers an expansion, and an expansion
     * result or ERROR_EXPANDING hides the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.normerio.billieeilishbestsongs.Audio594721.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // samePlaylist is false when no service is bound, so the later setPlaylist call
                // never runs against a null service.
                boolean samePlaylist = (audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSamePlaylist(playlist)));

                Playlist.RepeatMode savedRepeatMode = getRepeatMode();
                Playlist.ShuffleMode savedShuffleMode = getShuffleMode();
                Playlist pl = Audio594721_PlaylistManager.getCurrentPlaylist();
                if (pl != null) {
                    playlist = pl;
                    playlist.repeatMode = savedRepeatMode;
                    playlist.shuffleMode = savedShuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateModeIndicators();
                    savePlaylistFile();

                    if (samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    updatePlayerUi();

                    if (audioService != null && isCurrentPlaylistPlaying()) {
                        AudioService.PlayerState playState = audioService.getPlayerState();
                        if (playState == AudioService.PlayerState.Paused) {
                            startTitleBlink();
                        }
                    }
                }
            }
            else if ("com.normerio.billieeilishbestsongs.Audio594721.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // With no saved playlist file to load, the playlist is rebuilt by expanding the
                // track resources.
                expandPlaylist();
            }
            else if ("com.normerio.billieeilishbestsongs.Audio594721.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean samePlaylist = (audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSamePlaylist(playlist)));

                Playlist.RepeatMode savedRepeatMode = getRepeatMode();
                Playlist.ShuffleMode savedShuffleMode = getShuffleMode();
                Playlist pl = Audio594721_PlaylistManager.getCurrentPlaylist();
                if (pl != null) {
                    playlist = pl;
                    playlist.repeatMode = savedRepeatMode;
                    playlist.shuffleMode = savedShuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateModeIndicators();

                    if (samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                hideRefreshAction();
            }
            else if ("com.normerio.billieeilishbestsongs.Audio594721.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do here.
            }
            else if ("com.normerio.billieeilishbestsongs.Audio594721.PlaylistManager.broadcast.ERROR".equals(action)) {
                String s = intent.getStringExtra("com.normerio.billieeilishbestsongs.PlaylistManager.extra.STATUS");
                if (s != null) {
                    // valueOf throws if the status name matches no PlaylistStatus constant. Only
                    // ERROR_EXPANDING changes the UI.
                    PlaylistStatus status = PlaylistStatus.valueOf(s);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Runs CacheSyncTask once the cache service is connected and a playlist exists. A task still
     * running is cancelled first, so onStop can cancel the one that runs.
     */
    private void startCacheSync() {
        // Both cacheConnection and refreshPlaylistView call this. Whichever runs second finds both
        // the service and the playlist and starts the sync.
        if (cacheService != null && playlist != null) {
            if (cacheSyncTask != null) {
                cacheSyncTask.cancel(true);
            }
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = this;
            cacheSyncTask.execute();
        }
    }

    /**
     * The activity field must be set before execute, because doInBackground reads the activity's
     * playlist, services and cache state from the background thread. The result is a Boolean
     * telling onPostExecute whether any row's cache state changed.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio594721 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean updateUI = false;

            Playlist playlist = activity.playlist;
            if (playlist != null && activity.cacheService != null) {
                boolean keepCached = CacheSettings.isKeepCached();
                boolean autoDownload = CacheSettings.isAutoDownload();

                if (activity.audioService != null) {
                    // The details of the current song are needed to update its play state.
                    boolean isCurrentPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // For another playlist, the current item is AudioItem.empty(), so no row
                    // matches as the current track.
                    AudioItem currentItem = (isCurrentPlaylist) ? activity.audioService.getCurrentItem() :
                            AudioItem.empty();
                    int size = activity.playlist.size();
                    // isCancelled is checked on every item, so cancel(true) from onStop or a new
                    // sync ends the loop early.
                    for (int pos = 0; pos < size && !isCancelled(); ++pos) {
                        AudioItem item = activity.playlist.getItem(pos);
                        if (item != null) {
                            String url = item.url;
                            boolean isCurrentTrack = item.isSameTrack(currentItem);
                            if (activity.cacheService.hasEntry(url)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(url);
                                // A pinned entry stays pinned only while keep-cached is on and the
                                // file exists on disk; otherwise it is unpinned.
                                if (cacheItem.pinned) {
                                    // Was pinned, check if item still needs to be pinned
                                    if (!(keepCached && activity.isCachedFile(url))) {
                                        activity.cacheService.setItemFlag(url, false);
                                        updateUI = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (keepCached && activity.isCachedFile(url)) {
                                        activity.cacheService.setItemFlag(url, true);
                                    } else {
                                        activity.cacheService.setItemState(url, CacheItem.CacheState.NONE);
                                    }
                                    updateUI = true;
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;

                                // When auto-download is on, a QUEUED entry starts its download,
                                // but only for playable tracks that are not live streams.
                                if (autoDownload && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isPlayable() && !item.source.isLive()) {
                                        // Queue up download
                                        activity.cacheService.downloadFile(item.url);
                                    }
                                }
                                else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
                                        && (!isCurrentPlaylist || !isCurrentTrack)) {
                                    activity.cacheService.setItemState(url, CacheItem.CacheState.STOPPED);
                                    updateUI = true;
                                }
                            }

                            // The current track of this playlist is marked STREAMING or PLAYING
                            // while playing, or PAUSED while paused, even if it has no cache entry
                            // yet.
                            if (isCurrentPlaylist && isCurrentTrack) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setItemState(url, CacheItem.CacheState.STREAMING);
                                    }
                                    else {
                                        activity.cacheService.setItemState(url, CacheItem.CacheState.PLAYING);
                                    }
                                    updateUI = true;
                                }
                                else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setItemState(url, CacheItem.CacheState.PAUSED);
                                    updateUI = true;
                                }
                            }
                        }
                    }
                } else {
                    // The audio service is not active, so only the cached states are checked
                    int size = activity.playlist.size();
                    for (int pos = 0; pos < size && !isCancelled(); ++pos) {
                        AudioItem item = activity.playlist.getItem(pos);
                        if (item != null) {
                            String url = item.url;
                            if (activity.cacheService.hasEntry(url)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(url);
                                if (cacheItem.pinned) {
                                    // Was pinned, check if item still needs to be pinned
                                    if (!(keepCached && activity.isCachedFile(url))) {
                                        activity.cacheService.setItemFlag(url, false);
                                        updateUI = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (keepCached && activity.isCachedFile(url)) {
                                        activity.cacheService.setItemFlag(url, true);
                                    } else {
                                        activity.cacheService.setItemState(url, CacheItem.CacheState.NONE);
                                    }
                                    updateUI = true;
                                }
                            }
                        }
                    }
                }
            }
            return updateUI;
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Rows are redrawn only for a sync that was not cancelled, reported a change, and can
         * still find the activity's recycler.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean success = (Boolean)result;
            if (!isCancelled() && success && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
