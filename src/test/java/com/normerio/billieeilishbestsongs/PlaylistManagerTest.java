/*
 * Drives each of the three playlist manager services through their LOAD, SAVE, EXPAND and CANCEL
 * intents, and checks both the local broadcasts they send and the status they record. Every test
 * loops over MANAGERS, whose lambdas reach each manager's static current playlist and stored
 * status. start hands an intent to a Robolectric service controller. finish waits for the worker
 * to stop the service, idles the main looper so queued broadcasts reach the receiver, and returns
 * the collected events. Calls must pair start with finish: start builds the controller and
 * registers the receiver only when none is open, and finish tears both down.
 */
package com.normerio.billieeilishbestsongs;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The jobs of the three playlist managers, each started by intent as its screen starts it. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Prefix of every extra key. The managers read FILENAME, MAX_AGE_MILLISECS and the resource id
     * extras under it, and their broadcasts carry STATUS under it.
     */
    private static final String EXTRA = "com.normerio.billieeilishbestsongs.PlaylistManager.extra.";
    /**
     * Suffixes of the broadcast actions the receiver listens for. start joins each one to the
     * manager's prefix plus "broadcast.".
     */
    private static final String[] BROADCASTS = {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED",
            "PLAYLIST_SAVED", "ERROR"};

    /**
     * Pairs one manager service class with accessors for its static state, so each test body is
     * written once and runs against all three.
     */
    private static final class Manager {
        final Class<? extends IntentService> type;
        final String screen;
        final Consumer<Playlist> setCurrent;
        final Supplier<Playlist> current;
        final Function<ContextWrapper, PlaylistStatus> status;

        Manager(Class<? extends IntentService> type, String screen, Consumer<Playlist> setCurrent,
                Supplier<Playlist> current, Function<ContextWrapper, PlaylistStatus> status) {
            this.type = type;
            this.screen = screen;
            this.setCurrent = setCurrent;
            this.current = current;
            this.status = status;
        }

        /**
         * Action and broadcast names are scoped per screen. For example, screen "594727" gives a
         * prefix ending in "Audio594727.PlaylistManager.", to which intent appends "action.LOAD".
         */
        String prefix() {
            return "com.normerio.billieeilishbestsongs.Audio" + screen + ".PlaylistManager.";
        }
    }

    private static final Manager[] MANAGERS = {
            new Manager(Audio594721_PlaylistManager.class, "594721", Audio594721_PlaylistManager::setCurrentPlaylist,
                    Audio594721_PlaylistManager::getCurrentPlaylist, Audio594721_PlaylistManager::readStatus),
            new Manager(Audio594727_PlaylistManager.class, "594727", Audio594727_PlaylistManager::setCurrentPlaylist,
                    Audio594727_PlaylistManager::getCurrentPlaylist, Audio594727_PlaylistManager::readStatus),
            new Manager(Audio594730_PlaylistManager.class, "594730", Audio594730_PlaylistManager::setCurrentPlaylist,
                    Audio594730_PlaylistManager::getCurrentPlaylist, Audio594730_PlaylistManager::readStatus),
    };

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> events = new ArrayList<>();
    /**
     * Records each broadcast as the last dot-separated part of its action, plus ":" and the STATUS
     * extra when one is present. For example, an action ending in "broadcast.PLAYLIST_NOT_LOADED"
     * with STATUS "STALE" becomes "PLAYLIST_NOT_LOADED:STALE".
     */
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            final String status = intent.getStringExtra(EXTRA + "STATUS");
            events.add(action.substring(action.lastIndexOf('.') + 1) + (status != null ? ":" + status : ""));
        }
    };
    /**
     * Non-null only between start and finish. start reuses it, so several intents can go to the
     * same running service.
     */
    private ServiceController<? extends IntentService> service;
    /**
     * Grows by one for every started command and is never reset. finish can therefore wait for
     * stopSelf with the id of the last intent.
     */
    private int startId;

    @Before
    public void noCurrentPlaylists() throws Exception {
        // Screens left open by other test classes would answer the managers' broadcasts.
        Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
        // With the singleton field cleared, LocalBroadcastManager.getInstance builds a fresh
        // instance that has no receivers registered.
        instance.setAccessible(true);
        instance.set(null, null);
        // Each test starts with no current playlist in any manager, because that static state
        // outlives a single test.
        for (Manager m : MANAGERS) {
            m.setCurrent.accept(null);
        }
    }

    @Test
    public void saveThenLoadGivesTheSamePlaylistFresh() throws Exception {
        for (Manager m : MANAGERS) {
            final Playlist saved = fromArrays(m);
            m.setCurrent.accept(saved);
            // SAVE writes the current playlist under the given file name and records SAVED as the
            // status.
            assertEquals(asList("PLAYLIST_SAVED"), run(m, intent(m, "SAVE").putExtra(EXTRA + "FILENAME", "p.json")));
            assertEquals(PlaylistStatus.SAVED, m.status.apply(app));

            // Clearing the current playlist first proves that the load replaced it, rather than
            // leaving the saved object in place.
            m.setCurrent.accept(null);
            // A max age of 86400000 ms, one day, keeps the file just written well inside the
            // limit, so the load reports FRESH.
            assertEquals(asList("PLAYLIST_LOADED"), run(m, load(m, "p.json", 86400000L)));
            assertEquals(PlaylistStatus.FRESH, m.status.apply(app));
            final Playlist loaded = m.current.get();
            assertTrue(loaded.matches(saved));
            // The folder is checked on its own as well as through matches.
            assertEquals(saved.folder, loaded.folder);
        }
    }

    @Test
    public void loadPastTheMaxAgeIsStale() throws Exception {
        for (Manager m : MANAGERS) {
            new Playlist.PlaylistStore(fromArrays(m)).save(app, "old.json");
            // Sleeping 20 ms makes the file older than the 5 ms max age given to the load, so the
            // manager must refuse it as STALE.
            Thread.sleep(20);
            assertEquals(asList("PLAYLIST_NOT_LOADED:STALE"), run(m, load(m, "old.json", 5L)));
            // A stale file is not loaded, so the current playlist stays null.
            assertNull(m.current.get());
        }
    }

    @Test
    public void loadOfAMissingFileIsNotFound() throws Exception {
        for (Manager m : MANAGERS) {
            // A max age of 0 does not make a file stale; the bad-file and cancel tests also pass 0
            // and reach the read. The only outcome here is NOT_FOUND.
            assertEquals(asList("PLAYLIST_NOT_LOADED:NOT_FOUND"), run(m, load(m, "none.json", 0L)));
            assertEquals(PlaylistStatus.NOT_FOUND, m.status.apply(app));
        }
    }

    @Test
    public void loadWithAnEmptyFileNameIsAnError() throws Exception {
        for (Manager m : MANAGERS) {
            // An empty name is reported through the ERROR broadcast, not PLAYLIST_NOT_LOADED as
            // for the missing and unparsable files, yet the stored status is still ERROR_LOADING.
            assertEquals(asList("ERROR:ERROR_LOADING"), run(m, load(m, "", 0L)));
            assertEquals(PlaylistStatus.ERROR_LOADING, m.status.apply(app));
        }
    }

    /** A file that is no saved playlist is an error, so the screen builds its playlist afresh. */
    @Test
    public void loadOfAFileThatIsNoPlaylistIsAnError() throws Exception {
        for (Manager m : MANAGERS) {
            // A truncated JSON array: the file exists, but it cannot be parsed as a saved
            // playlist.
            Files.write(app.getFileStreamPath("bad.json").toPath(), "[1, 2".getBytes("UTF-8"));
            assertEquals(asList("PLAYLIST_NOT_LOADED:ERROR_LOADING"), run(m, load(m, "bad.json", 0L)));
            assertEquals(PlaylistStatus.ERROR_LOADING, m.status.apply(app));
        }
    }

    /** A running AudioService that holds the playlist goes on with the expanded one. */
    @Test
    public void expandReadsThePlaylistFileThenSaves() throws Exception {
        for (Manager m : MANAGERS) {
            final Playlist.Builder builder = new Playlist.Builder(app);
            // Folder, repeat mode and id are set by hand, so the test can check that expanding
            // keeps all three.
            builder.folder = "Audio" + m.screen + "/playlist_0";
            builder.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
            builder.playlistId = "screen" + m.screen;
            m.setCurrent.accept(builder.build());
            // An AudioService holding this very playlist object lets the test check that the
            // expanded playlist is handed over to it.
            final ServiceController<AudioService> audio = Robolectric.buildService(AudioService.class).create();
            audio.get().setPlaylist(m.current.get());

            final Intent expand = intent(m, "EXPAND").putExtra(EXTRA + "FILENAME", "e.json")
                    .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
            // Each resource id extra is named after its array. For example, FILES_RES_ID gets the
            // screen's "_track_files" array, while TRACK_TYPES takes the array named "types".
            for (String array : new String[]{"FILES", "TITLES", "DESCRIPTIONS", "TRACK_TYPES"}) {
                expand.putExtra(EXTRA + array + "_RES_ID", array(m, array.equals("TRACK_TYPES") ? "types" : array.toLowerCase()));
            }
            // SAVE_AFTER_EXPANDING makes the single EXPAND intent send two broadcasts, in this
            // order.
            assertEquals(asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), run(m, expand));

            final Playlist expanded = m.current.get();
            assertEquals("screen" + m.screen, expanded.id);
            assertEquals(builder.folder, expanded.folder);
            assertEquals(Playlist.RepeatMode.ALL_TRACKS, expanded.repeatMode);
            final String tracks = "http://localhost:8000/tracks/" + m.screen;
            // The five URLs the expanded playlist must hold, in order. The last two carry the
            // screen name, so each manager must have read its own arrays.
            assertEquals(asList("track1.mp3", "track2.mp3", "http://localhost:8000/stream", tracks + "_1.mp3", tracks + "_2.mp3"),
                    urls(expanded));
            assertTrue(expanded.getItem(0).isAsset());
            assertTrue(expanded.getItem(2).source.isLive());
            assertTrue(expanded.getItem(4).isShareable());
            assertTrue(app.getFileStreamPath("e.json").length() > 0);
            // The service must hold the same instance, not merely an equal one: its playlist is
            // replaced by the manager's expanded object.
            assertSame(expanded, audio.get().getPlaylist());
            audio.destroy();
        }
    }

    @Test
    public void expandWithoutACurrentPlaylistIsAnError() throws Exception {
        for (Manager m : MANAGERS) {
            // Only the action is sent. With the current playlist cleared in setup, the manager
            // answers ERROR with ERROR_EXPANDING.
            assertEquals(asList("ERROR:ERROR_EXPANDING"), run(m, intent(m, "EXPAND")));
        }
    }

    @Test
    public void saveWithoutACurrentPlaylistIsAnError() throws Exception {
        for (Manager m : MANAGERS) {
            assertEquals(asList("ERROR:ERROR_SAVING"), run(m, intent(m, "SAVE").putExtra(EXTRA + "FILENAME", "p.json")));
            assertEquals(PlaylistStatus.ERROR_SAVING, m.status.apply(app));
        }
    }

    /** The load blocks on a named pipe until the test writes a good playlist into it after the cancel. */
    @Test
    public void cancelDiscardsALoadUnderWay() throws Exception {
        for (Manager m : MANAGERS) {
            new Playlist.PlaylistStore(fromArrays(m)).save(app, "good.json");
            // A named pipe makes the load's read block until something writes into it, which holds
            // the worker inside the load.
            final File pipe = app.getFileStreamPath("slow.json");
            pipe.delete();
            // Needs the mkfifo command on the machine running the tests; exit code 0 means the
            // pipe was made.
            assertEquals(0, new ProcessBuilder("mkfifo", pipe.getPath()).start().waitFor());

            start(m, load(m, "slow.json", 0L));
            // Polls up to 500 times at 10 ms, about five seconds, until the manager records
            // LOADING, so the cancel arrives while the read is blocked.
            for (int i = 0; i < 500 && m.status.apply(app) != PlaylistStatus.LOADING; i++) {
                Thread.sleep(10);
            }
            // The cancel goes to the same running service while the load is still blocked on the
            // pipe.
            start(m, intent(m, "CANCEL"));
            // Opening the pipe for writing unblocks the reader. The bytes form a valid saved
            // playlist, so only the cancel can explain a failed load.
            try (FileOutputStream out = new FileOutputStream(pipe)) {
                out.write(Files.readAllBytes(app.getFileStreamPath("good.json").toPath()));
            }
            // finish waits for the stop id of the CANCEL intent, the last one started.
            assertEquals(asList("ERROR:CANCELLED_LOADING"), finish());
            assertNull(m.current.get());
        }
    }

    /**
     * Looks up an array resource by name. For example, screen "594721" with name "files" gives
     * "Audio594721_track_files". getIdentifier returns 0 when no such resource exists.
     */
    private int array(Manager m, String name) {
        return app.getResources().getIdentifier("Audio" + m.screen + "_track_" + name, "array", app.getPackageName());
    }

    private Playlist fromArrays(Manager m) {
        final Playlist.Builder builder = new Playlist.Builder(app);
        builder.folder = "Audio" + m.screen + "/playlist_0";
        builder.playlistId = "screen" + m.screen;
        return builder.addTracks(app, array(m, "files"), array(m, "titles"), array(m, "descriptions"), array(m, "types")).build();
    }

    private static List<String> urls(Playlist playlist) {
        final List<String> urls = new ArrayList<>();
        for (int i = 0; i < playlist.size(); i++) {
            urls.add(playlist.getUrl(i));
        }
        return urls;
    }

    private Intent intent(Manager m, String action) {
        // An explicit intent: the component is the manager class, and the action only selects the
        // job.
        return new Intent(m.prefix() + "action." + action, null, app, m.type);
    }

    private Intent load(Manager m, String filename, long maxAgeMillis) {
        return intent(m, "LOAD").putExtra(EXTRA + "FILENAME", filename).putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAgeMillis);
    }

    private List<String> run(Manager m, Intent intent) throws InterruptedException {
        start(m, intent);
        return finish();
    }

    /**
     * The first call builds and creates the service with this intent and registers the receiver
     * for all five broadcasts. Later calls before finish reuse both.
     */
    private void start(Manager m, Intent intent) {
        if (service == null) {
            service = Robolectric.buildService(m.type, intent).create();
            final IntentFilter filter = new IntentFilter();
            for (String broadcast : BROADCASTS) {
                filter.addAction(m.prefix() + "broadcast." + broadcast);
            }
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        }
        // Each command gets a new start id, so finish can tell when the last one has been handled.
        service.withIntent(intent).startCommand(0, ++startId);
    }

    /** Waits until the worker has handled the last intent (IntentService then calls stopSelf(startId)). */
    private List<String> finish() throws InterruptedException {
        // Polls up to 1000 times at 10 ms, about ten seconds. IntentService calls stopSelf with
        // the start id of the intent it just handled, so reaching startId means every intent has
        // been handled.
        for (int i = 0; i < 1000 && shadowOf(service.get()).getStopSelfId() != startId; i++) {
            Thread.sleep(10);
        }
        // Broadcasts posted from the worker reach the receiver only when the main looper runs, so
        // it is idled before the events are read.
        shadowOf(Looper.getMainLooper()).idle();
        // Destroying the service and unregistering the receiver lets the next start build a fresh
        // pair for whichever manager comes next in the loop.
        service.destroy();
        service = null;
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        // A copy is returned and the shared list cleared, so the next run starts with no events.
        final List<String> result = new ArrayList<>(events);
        events.clear();
        return result;
    }
}
