/*
 * Checks setting a track from the Audio594721 screen as the default ringtone, notification or
 * alarm sound. TrackInfoTest.launch opens the screen and TrackInfoTest.choose makes a row menu
 * choice. The resulting start of SetRingtoneService is picked out of the started services and
 * handled directly on the test thread. The service's RINGTONE_SET and ERROR broadcasts are
 * collected in order, and the stored default tone URI and its MediaStore row show what was
 * written. Refusals show as toasts and as the absence of any service request.
 */
package com.normerio.billieeilishbestsongs;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.TelephonyManager;

import com.normerio.billieeilishbestsongs.AudioItem.Source;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import mediaserver.MediaServer;

import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static android.media.RingtoneManager.*;
import static android.os.Looper.getMainLooper;
import static com.normerio.billieeilishbestsongs.SetRingtoneService.*;
import static com.normerio.billieeilishbestsongs.TrackInfoTest.find;
import static com.normerio.billieeilishbestsongs.TrackInfoTest.item;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {
    private Audio594721 activity;
    private final List<String> broadcasts = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        MediaServer.start();
        // Mounted storage and a granted write permission are the starting state; individual tests
        // take them away.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        activity = TrackInfoTest.launch().get();
        shadowOf(activity.getApplication()).grantPermissions(WRITE_EXTERNAL_STORAGE);
        // The filter takes the service's two broadcast actions and the DEFAULT category.
        IntentFilter filter = new IntentFilter(RINGTONE_SET);
        filter.addAction(ERROR);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(activity).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent.getAction());
            }
        }, filter);
    }

    private void choose(int group, int pos) {
        TrackInfoTest.choose(activity, group, pos);
        // Idling lets the screen's posted work run before the test looks for a request.
        shadowOf(getMainLooper()).idle();
    }

    /** The next request to SetRingtoneService, or null. */
    private Intent nextToneRequest() {
        // Pops started services until a SetRingtoneService one turns up. Others are dropped, so
        // each call consumes the queue.
        for (Intent i; (i = shadowOf(activity.getApplication()).getNextStartedService()) != null; ) {
            if (i.getComponent().getClassName().equals(SetRingtoneService.class.getName())) {
                return i;
            }
        }
        return null;
    }

    /** As the service's worker thread would. */
    private void runService(Intent request) {
        // onHandleIntent is called directly, so the service's work runs synchronously on the test
        // thread.
        Robolectric.buildIntentService(SetRingtoneService.class, request).create().get().onHandleIntent(request);
        shadowOf(getMainLooper()).idle();
    }

    @Test
    public void assetTrackBecomesEachDefaultTone() throws Exception {
        int pos = find(Source.ASSET);
        // The expected size is the length of the item's asset file, opened under the current
        // playlist's folder.
        long size = activity.getAssets().openFd(
                Audio594721_PlaylistManager.getCurrentPlaylist().folder + "/" + item(pos).url).getLength();
        int[] types = {TYPE_RINGTONE, TYPE_NOTIFICATION, TYPE_ALARM};
        String[] dirs = {Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS, Environment.DIRECTORY_ALARMS};
        // Menu groups 1, 2 and 3 index types and dirs. For example, group 2 checks
        // TYPE_NOTIFICATION and a path under the notifications directory.
        for (int group = 1; group <= 3; group++) {
            choose(group, pos);
            runService(nextToneRequest());
            Uri tone = getActualDefaultRingtoneUri(activity, types[group - 1]);
            Cursor row = activity.getContentResolver().query(tone, null, null, null, null);
            row.moveToFirst();
            // The tone's MediaStore row sits in the matching directory, and its content has
            // exactly the asset's byte count.
            assertTrue(row.getString(row.getColumnIndexOrThrow(MediaStore.MediaColumns.RELATIVE_PATH)).startsWith(dirs[group - 1]));
            assertEquals(size, activity.getContentResolver().openInputStream(tone).readAllBytes().length);
        }
        assertEquals(Arrays.asList(RINGTONE_SET, RINGTONE_SET,
                RINGTONE_SET), broadcasts);
    }

    @Test
    public void urlTrackIsCopiedFromTheServerAndAMissingFileGivesError() {
        int pos = find(Source.URL);
        choose(2, pos);
        runService(nextToneRequest());
        assertNotNull(getActualDefaultRingtoneUri(activity, TYPE_NOTIFICATION));

        // Pointing the item at a file the server lacks makes the copy fail: no alarm is set, and
        // ERROR follows the earlier RINGTONE_SET.
        item(pos).url = "http://localhost:8000/tracks/missing.mp3";
        choose(3, pos);
        runService(nextToneRequest());
        assertNull(getActualDefaultRingtoneUri(activity, TYPE_ALARM));
        assertEquals(Arrays.asList(RINGTONE_SET, ERROR), broadcasts);
    }

    /** Answers the permission request through the framework's dispatch. */
    private void answer(int result) {
        // The extras use the names the framework puts in a permission request result, so the
        // activity's permission callback receives the given grant or denial.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivity(), Activity.RESULT_OK, new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", new String[]{WRITE_EXTERNAL_STORAGE})
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[]{result}));
    }

    @Test
    public void storagePermissionIsAskedADenialSetsNothingAGrantSetsTheTone() {
        // With the permission denied, choosing a tone leads to a permission request instead of a
        // service request.
        shadowOf(activity.getApplication()).denyPermissions(WRITE_EXTERNAL_STORAGE);
        int pos = find(Source.ASSET);
        choose(3, pos);
        answer(PackageManager.PERMISSION_DENIED);
        assertNull(nextToneRequest());

        // A second choice asks again. Only after the grant does a request for the notification
        // type appear.
        choose(2, pos);
        assertNull(nextToneRequest());
        answer(PackageManager.PERMISSION_GRANTED);
        assertEquals(TYPE_NOTIFICATION, nextToneRequest().getIntExtra(RINGTONE_TYPE, 0));
    }

    @Test
    public void liveStreamNoStorageAndRingtoneWithoutTelephonyAreRefused() {
        // A live stream is refused with a toast that names the chosen sound.
        choose(2, find(Source.LIVE));
        assertEquals(activity.getString(R.string.unable_to_set_live_stream,
                activity.getString(R.string.notification_sound)), ShadowToast.getTextOfLatestToast());

        int pos = find(Source.ASSET);
        // Phone type NONE makes group 1, the ringtone, be refused with its own toast.
        shadowOf((TelephonyManager)activity.getSystemService(Context.TELEPHONY_SERVICE))
                .setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        choose(1, pos);
        assertEquals(activity.getString(R.string.unable_to_set_ringtone_on_wifi), ShadowToast.getTextOfLatestToast());

        // Removed storage refuses the alarm too. None of the three refusals started the service.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        choose(3, pos);
        assertEquals(activity.getString(R.string.unable_to_set_no_external_storage,
                activity.getString(R.string.alarm_sound)), ShadowToast.getTextOfLatestToast());
        assertNull(nextToneRequest());
    }
}
