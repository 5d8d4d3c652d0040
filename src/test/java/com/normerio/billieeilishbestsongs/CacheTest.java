/*
 * Tests AudioCacheService together with AudioService through the Audio594721 row menu, with
 * downloads served by a local server started for each test. Services are kept one instance per
 * class in the services map; pump() delivers each started intent to that instance with a rising
 * startId, idles the main looper, and sleeps briefly so download threads can move on, until a
 * condition holds or 15 seconds pass. One local-broadcast receiver records the last segment of
 * every cache and downloader action in heard, which most pump conditions test, so tests clear it
 * before the step they wait on. Static state that outlives a test (the broadcast manager, the
 * cache registry, CacheSettings.keepCached) is reset in setUp.
 */
package com.normerio.billieeilishbestsongs;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import mediaserver.MediaServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The cache jobs of Audio594721's row menu, run against the stand-in media server. Started
 * services are run by pump(), one instance per class, as the system would.
 */
@RunWith(RobolectricTestRunner.class)
public class CacheTest {

    /**
     * Ends in a dot so names like "AudioCache.action.START" can be appended directly.
     */
    private static final String P = "com.normerio.billieeilishbestsongs.";
    /**
     * Used wherever a download has to be still running when it is cancelled.
     */
    private static final String STREAM = "http://localhost:8000/stream";

    private Application app;
    /**
     * One instance per service class, so repeated starts reach the same object, as with a running
     * service.
     */
    private final Map<Class<?>, Service> services = new HashMap<>();
    private final List<String> heard = new ArrayList<>();
    private ActivityController<Audio594721> controller;
    private Audio594721 activity;
    private AudioCacheService cache;
    private AudioService audio;
    /**
     * Shared by pump and the direct onStartCommand calls, so start ids keep rising within a test.
     */
    private int startId;
    /**
     * -1 until a PROGRESS broadcast has been heard.
     */
    private int progressMax = -1;

