/*
 * Opens each of the two compact screens, Audio594727 and Audio594730, as a real activity and
 * checks its title, its list, its playlist manager's requests, playback of a tapped track and the
 * Track info dialog. setUp binds a created AudioService, stubs media playback and asset
 * descriptors, then opens the screen. open runs every manager request by hand through runManager
 * and lays out the RecyclerView at 480 by 2000, so that rows get view holders. tearDown closes the
 * screen and clears the Robolectric overrides so later tests start clean.
 */
package com.normerio.billieeilishbestsongs;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;
import android.widget.Toolbar;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import mediaserver.MediaServer;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The compact screens Audio594727 and Audio594730 as a user runs them: each test runs on both.
 * Their playlist managers' requests are run by hand, as the managers' worker would.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ScreensTest {

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> screens() {
        // Each row gives the screen class name, the expected toolbar title and the expected first
        // row title. The name also labels the test run.
        return Arrays.asList(new Object[][]{{"Audio594727", "Favourites", "Blue Window"},
                {"Audio594730", "Live and More", "First Snow"}});
    }

    private final String screen;
    private final String title;
    private final String firstTrack;

    private Application app;
    private AudioService audio;
    private ActivityController<? extends Activity> controller;
    private Activity activity;
    private RecyclerView list;
    private String managerActions;

    public ScreensTest(String screen, String title, String firstTrack) {
        this.screen = screen;
        this.title = title;
        this.firstTrack = firstTrack;
    }

    @Before
    public void setUp() throws Exception {
        MediaServer.start();
        // An asset's descriptor is known by its offset in the package
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        // Every media source reports a 60000 ms duration and no preparation delay, so playback can
        // start without real media.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        app = RuntimeEnvironment.getApplication();
        audio = Robolectric.buildService(AudioService.class).create().get();
        // Binding to AudioService returns this already created instance's binder, so the screen
        // and the test share one service.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                audio.onBind(null));
        open();
    }

    /** The screen is closed, so its receiver hears no later test's broadcasts. */
    @After
    public void tearDown() {
        controller.pause().stop().destroy();
        DataSource.reset();
        ShadowPausedAsyncTask.reset();
    }

    private void open() throws Exception {
        // The screen class is found by name in this test's package and taken through setup to a
        // resumed, visible state.
        controller = Robolectric.buildActivity(Class.forName(getClass().getPackage().getName() + "." + screen)
                .asSubclass(Activity.class)).setup();
        activity = controller.get();
        // Manager requests the screen sent while starting are run at once, so the list is filled
        // before it is laid out.
        managerActions = runManager();
        list = (RecyclerView)activity.findViewById(R.id.recycler);
        // RecyclerView binds rows only after an exact measure and layout, and rowTitle, clicks and
        // find depend on those rows.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 2000);
    }

    /** Runs the screen's manager requests until none is left; returns their actions. */
    private String runManager() {
        StringBuilder actions = new StringBuilder();
        // Loops until a pass runs no request, because handling one request can make the screen
        // start another. A first start, for example, gives LOAD then EXPAND.
        for (boolean ran = true; ran; ) {
            shadowOf(getMainLooper()).idle();
            ran = false;
            // Services other than the two managers are taken off the queue without running.
            for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
                String name = i.getComponent().getClassName();
                if (name.equals(Audio594727_PlaylistManager.class.getName())) {
                    Robolectric.buildIntentService(Audio594727_PlaylistManager.class, i).create().get().onHandleIntent(i);
                }
                else if (name.equals(Audio594730_PlaylistManager.class.getName())) {
                    Robolectric.buildIntentService(Audio594730_PlaylistManager.class, i).create().get().onHandleIntent(i);
                }
                else {
                    continue;
                }
                // Records the last part of the action followed by a space, so a first start gives
                // "LOAD EXPAND ".
                actions.append(i.getAction().substring(i.getAction().lastIndexOf('.') + 1)).append(' ');
                ran = true;
            }
        }
        return actions.toString();
    }

    private PlaylistStatus managerStatus() {
        return screen.equals("Audio594727") ? Audio594727_PlaylistManager.readStatus(activity)
                : Audio594730_PlaylistManager.readStatus(activity);
    }

    private AudioItem item(int pos) {
        return ((PlaylistAdapter)list.getAdapter()).getItem(pos);
    }

    private String rowTitle(int pos) {
        return ((TextView)list.findViewHolderForAdapterPosition(pos).itemView.findViewById(R.id.row_title))
                .getText().toString();
    }

    /**
     * Returns the first row whose item has the given source, failing the test when none has.
     */
    private int find(AudioItem.Source source) {
        for (int pos = 0; pos < list.getAdapter().getItemCount(); pos++) {
            if (item(pos).source == source) {
                return pos;
            }
        }
        throw new AssertionError("no " + source + " track");
    }

    /** Chooses Track info in the row's menu and waits for the fetch to end. */
    private void askInfo(int pos) throws InterruptedException {
        RoboMenuItem menuItem = new RoboMenuItem(pos);
        menuItem.setGroupId(6);
        assertTrue(activity.onContextItemSelected(menuItem));
        // Polls up to 200 times at 25 ms, about five seconds, idling the main looper each time,
        // until the info dialog or a toast appears.
        for (int i = 0; i < 200 && !infoShowing() && ShadowToast.getLatestToast() == null; i++) {
            shadowOf(getMainLooper()).idle();
            Thread.sleep(25);
        }
    }

    private boolean infoShowing() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Only a showing dialog that has the title field counts as the info dialog.
        return dialog != null && dialog.isShowing() && dialog.findViewById(R.id.title_text) != null;
    }

    private TextView infoView(int id) {
        assertTrue(infoShowing());
        return (TextView)ShadowDialog.getLatestDialog().findViewById(id);
    }

    private String shown(int id) {
        TextView view = infoView(id);
        // A hidden field reads as empty, so blank and hidden fields compare the same.
        return (view.getVisibility() == View.VISIBLE) ? view.getText().toString() : "";
    }

    /**
     * Registers tag values for the first asset track in the order title, artist, album, year;
     * fewer values leave the later keys unset. The DataSource is built from the same descriptor,
     * offset and length the screen opens, which the transform in setUp keys by offset.
     */
    private int assetWithMetadata(String... values) throws Exception {
        int pos = find(AudioItem.Source.ASSET);
        AssetFileDescriptor afd = activity.getAssets().openFd(screen + "/playlist_0/" + item(pos).url);
        DataSource source = DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
        int[] keys = {MediaMetadataRetriever.METADATA_KEY_TITLE, MediaMetadataRetriever.METADATA_KEY_ARTIST,
                MediaMetadataRetriever.METADATA_KEY_ALBUM, MediaMetadataRetriever.METADATA_KEY_YEAR};
        for (int i = 0; i < values.length; i++) {
            ShadowMediaMetadataRetriever.addMetadata(source, keys[i], values[i]);
        }
        return pos;
    }

    @Test
    public void opensWithTitleAndItsOwnListExpandedAndSavedOnFirstStart() throws Exception {
        assertEquals(title, ((Toolbar)activity.findViewById(R.id.toolbar)).getTitle().toString());
        assertEquals(firstTrack, rowTitle(0));
        // The m3u entry became the tracks its file lists
        assertEquals(5, list.getAdapter().getItemCount());
        assertEquals(AudioItem.Source.URL, item(4).source);
        assertEquals("LOAD EXPAND ", managerActions);
        // On a first start the screen's list is expanded from its m3u entry and then saved by the
        // manager.
        assertEquals(PlaylistStatus.SAVED, managerStatus());

        // The next start loads the saved file and expands nothing
        controller.pause().stop().destroy();
        // Reopening keeps the manager's static state and the saved file, so only a LOAD runs and
        // the status is FRESH.
        open();
        assertEquals("LOAD ", managerActions);
        assertEquals(PlaylistStatus.FRESH, managerStatus());
        assertEquals(5, list.getAdapter().getItemCount());
        assertEquals(firstTrack, rowTitle(0));
    }

    /** The shared base class plays a tap: one screen is enough. */
    @Test
    public void tappedTrackPlaysThroughAudioService() {
        // On the other screen the test returns at once and passes.
        if (!screen.equals("Audio594727")) {
            return;
        }
        int pos = find(AudioItem.Source.URL);
        list.findViewHolderForAdapterPosition(pos).itemView.performClick();
        // The tap starts AudioService with the row index; the test hands that intent to the bound
        // service itself.
        Intent play = shadowOf(app).getNextStartedService();
        assertEquals(AudioService.class.getName(), play.getComponent().getClassName());
        assertEquals(pos, play.getIntExtra("com.normerio.billieeilishbestsongs.extra.TRACK_INDEX", -1));
        audio.onStartCommand(play, 0, 1);
        shadowOf(getMainLooper()).idle();
        assertEquals(item(pos), audio.getCurrentItem());
        // The playlist id is the screen's class name.
        assertEquals(activity.getClass().getName(), audio.getPlaylist().id);
        assertTrue(audio.isPlaying());
    }

    @Test
    public void assetTrackInfoShowsTitleArtistAlbumAndYear() throws Exception {
        int pos = assetWithMetadata("Tag Title", "The Band", "First", "2019");
        askInfo(pos);
        assertEquals("The Band", shown(R.id.artist_text));
        assertEquals("First", shown(R.id.album_text));
        // The two screens show the title and year differently from the same tags.
        if (screen.equals("Audio594727")) {
            // Title and description always come from the item here
            assertEquals(item(pos).title, shown(R.id.title_text));
            assertEquals("2019", shown(R.id.year_text));
        }
        else {
            // The file's title follows the item's; this screen keeps no year
            assertEquals(item(pos).title + "\n\nTag Title", shown(R.id.title_text));
            assertEquals("", shown(R.id.year_text));
        }
        assertEquals(View.GONE, infoView(R.id.info_footer).getVisibility());
    }

    @Test
    public void assetWithoutMetadataShowsBlankFields() throws Exception {
        int pos = assetWithMetadata();
        askInfo(pos);
        assertEquals(item(pos).title, shown(R.id.title_text));
        assertEquals("", shown(R.id.artist_text));
        assertEquals("", shown(R.id.album_text));
        assertEquals("", shown(R.id.year_text));
        // An empty artist hides its heading too.
        assertEquals(View.GONE, infoView(R.id.artist_heading).getVisibility());
    }

    @Test
    public void liveStreamShowsItsStatus() throws Exception {
        int pos = find(AudioItem.Source.LIVE);
        askInfo(pos);
        assertTrue(shown(R.id.title_text).startsWith(item(pos).title));
        String status = shown(R.id.shoutcast_text);
        // Online or offline and the listener counts vary, so the status is matched by pattern.
        assertTrue(status, status.matches("Stream is o\\w+line\nListeners: \\d+ \\(\\d+ unique\\)\n"
                + "Peak listeners: \\d+\nMax listeners: 32\nBitrate: 128 kbps"));
        assertEquals(View.GONE, infoView(R.id.info_footer).getVisibility());
    }

    @Test
    public void unreadableStreamShowsTitleAndErrorInFooter() throws Exception {
        int pos = find(AudioItem.Source.LIVE);
        // Port 1 gives a connection failure, which the footer reports.
        item(pos).url = "http://localhost:1/stream";
        askInfo(pos);
        assertEquals(item(pos).title, shown(R.id.title_text));
        assertEquals("", shown(R.id.shoutcast_text));
        String footer = shown(R.id.info_footer);
        assertTrue(footer, footer.contains("Connect"));

        // The next track's info starts without the old error
        ShadowDialog.getLatestDialog().dismiss();
        // These tags have a blank title and only an artist, and the earlier stream error must not
        // appear in the footer again.
        askInfo(assetWithMetadata("", "The Band"));
        assertEquals("The Band", shown(R.id.artist_text));
        assertEquals(View.GONE, infoView(R.id.info_footer).getVisibility());
    }

    @Test
    public void assetThatCannotBeOpenedShowsToast() throws Exception {
        int pos = find(AudioItem.Source.ASSET);
        // A file name absent from the assets makes the fetch fail with a toast and no dialog.
        item(pos).url = "missing.mp3";
        askInfo(pos);
        assertEquals(activity.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
        assertFalse(infoShowing());
    }

    @Test
    public void cancellingProgressStopsTheFetch() {
        // The fetch is held until the progress dialog has been cancelled
        List<Runnable> held = new ArrayList<>();
        // Tasks submitted to AsyncTask are kept in held instead of being run.
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        RoboMenuItem menuItem = new RoboMenuItem(find(AudioItem.Source.URL));
        menuItem.setGroupId(6);
        activity.onContextItemSelected(menuItem);
        Dialog progress = ShadowDialog.getLatestDialog();
        // The progress dialog is cancelled before the fetch has run.
        progress.cancel();
        shadowOf(getMainLooper()).idle();
        assertFalse(progress.isShowing());
        // Running the held fetch after the cancel must not show the info dialog.
        for (Runnable r : held) {
            r.run();
        }
        shadowOf(getMainLooper()).idle();
        // Exactly one task was submitted for the fetch.
        assertEquals(1, held.size());
        assertFalse(infoShowing());
    }
}
