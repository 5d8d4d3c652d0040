/*
 * Drives the Audio594721 screen against one real AudioService, with the system's job of delivering
 * started intents done by hand in run(). AudioService starts go to the single service instance,
 * Audio594721_PlaylistManager starts are handled at once by a fresh intent service, and all other
 * starts are only recorded. setUp order matters: the broadcast manager is reset and the service is
 * created and registered for binding before the screen is built, so the screen's bind reaches that
 * instance. Every UI helper ends in run(), so assertions see the state after all intents and
 * looper tasks the action caused.
 */
package com.normerio.billieeilishbestsongs;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.View;
import android.widget.PopupMenu;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Audio594721 playing through AudioService. The service is created here and bound to the screen
 * through Robolectric; the intents the screen starts are run by the service and the playlist
 * manager, as Android would. Every track lasts TRACK_MILLIS.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    /**
     * Prefix of every action and extra name the tests build or compare, so it has to match the
     * names the app uses.
     */
    private static final String PKG = "com.normerio.billieeilishbestsongs";
    /**
     * Every media source reports this duration: 3000 ms shows as "0:03", and wait(TRACK_MILLIS)
     * lets a playing track reach its end.
     */
    private static final int TRACK_MILLIS = 3000;

    private Application app;
    /**
     * Kept so a test can destroy the service, and startService() can then replace both fields with
     * a fresh instance while the screen stays up.
     */
    private ServiceController<AudioService> serviceController;
    private AudioService service;
    private Audio594721 activity;
    private RecyclerView list;
    /** Started intents for other services (the cache's). */
    private final List<Intent> otherStarts = new ArrayList<>();

    @Before
    public void open() throws Exception {
        // Screens left open by earlier tests would answer the manager's broadcasts.
        Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        // Clearing the static field makes the next getInstance build a manager with no receivers
        // registered.
        instance.set(null, null);
        // MediaInfo takes the duration and a preparation delay of 0, so every prepare completes
        // without the clock having to move.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(TRACK_MILLIS, 0));
        app = RuntimeEnvironment.getApplication();
        // Binds for the cache's START action fail, so cache work shows up only as started intents,
        // which run() collects in otherStarts.
        shadowOf(app).declareActionUnbindable(PKG + ".AudioCache.action.START");
        startService();
        // The service must exist before this line, since its binder is what every bind to
        // AudioService receives from now on.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, AudioService.class), service.onBind(null));
        // setup() runs create, start and resume, so the bind registered above has to be in place
        // already.
        activity = Robolectric.buildActivity(Audio594721.class).setup().get();
        // Delivers the intents the screen started while being set up, so the list holds its rows
        // before layout.
        run();
        list = (RecyclerView)activity.findViewById(R.id.recycler);
        // Without a measure and layout the RecyclerView creates no view holders, and
        // findViewHolderForAdapterPosition would return null.
        layOutList();
    }

    private void startService() {
        serviceController = Robolectric.buildService(AudioService.class).create();
        service = serviceController.get();
    }

    private void layOutList() {
        // Exact specs are needed because the list is never shown in a window; laying out at the
        // same size then binds the rows that fit.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 2000);
    }

    /** Runs the main looper and every intent started meanwhile, until none is left. */
    private void run() {
        // Tasks already queued on the main looper run first, since they can start services
        // themselves.
        idle();
        Intent i;
        // Each delivered intent may start more; the idle after each one lets their posted work
        // run, and the loop ends only when the queue of started services is empty.
        while ((i = shadowOf(app).getNextStartedService()) != null) {
            String name = i.getComponent().getClassName();
            if (name.equals(AudioService.class.getName())) {
                service.onStartCommand(i, 0, 1);
            }
            else if (name.equals(Audio594721_PlaylistManager.class.getName())) {
                // A new instance per intent, with onHandleIntent called on the test thread, so the
                // manager's work is finished before the next idle.
                Robolectric.buildIntentService(Audio594721_PlaylistManager.class, i).create().get().onHandleIntent(i);
            }
            else {
                // downloadAndPlay reads the last of these to find the cache's DOWNLOAD request.
                otherStarts.add(i);
            }
            idle();
        }
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void wait(int millis) {
        // idleFor moves the main looper clock forward and runs delayed tasks that fall due, such
        // as the seek bar updates and the blink checked below; run() then handles any intents they
        // start.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        run();
    }

    private void tap(int pos) {
        // Scrolling and laying out first makes sure the target row has a view holder to click.
        list.scrollToPosition(pos);
        layOutList();
        list.findViewHolderForAdapterPosition(pos).itemView.performClick();
        run();
        // Laid out again because the click can change which row is activated, and rowIsCurrent
        // reads the view holders.
        layOutList();
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        run();
    }

    private void chooseMenu(int id) {
        shadowOf(activity).clickMenuItem(id);
        run();
    }

    private String text(int id) {
        return ((TextView)activity.findViewById(id)).getText().toString();
    }

    private boolean isVisible(int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private boolean rowIsCurrent(int pos) {
        // The current row is marked by the activated state of its item view; a layout must have
        // bound the row, or the holder is null.
        return list.findViewHolderForAdapterPosition(pos).itemView.isActivated();
    }

    /** The options menu as Android prepares it before showing it. */
    private static Menu optionsMenu(Audio594721 screen) {
        // PopupMenu only supplies a real Menu object; the play button serves as its required
        // anchor.
        Menu menu = new PopupMenu(screen, screen.findViewById(R.id.play)).getMenu();
        screen.onCreateOptionsMenu(menu);
        // Both callbacks, in the order Android uses, so check marks set in either one are visible
        // to the caller.
        screen.onPrepareOptionsMenu(menu);
        return menu;
    }

    @Test
    public void tappedRowPlaysAndTitleTimesSeekBarAndRowFollow() {
        // Row 1 is the track titled "Quiet Road", as the next assertion shows.
        tap(1);

        assertTrue(service.isPlaying());
        assertEquals("Quiet Road", text(R.id.track_title));
        assertEquals("0:03", text(R.id.time_total));
        SeekBar seekBar = (SeekBar)activity.findViewById(R.id.seekbar);
        // The seek bar's range is in milliseconds, so its max equals the track duration.
        assertEquals(TRACK_MILLIS, seekBar.getMax());
        assertTrue(rowIsCurrent(1));
        assertFalse(rowIsCurrent(0));
        assertTrue(isVisible(R.id.pause));
        assertFalse(isVisible(R.id.play));

        wait(1000);
        // At least 1000 rather than exactly, since the test does not pin when within the second
        // the last update ran; 1000 ms is shown as "0:01".
        assertTrue(seekBar.getProgress() >= 1000);
        assertEquals("0:01", text(R.id.time_current));
    }

    @Test
    public void playPausePreviousNextAndStopFromOptionsMenu() {
        tap(0);
        click(R.id.pause);
        assertTrue(service.isPaused());
        assertTrue(isVisible(R.id.play));
        // The elapsed time blinks while paused.
        wait(500);
        // After the first 500 ms the elapsed time is hidden, and after the next 500 ms it is shown
        // again, so it toggles every 500 ms while paused.
        assertFalse(isVisible(R.id.time_current));
        wait(500);
        assertTrue(isVisible(R.id.time_current));

        // Play resumes the paused row-0 track instead of starting another one.
        click(R.id.play);
        assertTrue(service.isPlaying());
        assertEquals("Morning Light", service.getTrackTitle());

        click(R.id.next);
        assertTrue(service.isPlaying());
        assertEquals("Quiet Road", text(R.id.track_title));
        click(R.id.prev);
        assertEquals("Morning Light", text(R.id.track_title));

        // Stop, picked from the options menu, clears the track entirely: empty title, time back at
        // "0:00".
        chooseMenu(R.id.stop);
        assertEquals(AudioService.PlayerState.Stopped, service.getPlayerState());
        assertFalse(service.hasTrack());
        assertEquals("", text(R.id.track_title));
        assertEquals("0:00", text(R.id.time_current));
        assertTrue(isVisible(R.id.play));
    }

    @Test
    public void draggingSeekBarSeeksInService() {
        tap(0);
        SeekBar seekBar = (SeekBar)activity.findViewById(R.id.seekbar);
        // Calls the listener directly with fromUser true, as a drag would; a progress of 2000 ms
        // must become a seek in the service, shown as "0:02".
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 2000, true);
        idle();

        assertEquals(2000, service.getPosition());
        assertEquals("0:02", text(R.id.time_current));
    }

    @Test
    public void shuffleAndRepeatFromIndicatorsAndMenusAreKeptAcrossRestarts() {
        // Two clicks on the repeat indicator move from the start mode to ONE_TRACK and then to
        // ALL_TRACKS; the options menu reflects the same state.
        click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
        click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
        click(R.id.indicator_shuffle);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
        assertTrue(optionsMenu(activity).findItem(R.id.repeat_mode_all).isChecked());

        chooseMenu(R.id.repeat_mode_single);
        chooseMenu(R.id.shuffle_mode_off);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, service.getShuffleMode());

        // A second screen built from scratch must show the modes last chosen in its options menu.
        Audio594721 restarted = Robolectric.buildActivity(Audio594721.class).setup().get();
        run();
        Menu menu = optionsMenu(restarted);
        assertTrue(menu.findItem(R.id.repeat_mode_single).isChecked());
        assertTrue(menu.findItem(R.id.shuffle_mode_off).isChecked());
        assertFalse(menu.findItem(R.id.shuffle_mode_on).isChecked());
    }

    @Test
    public void trackEndAdvancesAsRepeatModeSays() {
        Playlist playlist = service.getPlaylist();
        int last = playlist.size() - 1;

        // OFF: on to the next track, and silence after the last.
        tap(last - 1);
        wait(TRACK_MILLIS);
        assertTrue(service.isPlaying());
        assertTrue(rowIsCurrentAfterLayout(last));
        assertEquals(playlist.getItem(last).title, text(R.id.track_title));
        wait(TRACK_MILLIS);
        assertEquals(AudioService.PlayerState.Stopped, service.getPlayerState());

        // ONE_TRACK: the same track again.
        chooseMenu(R.id.repeat_mode_single);
        // ONE_TRACK case: after a track length, playback is still at index last.
        tap(last);
        wait(TRACK_MILLIS);
        assertTrue(service.isPlaying());
        assertEquals(last, playlist.getCurrentIndex());

        // ALL_TRACKS: from the last track round to the first.
        chooseMenu(R.id.repeat_mode_all);
        // The last track restarted at the previous wait, so one more track length ends it, and
        // ALL_TRACKS wraps round to row 0, "Morning Light".
        wait(TRACK_MILLIS);
        assertTrue(service.isPlaying());
        assertEquals("Morning Light", text(R.id.track_title));
    }

    private boolean rowIsCurrentAfterLayout(int pos) {
        layOutList();
        return rowIsCurrent(pos);
    }

    /**
     * Each choice of shuffle draws a new order, so one that is not the rows' own turns up within a
     * few draws; it holds every track once.
     */
    @Test
    public void afterShuffleARowPlaysItsOwnTrackAndNextFollowsAShuffledOrder() {
        // Repeat-all lets next wrap past the last row, so five next clicks cycle through all five
        // tracks.
        chooseMenu(R.id.repeat_mode_all);
        chooseMenu(R.id.shuffle_mode_on);
        tap(1);
        assertEquals("Quiet Road", service.getTrackTitle());
        Playlist playlist = service.getPlaylist();
        // What five next clicks from row 1 give in row order; order.get(4) == 1 holds for any
        // order that comes back to the starting track after playlist.size() steps.
        List<Integer> rowsOrder = asList(2, 3, 4, 0, 1);
        List<Integer> order = rowsOrder;
        // At most 8 draws, and the loop stops as soon as an order differs from the row order.
        for (int draw = 0; draw < 8 && order.equals(rowsOrder); draw++) {
            chooseMenu(R.id.shuffle_mode_on);
            order = new ArrayList<>();
            for (int i = 0; i < playlist.size(); i++) {
                click(R.id.next);
                order.add(playlist.getCurrentIndex());
            }
        }
        assertNotEquals(rowsOrder, order);
        assertEquals(new HashSet<>(rowsOrder), new HashSet<>(order));
        assertEquals(1, (int)order.get(4));
    }

    @Test
    public void refreshWhilePlayingKeepsThePlayingTrackMarkedAndNextFollowsIt() {
        tap(1);
        // Refreshing reloads the list while row 1 plays; the test checks that the row stays marked
        // and that next goes on to row 2.
        chooseMenu(R.id.refresh);
        assertTrue(rowIsCurrentAfterLayout(1));
        click(R.id.next);
        assertEquals(service.getPlaylist().getItem(2).title, service.getTrackTitle());
    }

    /** Chooses "Download and play" in row pos's menu and returns what the cache is to fire when done. */
    private PendingIntent downloadAndPlay(int pos) {
        // The item id carries the row position and group 11 picks the download-and-play entry for
        // that row.
        RoboMenuItem item = new RoboMenuItem(pos);
        item.setGroupId(11);
        activity.onContextItemSelected(item);
        run();
        // The newest recorded start is the cache's DOWNLOAD request made by this choice.
        Intent download = otherStarts.get(otherStarts.size() - 1);
        assertEquals(PKG + ".AudioCache.action.DOWNLOAD", download.getAction());
        return download.getParcelableExtra(PKG + ".extra.AUTOPLAY_INTENT");
    }

    @Test
    public void downloadAndPlayReachesServiceThatLoadsThePlaylist() throws Exception {
        PendingIntent play = downloadAndPlay(3);
        Intent playIntent = shadowOf(play).getSavedIntent();
        assertEquals(PKG + ".audio.action.PLAY", playIntent.getAction());
        // The playlist id sent with PLAY is the screen's class name.
        assertEquals(Audio594721.class.getName(), playIntent.getStringExtra(PKG + ".extra.PLAYLIST_ID"));
        // The load intent is how a service without this playlist can get it.
        assertNotNull(playIntent.getParcelableExtra(PKG + ".extra.PLAYLIST_LOAD_INTENT"));

        // The download ends after the service has gone: a new one gets the PLAY without the playlist.
        serviceController.destroy();
        // The fresh service has no playlist; the PendingIntent's start is delivered to it by
        // run(), and it has to load the playlist before it can play row 3.
        startService();
        play.send();
        run();

        assertTrue(service.isPlaying());
        assertEquals("Paper Boats", service.getTrackTitle());
        assertEquals(Audio594721.class.getName(), service.getPlaylist().id);
        assertEquals(3, service.getPlaylist().getCurrentIndex());
    }

    @Test
    public void playlistThatCannotBeLoadedEndsWaitWithError() throws Exception {
        PendingIntent play = downloadAndPlay(3);
        // Deleting the playlist file the screen saved makes that load fail; the assertion proves
        // the file existed.
        assertTrue(app.getFileStreamPath("Audio594721_playlist.json").delete());
        serviceController.destroy();
        startService();
        final List<String> errors = new ArrayList<>();
        IntentFilter filter = new IntentFilter(PKG + ".broadcast.ERROR");
        // A local broadcast is received only if the filter contains every category the intent
        // carries, so DEFAULT must be added here.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                errors.add(intent.getStringExtra(PKG + ".extra.ERROR_MESSAGE"));
            }
        }, filter);
        play.send();
        run();

        assertFalse(service.hasTrack());
        // Exactly one error is expected, and its message names the track of row 3.
        assertEquals("[Unable to play Paper Boats]", errors.toString());
    }

    @Test
    public void unplayableTrackShowsErrorInTitle() {
        Playlist playlist = service.getPlaylist();
        int pos = playlist.indexOfUrl("http://localhost:8000/tracks/594721_1.mp3");
        // Any later setDataSource with this row's URL throws the IOException, so this track cannot
        // start.
        ShadowMediaPlayer.addException(DataSource.toDataSource(playlist.getUrl(pos)), new IOException("gone"));
        tap(pos);

        assertEquals(AudioService.PlayerState.Stopped, service.getPlayerState());
        // The error message takes the place of the title, and the play button comes back.
        assertEquals("Unable to play Paper Boats", text(R.id.track_title));
        assertTrue(isVisible(R.id.play));
    }
}
