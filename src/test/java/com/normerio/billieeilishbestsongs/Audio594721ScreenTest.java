/*
 * Robolectric drives Audio594721 through its real views. open builds and resumes the activity with
 * the playback and cache services unable to bind, and hand-runs every playlist manager intent the
 * screen starts. It then measures and lays out the RecyclerView so that rows have view holders.
 * The helpers find rows, open row menus as AlertDialogs, pick menu items by title and pop started
 * intents. Each test thus reads as taps followed by checks on toasts, dialogs, started activities
 * and permission requests.
 */
package com.normerio.billieeilishbestsongs;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.os.Looper;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toolbar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Audio594721 as a user sees it: the screen, the row menu, sharing, the confirm dialogs and the
 * options menu. The playback and cache services stay unbound; the playlist manager's requests are
 * run by hand.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio594721ScreenTest {

    private Application app;
    /**
     * Kept so that a test can recreate the activity the way a rotation does.
     */
    private ActivityController<Audio594721> controller;
    private Audio594721 activity;
    private RecyclerView list;

    @Before
    public void open() {
        app = RuntimeEnvironment.getApplication();
        // Unbindable actions make bindService fail for these services, so the screen runs with
        // neither of them connected.
        shadowOf(app).declareActionUnbindable("com.normerio.billieeilishbestsongs.audio.action.START");
        shadowOf(app).declareActionUnbindable("com.normerio.billieeilishbestsongs.AudioCache.action.START");
        // setup runs create, start, postCreate, resume and visible, in that order.
        controller = Robolectric.buildActivity(Audio594721.class).setup();
        activity = controller.get();
        // Any requests the screen started while coming up are handled here, before the list is
        // read.
        runPlaylistManager();
        list = (RecyclerView)activity.findViewById(R.id.recycler);
        // A RecyclerView that was never measured and laid out creates no view holders, so row()
        // would find nothing.
        layOutList();
    }

    private void layOutList() {
        // Exact specs of 480 by 2000 pixels give enough height for every row the tests touch, up
        // to position 4, to get a view holder.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 2000);
    }

    /** Runs the LOAD and EXPAND requests the screen sends to its manager, as the service would. */
    private void runPlaylistManager() {
        // Idling first runs anything the screen posted, and that work may itself start a request.
        idle();
        Intent i;
        // getNextStartedService pops the recorded intents in order. Handling one can start the
        // next, so the loop runs until none is left, skipping intents meant for other services.
        while ((i = shadowOf(app).getNextStartedService()) != null) {
            if (Audio594721_PlaylistManager.class.getName().equals(i.getComponent().getClassName())) {
                // The intent service is built and created, then onHandleIntent is called directly
                // on the test thread, so the work finishes before the call returns.
                Robolectric.buildIntentService(Audio594721_PlaylistManager.class, i).create().get().onHandleIntent(i);
            }
            // Idling after each request delivers the broadcasts the manager sent, which update the
            // screen and may start another request.
            idle();
        }
    }

    private static void idle() {
        // Runs every task queued on the main looper, including local broadcast deliveries and
        // dialog callbacks.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private View row(int pos) {
        // Needs layOutList first; a position that was not laid out has no holder, and then this
        // throws.
        return list.findViewHolderForAdapterPosition(pos).itemView;
    }

    private String rowTitle(int pos) {
        return ((TextView)row(pos).findViewById(R.id.row_title)).getText().toString();
    }

    private AlertDialog longPress(int pos) {
        // performLongClick returns true only when a listener handled the press; the row menu then
        // shows as the latest AlertDialog.
        assertTrue(row(pos).performLongClick());
        idle();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** The titles of the context menu's items. */
    private static List<String> items(ShadowAlertDialog menu) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            titles.add(String.valueOf(menu.getAdapter().getItem(i)));
        }
        return titles;
    }

    private void chooseFromRowMenu(int pos, String title) {
        ShadowAlertDialog menu = shadowOf(longPress(pos));
        // indexOf gives -1 for a missing title, and the assertion message then lists the titles
        // that were offered.
        int index = items(menu).indexOf(title);
        assertTrue(title + " in " + items(menu), index >= 0);
        menu.clickOnItem(index);
        idle();
    }

    private String sharedText() {
        // Each call consumes one started activity, so two shares in a row are read back in order.
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("text/plain", share.getType());
        return share.getStringExtra(Intent.EXTRA_TEXT);
    }

    private void allowWriteSettings(boolean allow) {
        AppOpsManager ops = (AppOpsManager)app.getSystemService(Context.APP_OPS_SERVICE);
        // MODE_ERRORED denies the write-settings app op, which Settings.System.canWrite then
        // reports as false.
        shadowOf(ops).setMode(AppOpsManager.OP_WRITE_SETTINGS, android.os.Process.myUid(),
                app.getPackageName(), allow ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    private static void click(AlertDialog dialog, int which) {
        // Idling after the click lets the dialog's dismissal and the screen's response run before
        // the next check.
        dialog.getButton(which).performClick();
        idle();
    }

    /**
     * A first start finds no saved playlist, expands the one built from the arrays and saves it; a
     * rotation keeps the list; Refresh expands again, its progress shown until PLAYLIST_EXPANDED.
     */
    @Test
    public void firstStartExpandsAndSavesRotationKeepsListRefreshExpandsAgain() {
        // The status is read back from where the manager persists it, so it shows the last step
        // the hand-run requests reached.
        assertEquals(PlaylistStatus.SAVED, Audio594721_PlaylistManager.readStatus(activity));
        assertTrue(app.getFileStreamPath("Audio594721_playlist.json").exists());
        assertEquals(5, list.getAdapter().getItemCount());
        assertEquals("Late Train", rowTitle(4));

        // recreate destroys and rebuilds the activity as a rotation does; the new instance has new
        // views, so the list is looked up and laid out again.
        activity = controller.recreate().get();
        runPlaylistManager();
        list = (RecyclerView)activity.findViewById(R.id.recycler);
        layOutList();
        assertEquals(5, list.getAdapter().getItemCount());
        assertEquals("Late Train", rowTitle(4));

        assertTrue(shadowOf(activity).clickMenuItem(R.id.refresh));
        android.view.MenuItem refresh = shadowOf(activity).getOptionsMenu().findItem(R.id.refresh);
        // While the expand is pending, the refresh item shows an action view as its progress
        // indicator.
        assertTrue(refresh.getActionView() != null);
        // The refresh request is run by hand only after the progress check, because
        // runPlaylistManager would have finished it first.
        Intent expand = shadowOf(app).getNextStartedService();
        assertTrue(expand.getAction().endsWith("EXPAND"));
        Robolectric.buildIntentService(Audio594721_PlaylistManager.class, expand).create().get().onHandleIntent(expand);
        idle();
        // Idling delivered the manager's broadcast, after which the action view is cleared.
        assertNull(refresh.getActionView());
        assertEquals(5, list.getAdapter().getItemCount());
    }

    @Test
    public void screenShowsTitleTracksAndControlsInToolbarColors() {
        Toolbar toolbar = (Toolbar)activity.findViewById(R.id.toolbar);
        assertEquals("Best Songs", toolbar.getTitle().toString());
        assertTrue(list.getAdapter().getItemCount() >= 3);
        assertEquals("Morning Light", rowTitle(0));
        assertEquals("A short placeholder track",
                ((TextView)row(0).findViewById(R.id.row_description)).getText().toString());
        assertEquals("Quiet Road", rowTitle(1));

        // The controls strip replaced its stub and takes the toolbar theme's colours.
        LinearLayout controls = (LinearLayout)activity.findViewById(R.id.music_controls);
        assertEquals(View.VISIBLE, controls.getVisibility());
        // Active controls take the toolbar content color and inactive ones the accent color, both
        // applied as SRC_IN tint filters.
        int content = activity.getColor(R.color.toolbar_content);
        int accent = activity.getColor(R.color.toolbar_accent);
        PorterDuffColorFilter active = new PorterDuffColorFilter(content, PorterDuff.Mode.SRC_IN);
        PorterDuffColorFilter inactive = new PorterDuffColorFilter(accent, PorterDuff.Mode.SRC_IN);
        assertEquals(active, ((ImageButton)activity.findViewById(R.id.play)).getColorFilter());
        assertEquals(active, ((ImageButton)activity.findViewById(R.id.next)).getColorFilter());
        assertEquals(inactive, ((ImageButton)activity.findViewById(R.id.indicator_shuffle)).getColorFilter());
        assertEquals(content, ((TextView)activity.findViewById(R.id.track_title)).getCurrentTextColor());
        // Nothing is playing yet, so the pause button is gone.
        assertEquals(View.GONE, activity.findViewById(R.id.pause).getVisibility());
    }

    @Test
    public void longPressOpensTrackMenuHeadedByTitle() {
        ShadowAlertDialog menu = shadowOf(longPress(1));
        assertEquals("Quiet Road", menu.getTitle().toString());
        assertTrue(items(menu).containsAll(Arrays.asList(
                "Track info", "Set as notification sound", "Set as alarm sound", "Share", "Play", "Rewind")));
        // Downloads only on a URL track, and pause or stop only on the service's current track.
        assertFalse(items(menu).contains("Download"));
        assertFalse(items(menu).contains("Pause"));
        // Row 3 is the URL track, so its menu gets both download items.
        assertTrue(items(shadowOf(longPress(3))).containsAll(Arrays.asList("Download", "Delete download")));
    }

    @Test
    public void shareFromOptionsMenuSendsNowPlayingWithArtistAlbumYear() {
        // Tapping row 0 makes it the current track through the adapter's click listener.
        row(0).performClick();
        AudioItem item = ((PlaylistAdapter)list.getAdapter()).getItem(0);
        // These fields are set after the tap and the share still shows them, so the text is built
        // from the item at the moment Share is chosen.
        item.artist = "The Band";
        item.album = "First";
        item.year = "2019";
        assertTrue(shadowOf(activity).clickMenuItem(R.id.share));
        assertEquals("Listening to Morning Light (The Band, First, 2019)", sharedText());
    }

    @Test
    public void shareWithoutCurrentTrackFallsBackToThemeName() {
        assertTrue(shadowOf(activity).clickMenuItem(R.id.share));
        assertEquals("Listening to " + activity.getString(R.string.app_name), sharedText());
    }

    @Test
    public void shareFromRowMenuAddsUrlOfShareableTrack() {
        // Row 2, the live stream, has its URL appended after a space, while row 1's text ends at
        // the title.
        chooseFromRowMenu(2, "Share");
        assertEquals("Listening to Live Radio http://localhost:8000/stream", sharedText());
        chooseFromRowMenu(1, "Share");
        assertEquals("Listening to Quiet Road", sharedText());
    }

    @Test
    public void writeSettingsConfirmOpensSettingsOnlyOnPositive() {
        allowWriteSettings(false);
        assertFalse(Settings.System.canWrite(activity));

        chooseFromRowMenu(1, "Set as alarm sound");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.write_settings_permission_request),
                shadowOf(dialog).getMessage().toString());
        click(dialog, DialogInterface.BUTTON_NEGATIVE);
        assertFalse(dialog.isShowing());
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        // The negative button dropped the request: a late return from the settings resumes nothing.
        allowWriteSettings(true);
        // 50 is the request code the positive button uses, as asserted below; delivering it
        // directly mimics a late return from the settings screen.
        activity.onActivityResult(50, Activity.RESULT_OK, null);
        assertNull(shadowOf(activity).getLastRequestedPermission());
        // Denied again so that the next two rounds ask for write settings once more.
        allowWriteSettings(false);

        chooseFromRowMenu(1, "Set as alarm sound");
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Cancelling the dialog, as the back key or an outside tap would, starts nothing, just
        // like the negative button.
        dialog.cancel();
        idle();
        assertNull(shadowOf(activity).getNextStartedActivityForResult());

        chooseFromRowMenu(1, "Set as alarm sound");
        click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
        ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
        assertEquals("package:com.normerio.billieeilishbestsongs", settings.intent.getDataString());
        assertEquals(50, settings.requestCode);

        // Back from the settings with the permission granted, the alarm request goes on to storage.
        allowWriteSettings(true);
        // receiveResult matches the started intent to its pending request and calls
        // onActivityResult with code 50.
        shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_OK, null);
        // Code 3 belongs to the alarm's storage request; the notification path below uses 2.
        assertEquals(3, shadowOf(activity).getLastRequestedPermission().requestCode);
    }

    @Test
    public void storageConfirmRequestsPermissionForToneTypeOnlyOnPositive() {
        // With a rationale due, the screen explains in a dialog why it needs storage before asking
        // for the permission.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(
                Manifest.permission.WRITE_EXTERNAL_STORAGE, true);

        chooseFromRowMenu(0, "Set as notification sound");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.file_save_permission_request),
                shadowOf(dialog).getMessage().toString());
        click(dialog, DialogInterface.BUTTON_NEGATIVE);
        assertNull(shadowOf(activity).getLastRequestedPermission());

        chooseFromRowMenu(0, "Set as notification sound");
        ShadowAlertDialog.getLatestAlertDialog().cancel();
        idle();
        assertNull(shadowOf(activity).getLastRequestedPermission());

        chooseFromRowMenu(0, "Set as notification sound");
        click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(2, request.requestCode);
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, request.requestedPermissions[0]);
    }

    @Test
    public void gotoCurrentTrackShowsToast() {
        // No row was tapped, so the screen has no current track to scroll to.
        assertTrue(shadowOf(activity).clickMenuItem(R.id.goto_current_track));
        assertEquals("No current track", ShadowToast.getTextOfLatestToast());
    }
}