    @Before
    public void setUp() throws Exception {
        MediaServer.start();
        // The LocalBroadcastManager singleton outlives a test; each test starts with a new one.
        Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        instance.set(null, null);
        // Downloads need mounted external storage; one test unmounts it for a moment to see a
        // request refused.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Every media source reports a 60000 ms duration and no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        // The default for most tests; the sync test turns it off to see downloaded entries
        // unpinned.
        CacheSettings.keepCached = true;
        app = RuntimeEnvironment.getApplication();
        // Registering null clears whatever an earlier test left under these names.
        AudioCacheService.registerCache("audio_cache.dat", null);
        AudioCacheService.registerCache("Audio594721_cache.dat", null);
        // Both services are created before the bind registrations below, because those
        // registrations need their binders.
        audio = (AudioService) service(AudioService.class);
        cache = (AudioCacheService) service(AudioCacheService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                audio.onBind(null));
        // The cache is bound only by an intent with the START action aimed at AudioCacheService,
        // which is how the screen binds it.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(P + "AudioCache.action.START", null, app, AudioCacheService.class),
                new ComponentName(app, AudioCacheService.class), cache.onBind(null));
        IntentFilter filter = new IntentFilter();
        // Listens for every cache broadcast plus the downloader's progress, so heard records each
        // step.
        for (String action : new String[] {"DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "ERROR",
                "LOADED", "SAVED"})
            filter.addAction(P + "AudioCache.broadcast." + action);
        filter.addAction(P + "FileDownloader.broadcast.PROGRESS");
        // The broadcasts carry CATEGORY_DEFAULT, and a filter without it would not match them.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Keeps only the part after the last dot: "...AudioCache.broadcast.DOWNLOADED"
                // becomes "DOWNLOADED".
                String action = intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1);
                if (action.equals("PROGRESS")) {
                    // Registered after the service's receiver, so its notification is up to date.
                    Notification n = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                            .getNotification(R.id.audio_download_notification);
                    progressMax = n.extras.getInt(Notification.EXTRA_PROGRESS_MAX);
                }
                heard.add(action);
            }
        }, filter);
    }

    private Service service(Class<?> type) {
        Service service = services.get(type);
        if (service == null) {
            // asSubclass fails at once if a started component is not a Service.
            service = (Service) Robolectric.buildService(type.asSubclass(Service.class)).create().get();
            services.put(type, service);
        }
        return service;
    }

    /**
     * Runs the started services and the main looper until done holds.
     */
    private void pump(BooleanSupplier done) throws Exception {
        // A real-time limit, since downloads run on other threads; the looper clock is never
        // moved.
        long end = System.currentTimeMillis() + 15000;
        while (!done.getAsBoolean()) {
            // The failure message lists what was heard, to show how far the flow got.
            assertTrue("timed out; heard " + heard, System.currentTimeMillis() < end);
            Intent next;
            while ((next = shadowOf(app).getNextStartedService()) != null)
                service(Class.forName(next.getComponent().getClassName())).onStartCommand(next, 0, ++startId);
            shadowOf(Looper.getMainLooper()).idle();
            // Gives the download threads time to run between rounds.
            Thread.sleep(10);
        }
    }

    private void startScreen() throws Exception {
        // setup() runs create, start and resume, which also binds both services.
        controller = Robolectric.buildActivity(Audio594721.class).setup();
        activity = controller.get();
        final RecyclerView list = activity.findViewById(R.id.recycler);
        // The first load of audio_cache.dat finds no file, which the service reports as ERROR.
        pump(() -> list.getAdapter() != null && list.getAdapter().getItemCount() >= 5
                && (heard.contains("LOADED") || heard.contains("ERROR")));
        // Cleared so later waits see only broadcasts caused by the test itself.
        heard.clear();
    }

    /**
     * The position of the first row whose URL contains text.
     */
    private int row(String text) {
        RecyclerView list = activity.findViewById(R.id.recycler);
        // The loop has no end condition of its own, so the text must occur in some row's URL.
        for (int pos = 0; ; pos++) {
            if (((AudioItem) ((PlaylistAdapter) list.getAdapter()).getItem(pos)).url.contains(text))
                return pos;
        }
    }

    private String url(int pos) {
        RecyclerView list = activity.findViewById(R.id.recycler);
        return ((AudioItem) ((PlaylistAdapter) list.getAdapter()).getItem(pos)).url;
    }

    /**
     * Picks the row menu entry of the group, as a long press and a tap on it would.
     */
    private void menu(int group, int pos) {
        // A real context menu filled for row pos; the first item of the wanted group is picked, as
        // if the user tapped it.
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        activity.onTrackContextMenu(menu, pos);
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (item.getGroupId() == group) {
                activity.onContextItemSelected(item);
                return;
            }
        }
        // Reached when the row's menu does not offer that group at all.
        throw new AssertionError("no menu group " + group);
    }

    private AudioCacheMap saved() throws Exception {
        // Read from disk rather than from the service's memory, so it shows what was actually
        // saved.
        return AudioCacheLoader.read(app, "audio_cache.dat");
    }

    private boolean isSavedAsCached(String url) {
        try {
            return saved().isCached(url);
        } catch (Exception e) {
            // Any read failure, such as a file not yet written, counts as not cached, so a pump on
            // it keeps waiting.
            return false;
        }
    }

    private String download(int pos) throws Exception {
        menu(12, pos);
        // Waits for both broadcasts, so the entry is on disk as well as downloaded.
        pump(() -> heard.contains("DOWNLOADED") && heard.contains("SAVED"));
        return url(pos);
    }

    @Test
    public void downloadIsShownSavedAndLoadedOnTheNextStart() throws Exception {
        startScreen();
        String url = download(row("594721_1"));
        assertTrue(heard.contains("DOWNLOADING"));
        // The progress max taken from the notification equals the downloaded file's length, 4127
        // bytes for this track.
        assertEquals(4127, progressMax);
        File file = new File(cache.getCachedPath(url));
        // The cached file is named after the URL's last path segment and sits in the cache
        // directory.
        assertEquals(new File(cache.getCacheDirectory(), "594721_1.mp3"), file);
        assertEquals(4127, file.length());
        assertTrue(saved().isCached(url));
        assertEquals(CacheItem.CacheState.DOWNLOADED, saved().getState(url));

        // A new process: the registry is empty, and a new cache service loads the file.
        controller.stop();
        AudioCacheService.registerCache("audio_cache.dat", null);
        services.remove(AudioCacheService.class);
        AudioCacheService next = (AudioCacheService) service(AudioCacheService.class);
        next.setActiveFile("audio_cache.dat");
        heard.clear();
        pump(() -> heard.contains("LOADED"));
        assertTrue(next.isCached(url));
        assertEquals(file.getPath(), next.getCachedPath(url));
    }

    /** A second request of a cached track starts nothing, so later downloads are still saved. */
    @Test
    public void aCachedTrackIsAlreadyInCacheAndLaterDownloadsAreSaved() throws Exception {
        startScreen();
        int pos = row("594721_2");
        download(pos);
        heard.clear();
        menu(12, pos);
        pump(() -> heard.contains("ALREADY_IN_CACHE"));
        // The second request for a cached track is answered with ALREADY_IN_CACHE and no new
        // download.
        assertFalse(heard.contains("DOWNLOADING"));
        // An empty URL is refused.
        assertFalse(cache.downloadFile(""));
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        // With storage unmounted, a valid track is refused as well.
        assertFalse(cache.downloadFile(url(row("594721_1"))));
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // With nothing pending, the cache service has left the foreground.
        assertTrue(shadowOf(cache).isForegroundStopped());
        String url = url(row("594721_1"));
        menu(12, row("594721_1"));
        // A later download is still written to disk after the refused requests.
        pump(() -> isSavedAsCached(url));
    }

    @Test
    public void downloadAndPlayPlaysOnceTheFileIsThere() throws Exception {
        startScreen();
        int pos = row("594721_1");
        // Group 11 first downloads the track, and playback starts only once the file exists.
        menu(11, pos);
        pump(() -> heard.contains("DOWNLOADED"));
        assertTrue(new File(cache.getCachedPath(url(pos))).exists());
        pump(() -> audio.isPlaying());
        assertEquals(url(pos), audio.getCurrentItem().url);
    }

    @Test
    public void cancelStopsARunningAndAQueuedDownload() throws Exception {
        startScreen();
        // The endless stream holds the downloader, so the track waits in its queue.
        cache.downloadFile(STREAM);
        pump(() -> heard.contains("DOWNLOADING"));
        int pos = row("594721_1");
        menu(12, pos);
        menu(13, pos);
        cache.cancelDownload(STREAM);
        pump(() -> cache.getCacheItem(STREAM).state == CacheItem.CacheState.CANCELLED
                && cache.getCacheItem(url(pos)).state == CacheItem.CacheState.CANCELLED);
        // Neither the final file nor its ".part" file may remain after a cancel.
        assertFalse(new File(cache.getCachedPath(STREAM)).exists());
        assertFalse(new File(cache.getCachedPath(STREAM) + ".part").exists());
        assertFalse(cache.isCached(STREAM));
        assertFalse(cache.isCached(url(pos)));
    }

    @Test
    public void deleteRemovesTheCachedFile() throws Exception {
        startScreen();
        int pos = row("594721_1");
        String url = download(pos);
        File file = new File(cache.getCachedPath(url));
        // After the group 19 delete, the file is gone and the entry goes back to READY.
        menu(19, pos);
        pump(() -> heard.contains("DELETED"));
        assertFalse(file.exists());
        assertFalse(cache.isCached(url));
        assertEquals(CacheItem.CacheState.READY, cache.getCacheItem(url).state);
    }

    @Test
    public void rowPlaysPausesRewindsAndStops() throws Exception {
        startScreen();
        int pos = row("594721_1");
        // Groups 14, 16, 18, 15 and 17 are picked in turn, each waited on by its visible effect on
        // the player.
        menu(14, pos);
        pump(() -> audio.isPlaying());
        assertEquals(url(pos), audio.getCurrentItem().url);
        menu(16, pos);
        pump(() -> audio.isPaused());
        // Progress and player position are both set to 1500 so that the group 18 choice is seen
        // resetting both to 0.
        cache.setItemProgress(url(pos), 1500);
        audio.seekTo(1500);
        menu(18, pos);
        pump(() -> audio.getPosition() == 0);
        assertEquals(0, cache.getCacheItem(url(pos)).progress);
        menu(15, pos);
        pump(() -> audio.isPlaying());
        menu(17, pos);
        pump(() -> audio.getPlayerState() == AudioService.PlayerState.Stopped);
    }

    @Test
    public void anHtmlReplyIsRefused() throws Exception {
        startScreen();
        String page = "http://localhost:8000/page.html";
        // The server's HTML reply ends in ERROR before any DOWNLOADING is broadcast, and no file
        // is kept.
        cache.downloadFile(page);
        pump(() -> heard.contains("ERROR"));
        assertEquals(CacheItem.CacheState.ERROR, cache.getCacheItem(page).state);
        assertFalse(heard.contains("DOWNLOADING"));
        assertFalse(new File(cache.getCachedPath(page)).exists());
    }

    @Test
    public void theUpdaterRecordsADownloadForAnotherCacheFile() throws Exception {
        startScreen();
        int pos = row("594721_2");
        menu(12, pos);
        // The active file changes before the download ends.
        cache.setActiveFile("other_cache.dat");
        pump(() -> heard.contains("DOWNLOADED"));
        // The finished download is not in the new active map, but it is still written to
        // audio_cache.dat with its state and path.
        assertFalse(cache.hasEntry(url(pos)));
        pump(() -> isSavedAsCached(url(pos)));
        assertEquals(CacheItem.CacheState.DOWNLOADED, saved().getState(url(pos)));
        assertEquals(cache.getCacheDirectory() + "/594721_2.mp3", saved().getPath(url(pos)));
    }

    /** Downloads started for the previous cache file still end when cancelled or failed. */
    @Test
    public void downloadsOfThePreviousCacheFileEndAfterASwitch() throws Exception {
        startScreen();
        String missing = "http://localhost:8000/tracks/missing.mp3";
        cache.downloadFile(STREAM);
        pump(() -> heard.contains("DOWNLOADING"));
        // A download that will fail and a cancelled one are both left over from the old active
        // file; both must stop being pending, after which the service leaves the foreground.
        cache.downloadFile(missing);
        cache.cancelDownload(STREAM);
        cache.setActiveFile("next_cache.dat");
        pump(() -> !cache.isPendingDownload(STREAM) && !cache.isPendingDownload(missing));
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    /** Entries made before the first active file are kept, and a save of another file writes that file's cache. */
    @Test
    public void earlyEntriesAreKeptAndASaveWritesTheNamedCache() throws Exception {
        String old = "http://localhost:8000/tracks/old.mp3";
        // A map with one QUEUED entry is written to audio_cache.dat before any active file is set.
        AudioCacheMap other = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
        other.setState(old, CacheItem.CacheState.QUEUED);
        AudioCacheSaver.write(app, "audio_cache.dat", other);
        // An entry made in memory before the load must survive the merge with the file's entries.
        cache.setItemState(STREAM, CacheItem.CacheState.QUEUED);
        cache.setActiveFile("audio_cache.dat");
        pump(() -> heard.contains("LOADED"));
        assertTrue(cache.hasEntry(old));
        assertTrue(cache.hasEntry(STREAM));

        // With other_cache.dat registered, SAVE_CACHE naming it writes that map rather than the
        // active one, so STREAM is absent from the file.
        AudioCacheService.registerCache("other_cache.dat", other);
        cache.onStartCommand(new Intent(P + "AudioCache.action.SAVE_CACHE")
                .putExtra(P + "extra.FILENAME", "other_cache.dat"), 0, ++startId);
        pump(() -> heard.contains("SAVED"));
        assertFalse(AudioCacheLoader.read(app, "other_cache.dat").contains(STREAM));
        assertEquals(other, AudioCacheService.getCache("other_cache.dat"));
        // Unregistered so this entry does not leak into later tests through the static registry.
        AudioCacheService.registerCache("other_cache.dat", null);
    }

    @Test
    public void theOldCacheFileIsMergedOnceAndDeleted() throws Exception {
        AudioCacheMap old = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
        old.setState("http://localhost:8000/tracks/old.mp3", CacheItem.CacheState.QUEUED);
        // The older file, Audio594721_cache.dat, is merged when the screen starts and then
        // deleted.
        AudioCacheSaver.write(app, "Audio594721_cache.dat", old);
        startScreen();
        pump(() -> !app.getFileStreamPath("Audio594721_cache.dat").exists());
        assertEquals(CacheItem.CacheState.QUEUED, cache.getCacheItem("http://localhost:8000/tracks/old.mp3").state);
        download(row("594721_1"));
        // The merged entry is kept when a later download saves audio_cache.dat.
        assertTrue(saved().contains("http://localhost:8000/tracks/old.mp3"));

        AudioCacheSaver.write(app, "Audio594721_cache.dat", old);
        // Calling loadAndMerge again, with the file written anew, starts no service.
        cache.loadAndMerge("Audio594721_cache.dat");
        assertEquals(null, shadowOf(app).getNextStartedService());
    }

    @Test
    public void syncFollowsTheSettingsAndThePlayer() throws Exception {
        startScreen();
        String kept = download(row("594721_1"));
        String gone = url(row("594721_2"));
        // The second row is flagged and row 1 is marked PLAYING although it is not the track that
        // plays.
        cache.setItemFlag(gone, true);
        cache.setItemState(url(1), CacheItem.CacheState.PLAYING);
        menu(14, row("594721_2"));
        pump(() -> audio.isPlaying());
        final boolean[] redrawn = {false};
        ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter()
                .registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
                    @Override
                    public void onChanged() {
                        redrawn[0] = true;
                    }
                });
        // A stop and start of the screen runs a sync; the test waits for the adapter to redraw and
        // row 1 to go to STOPPED.
        controller.stop().start();
        pump(() -> redrawn[0] && cache.getCacheItem(url(1)).state == CacheItem.CacheState.STOPPED);
        assertTrue(cache.isCached(kept));
        // The flagged entry is no longer cached after the sync.
        assertFalse(cache.isCached(gone));
        assertEquals(CacheItem.CacheState.STOPPED, cache.getCacheItem(url(1)).state);
        // A URL track plays as a stream.
        assertEquals(CacheItem.CacheState.STREAMING, cache.getCacheItem(gone).state);

        // Without keep-cached a downloaded entry is unpinned, and on the next run reset.
        CacheSettings.keepCached = false;
        controller.stop().start();
        pump(() -> !cache.isCached(kept));
        controller.stop().start();
        pump(() -> cache.getCacheItem(kept).state == CacheItem.CacheState.NONE);
    }

    @Test
    public void aMissingTrackIsAnError() throws Exception {
        startScreen();
        String missing = "http://localhost:8000/tracks/missing.mp3";
        cache.downloadFile(missing);
        pump(() -> heard.contains("ERROR"));
        // A URL the server cannot serve ends in the ERROR state.
        assertEquals(CacheItem.CacheState.ERROR, cache.getCacheItem(missing).state);
    }
}
