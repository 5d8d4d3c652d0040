/*
 * Tests the track-info feature of Audio594721 end to end under Robolectric. Each test launches the
 * screen with both services bound and the playlist loaded through its manager, finds a row by its
 * source, picks a row menu entry and waits until the activity reports it is showing track info.
 * Metadata is planted in the shadow MediaMetadataRetriever beforehand, keyed by a DataSource that
 * must equal the one the app builds. The live-stream cases read the status page of the local media
 * server. The static helpers take what they need as arguments and keep no state of their own.
 */
package com.normerio.billieeilishbestsongs;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.widget.TextView;


import com.normerio.billieeilishbestsongs.AudioItem.Source;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import mediaserver.MediaServer;

import static android.media.MediaMetadataRetriever.*;
import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowMediaMetadataRetriever.addMetadata;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    private ActivityController<Audio594721> controller;
    private Audio594721 activity;

    @Before
    public void setUp() throws Exception {
        // Started before launching so the playlist's localhost URLs find a listening server.
        MediaServer.start();
        // An asset's descriptor is known by its offset in the package
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        controller = launch();
        activity = controller.get();
    }

    /** The screen with both services bound and its playlist in place. */
    static ActivityController<Audio594721> launch() {
        Application app = RuntimeEnvironment.getApplication();
        // AudioService's binder is registered by component, so any bind to that component gets it.
        // AudioCacheService's is registered only for its START action intent.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                Robolectric.buildService(AudioService.class).create().get().onBind(null));
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(
                "com.normerio.billieeilishbestsongs.AudioCache.action.START", null, app, AudioCacheService.class),
                new ComponentName(app, AudioCacheService.class),
                Robolectric.buildService(AudioCacheService.class).create().get().onBind(null));
        ActivityController<Audio594721> controller = Robolectric.buildActivity(Audio594721.class).setup();
        // setup() has run create, start and resume, so the playlist requests the activity queued
        // are now waiting for the manager.
        runManager(app);
        return controller;
    }

    /** Runs the manager's requests as its worker thread would. */
    static void runManager(Application app) {
        // Repeats until a pass handles no manager intent, since handling one can post main-thread
        // work that starts another. Start intents for other services are taken off the queue and
        // dropped.
        for (boolean ran = true; ran; ) {
            shadowOf(getMainLooper()).idle();
            ran = false;
            for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
                if (i.getComponent().getClassName().equals(Audio594721_PlaylistManager.class.getName())) {
                    // Called directly on the test thread with a fresh instance per intent, so the
                    // manager's work finishes synchronously before launch returns.
                    Robolectric.buildIntentService(Audio594721_PlaylistManager.class, i).create().get().onHandleIntent(i);
                    ran = true;
                }
            }
        }
    }

    /**
     * Compares sources by identity and returns the first matching row, or -1 when the playlist has
     * none.
     */
    static int find(Source source) {
        Playlist playlist = Audio594721_PlaylistManager.getCurrentPlaylist();
        for (int i = 0; i < playlist.size(); i++) {
            if (playlist.getItem(i).source == source) {
                return i;
            }
        }
        return -1;
    }

    static AudioItem item(int pos) {
        return Audio594721_PlaylistManager.getCurrentPlaylist().getItem(pos);
    }

    /** Picks a row menu entry. */
    static void choose(Audio594721 activity, int group, int pos) {
        // The item id serves as the row position and the group id selects the entry; these tests
        // use group 6 to ask for track info.
        RoboMenuItem menuItem = new RoboMenuItem(pos);
        menuItem.setGroupId(group);
        activity.onContextItemSelected(menuItem);
    }

    /** The fetches run on real threads: idle the main looper until done. */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Up to 200 rounds of 25 ms, about five seconds. The final assert turns a timeout into a
        // failure instead of letting the test go on.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            shadowOf(getMainLooper()).idle();
            Thread.sleep(25);
        }
        assertTrue(done.getAsBoolean());
    }

    private void waitForInfo() throws InterruptedException {
        waitFor(() -> activity.showingTrackInfo);
    }

    private String shownTitle() {
        return ((TextView)activity.trackInfoView.findViewById(R.id.title_text)).getText().toString();
    }

    private int assetInfo(String title) throws Exception {
        int pos = find(Source.ASSET);
        // Opens the asset the same way as the playlist folder plus the item's url, so the offset
        // and length equal those the app will read.
        AssetFileDescriptor afd = activity.getAssets().openFd(
                Audio594721_PlaylistManager.getCurrentPlaylist().folder + "/" + item(pos).url);
        DataSource source = DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
        addMetadata(source, METADATA_KEY_TITLE, title);
        addMetadata(source, METADATA_KEY_ARTIST, "The Band");
        addMetadata(source, METADATA_KEY_ALBUM, "First");
        addMetadata(source, METADATA_KEY_YEAR, "2019");
        // Metadata is planted before choosing, since the fetch may start as soon as the entry is
        // picked.
        choose(activity, 6, pos);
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
        // An asset has no stream server, so the stream status stays empty.
        assertEquals("", activity.trackInfoShoutcast);
    }

    @Test
    public void urlTrackWithBlankTitleShowsThePlaylistTitle() throws Exception {
        int pos = find(Source.URL);
        // For a URL track the metadata key is the url string itself. No title is planted, so the
        // shown title must fall back to the playlist's.
        addMetadata(item(pos).url, METADATA_KEY_ARTIST, "Web Artist");
        choose(activity, 6, pos);
        waitForInfo();
        assertEquals(item(pos).title, shownTitle());
        assertEquals("Web Artist", activity.trackInfoArtist);
    }

    @Test
    public void liveStreamShowsTheServerStatus() throws Exception {
        // Reading from /stream makes one live listener, so the status line reports positive
        // counts. It is closed only after the info is shown.
        InputStream listener = new URL("http://localhost:8000/stream").openStream();
        listener.read(new byte[100]);
        int pos = find(Source.LIVE);
        choose(activity, 6, pos);
        waitForInfo();
        listener.close();
        // The shown title is the playlist title, a blank line, and at least one more character.
        assertTrue(activity.trackInfoTitle, activity.trackInfoTitle.matches(item(pos).title + "\n\n.+"));
        String stats = activity.trackInfoShoutcast;
        // Max listeners 32 and bitrate 128 are the media server's MAX_LISTENERS and BITRATE.
        assertTrue(stats, stats.matches("Stream is online\nListeners: [1-9]\\d* \\([1-9]\\d* unique\\)\n"
                + "Peak listeners: [1-9]\\d*\nMax listeners: 32\nBitrate: 128 kbps"));
    }

    @Test
    public void streamWithoutStatusShowsTheTitleAndIsNotAskedAgain() throws Exception {
        int pos = find(Source.LIVE);
        // Nothing normally listens on localhost port 1, so the status request fails and only the
        // title is shown.
        item(pos).url = "http://localhost:1/stream";
        choose(activity, 6, pos);
        waitForInfo();
        assertEquals(item(pos).title, activity.trackInfoTitle);
        assertEquals("", activity.trackInfoShoutcast);
        // Reset by hand so the second wait passes only if the info is shown again.
        activity.showingTrackInfo = false;

        choose(activity, 6, pos);
        // No new task after the failed status lookup: the info comes back without asking the
        // server again.
        assertNull(activity.trackInfoTask);
        waitForInfo();
    }

    @Test
    public void assetThatCannotBeOpenedShowsTheErrorToast() {
        int pos = find(Source.ASSET);
        // No asset of that name exists, so opening it fails and a toast appears instead of the
        // info.
        item(pos).url = "missing.mp3";
        choose(activity, 6, pos);
        shadowOf(getMainLooper()).idle();
        assertEquals("Could not get the selected item", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.showingTrackInfo);
    }

    @Test
    public void cancellingTheProgressDialogStopsTheTaskAndShowsNothing() {
        List<Runnable> held = new ArrayList<>();
        // AsyncTask background work is held in a list instead of run, so the task is still pending
        // when its dialog is cancelled.
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        choose(activity, 6, find(Source.URL));
        TrackInfoTask task = activity.trackInfoTask;
        ShadowDialog.getLatestDialog().cancel();
        shadowOf(getMainLooper()).idle();
        assertTrue(task.isCancelled());
        assertNull(activity.trackInfoTask);
        // Running the held work after cancelling checks that a cancelled task's late result shows
        // nothing.
        held.forEach(Runnable::run);
        shadowOf(getMainLooper()).idle();
        assertFalse(activity.showingTrackInfo);
    }

    @Test
    public void dialogFieldsComeBackAfterRotation() throws Exception {
        // The title is left blank so the shown title falls back to the playlist item's, which must
        // survive recreation.
        int pos = assetInfo("");
        // recreate() goes through state saving, so the new instance must carry showingTrackInfo
        // over.
        activity = controller.recreate().get();
        assertTrue(activity.showingTrackInfo);
        // Robolectric doesn't restore managed dialogs itself
        activity.showDialog(2);
        assertEquals("The Band", activity.trackInfoArtist);
        assertEquals(item(pos).title, shownTitle());
    }
}
