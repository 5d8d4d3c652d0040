package com.normerio.billieeilishbestsongs;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import mediaserver.MediaServer;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    private ActivityController<Audio594721> controller;
    private Audio594721 activity;

    @Before
    public void setUp() throws Exception {
        MediaServer.start();
        // An asset's descriptor is known by its offset in the package
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        controller = launch();
        activity = controller.get();
    }

    @After
    public void tearDown() {
        DataSource.reset();
        ShadowPausedAsyncTask.reset();
    }

    /** Starts the screen with both services bound and its playlist in place. */
    static ActivityController<Audio594721> launch() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                Robolectric.buildService(AudioService.class).create().get().onBind(null));
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(
                "com.normerio.billieeilishbestsongs.AudioCache.action.START", null, app, AudioCacheService.class),
                new ComponentName(app, AudioCacheService.class),
                Robolectric.buildService(AudioCacheService.class).create().get().onBind(null));
        ActivityController<Audio594721> controller = Robolectric.buildActivity(Audio594721.class).setup();
        runManager(app);
        return controller;
    }

    /** Runs the playlist manager's requests as its worker thread would, until none is left. */
    static void runManager(Application app) {
        for (boolean ran = true; ran; ) {
            shadowOf(getMainLooper()).idle();
            ran = false;
            for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
                if (i.getComponent().getClassName().equals(Audio594721_PlaylistManager.class.getName())) {
                    Robolectric.buildIntentService(Audio594721_PlaylistManager.class, i).create().get().onHandleIntent(i);
                    ran = true;
                }
            }
        }
    }

    static int find(AudioItem.Source source) {
        Playlist playlist = Audio594721_PlaylistManager.getCurrentPlaylist();
        for (int i = 0; i < playlist.size(); i++) {
            if (playlist.getItem(i).source == source) {
                return i;
            }
        }
        throw new AssertionError("no " + source + " track");
    }

    static AudioItem item(int pos) {
        return Audio594721_PlaylistManager.getCurrentPlaylist().getItem(pos);
    }

    private void askInfo(int pos) {
        RoboMenuItem menuItem = new RoboMenuItem(pos);
        menuItem.setGroupId(6);
        activity.onContextItemSelected(menuItem);
    }

    /** The fetches run on real threads: idle the main looper until dialog 2 shows. */
    private void waitForInfo() throws InterruptedException {
        for (int i = 0; i < 200 && !activity.showingTrackInfo; i++) {
            shadowOf(getMainLooper()).idle();
            Thread.sleep(25);
        }
        assertTrue(activity.showingTrackInfo);
    }

    private String shownTitle() {
        return ((TextView)activity.trackInfoView.findViewById(R.id.title_text)).getText().toString();
    }

    private int assetInfo(String title) throws Exception {
        int pos = find(AudioItem.Source.ASSET);
        AssetFileDescriptor afd = activity.getAssets().openFd(
                Audio594721_PlaylistManager.getCurrentPlaylist().folder + "/" + item(pos).url);
        DataSource source = DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, title);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Band");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "First");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2019");
        askInfo(pos);
        waitForInfo();
        return pos;
    }

    @Test
    public void assetTrackShowsItsMetadataAndDescription() throws Exception {
        int pos = assetInfo("Song Title");
        assertEquals("Song Title", shownTitle());
        assertEquals("The Band", activity.trackInfoArtist);
        assertEquals("First", activity.trackInfoAlbum);
        assertEquals("2019", activity.trackInfoYear);
        assertEquals(item(pos).description, activity.trackInfoDescription);
        assertEquals("", activity.trackInfoShoutcast);
    }

    @Test
    public void urlTrackWithBlankTitleShowsThePlaylistTitle() throws Exception {
        int pos = find(AudioItem.Source.URL);
        DataSource source = DataSource.toDataSource(item(pos).url, new HashMap<String, String>());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Web Artist");
        askInfo(pos);
        waitForInfo();
        assertEquals(item(pos).title, shownTitle());
        assertEquals("Web Artist", activity.trackInfoArtist);
    }

    @Test
    public void liveStreamShowsTheServerStatus() throws Exception {
        // One listener on the stand-in server's stream
        InputStream listener = new URL("http://localhost:8000/stream").openStream();
        try {
            listener.read(new byte[100]);
            int pos = find(AudioItem.Source.LIVE);
            askInfo(pos);
            waitForInfo();
            String title = activity.trackInfoTitle;
            assertTrue(title, title.startsWith(item(pos).title + System.getProperty("line.separator")));
            assertTrue(title, title.length() > item(pos).title.length() + 2);
            String stats = activity.trackInfoShoutcast;
            assertTrue(stats, stats.matches("Stream is online\nListeners: [1-9]\\d* \\([1-9]\\d* unique\\)\n"
                    + "Peak listeners: [1-9]\\d*\nMax listeners: 32\nBitrate: 128 kbps"));
        }
        finally {
            listener.close();
        }
    }

    @Test
    public void streamWithoutStatusShowsTheTitleAndIsNotAskedAgain() throws Exception {
        int pos = find(AudioItem.Source.LIVE);
        item(pos).url = "http://localhost:1/stream";
        askInfo(pos);
        waitForInfo();
        assertEquals(item(pos).title, activity.trackInfoTitle);
        assertEquals("", activity.trackInfoShoutcast);
        activity.removeDialog(2);
        activity.showingTrackInfo = false;

        askInfo(pos);
        assertNull(activity.trackInfoTask);
        waitForInfo();
        assertEquals(item(pos).title, shownTitle());
    }

    @Test
    public void assetThatCannotBeOpenedShowsTheErrorToast() {
        int pos = find(AudioItem.Source.ASSET);
        item(pos).url = "missing.mp3";
        askInfo(pos);
        shadowOf(getMainLooper()).idle();
        assertEquals(activity.getString(R.string.error_could_not_get_selected_item), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.showingTrackInfo);
    }

    @Test
    public void cancellingTheProgressDialogStopsTheTaskAndShowsNothing() {
        List<Runnable> held = new ArrayList<>();
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        askInfo(find(AudioItem.Source.URL));
        TrackInfoTask task = activity.trackInfoTask;
        ShadowDialog.getLatestDialog().cancel();
        shadowOf(getMainLooper()).idle();
        assertTrue(task.isCancelled());
        assertNull(activity.trackInfoTask);
        for (Runnable r : held) {
            r.run();
        }
        shadowOf(getMainLooper()).idle();
        assertFalse(activity.showingTrackInfo);
    }

    @Test
    public void dialogFieldsComeBackAfterRotation() throws Exception {
        assetInfo("");
        String title = activity.trackInfoTitle;
        activity = controller.recreate().get();
        assertTrue(activity.showingTrackInfo);
        // Robolectric keeps shown dialogs apart from the framework's managed ones, so the
        // framework's restore of dialog 2 is done here
        activity.showDialog(2);
        assertEquals("The Band", activity.trackInfoArtist);
        assertEquals(title, shownTitle());
    }

    @Test
    public void fetchCallbackHearsTheErrorCodeThenNull() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/", exchange -> {
            byte[] body = "<html><body>Server busy</body></html>".getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        final List<String> heard = new ArrayList<>();
        StreamTrackInfoTask.FetchCallback callback = new StreamTrackInfoTask.FetchCallback() {
            @Override
            public void onInfo(StreamStats info) {
                heard.add("info " + info);
            }

            @Override
            public void onError(String message, int code) {
                heard.add("error " + code);
            }
        };
        try {
            new StreamTrackInfoTask(callback).execute("http://localhost:" + server.getAddress().getPort() + "/live");
            new StreamTrackInfoTask(callback).execute("http://localhost:1/live");
            for (int i = 0; i < 200 && heard.size() < 4; i++) {
                shadowOf(getMainLooper()).idle();
                Thread.sleep(25);
            }
        }
        finally {
            server.stop(0);
        }
        assertTrue(heard.toString(), heard.indexOf("error -3") >= 0 && heard.indexOf("error -1") >= 0);
        assertEquals(heard.toString(), "info null", heard.get(heard.indexOf("error -3") + 1));
        assertEquals(heard.toString(), "info null", heard.get(heard.indexOf("error -1") + 1));
    }
}
