package com.normerio.billieeilishbestsongs;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.TelephonyManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import mediaserver.MediaServer;

import static android.os.Looper.getMainLooper;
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
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        activity = TrackInfoTest.launch().get();
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        IntentFilter filter = new IntentFilter(SetRingtoneService.RINGTONE_SET);
        filter.addAction(SetRingtoneService.ERROR);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(activity).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent.getAction());
            }
        }, filter);
    }

    private void choose(int group, int pos) {
        RoboMenuItem menuItem = new RoboMenuItem(pos);
        menuItem.setGroupId(group);
        activity.onContextItemSelected(menuItem);
        shadowOf(getMainLooper()).idle();
    }

    /** The next SetRingtoneService request the activity made, or null. */
    private Intent nextToneRequest() {
        for (Intent i; (i = shadowOf(activity.getApplication()).getNextStartedService()) != null; ) {
            if (i.getComponent().getClassName().equals(SetRingtoneService.class.getName())) {
                return i;
            }
        }
        return null;
    }

    /** Runs the request as the service's worker thread would. */
    private void runService(Intent request) {
        Robolectric.buildIntentService(SetRingtoneService.class, request).create().get().onHandleIntent(request);
        shadowOf(getMainLooper()).idle();
    }

    private void setWriteSettings(int mode) {
        shadowOf((AppOpsManager)activity.getSystemService(Context.APP_OPS_SERVICE)).setMode(
                AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), activity.getPackageName(), mode);
    }

    @Test
    public void assetTrackBecomesEachDefaultTone() throws Exception {
        int pos = TrackInfoTest.find(AudioItem.Source.ASSET);
        long size = activity.getAssets().openFd(
                Audio594721_PlaylistManager.getCurrentPlaylist().folder + "/" + TrackInfoTest.item(pos).url).getLength();
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        String[] flags = {MediaStore.Audio.Media.IS_RINGTONE, MediaStore.Audio.Media.IS_NOTIFICATION,
                MediaStore.Audio.Media.IS_ALARM};
        String[] dirs = {Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS, Environment.DIRECTORY_ALARMS};
        for (int group = 1; group <= 3; group++) {
            choose(group, pos);
            runService(nextToneRequest());
            Uri tone = RingtoneManager.getActualDefaultRingtoneUri(activity, types[group - 1]);
            Cursor row = activity.getContentResolver().query(tone, null, null, null, null);
            assertTrue(row.moveToFirst());
            assertEquals(1, row.getInt(row.getColumnIndexOrThrow(flags[group - 1])));
            assertTrue(row.getString(row.getColumnIndexOrThrow(MediaStore.MediaColumns.RELATIVE_PATH)).startsWith(dirs[group - 1]));
            assertEquals(size, activity.getContentResolver().openInputStream(tone).readAllBytes().length);
        }
        assertEquals(Arrays.asList(SetRingtoneService.RINGTONE_SET, SetRingtoneService.RINGTONE_SET,
                SetRingtoneService.RINGTONE_SET), broadcasts);
    }

    @Test
    public void urlTrackIsCopiedFromTheServerAndAMissingFileGivesError() {
        int pos = TrackInfoTest.find(AudioItem.Source.URL);
        choose(2, pos);
        Intent request = nextToneRequest();
        runService(request);
        assertEquals(SetRingtoneService.RINGTONE_SET, broadcasts.get(0));
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_NOTIFICATION));

        TrackInfoTest.item(pos).url = "http://localhost:8000/tracks/missing.mp3";
        choose(3, pos);
        runService(nextToneRequest());
        assertEquals(SetRingtoneService.ERROR, broadcasts.get(1));
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_ALARM));
    }

    @Test
    public void withoutWriteSettingsTheSettingsScreenIsAskedAndTheRequestResumes() {
        setWriteSettings(AppOpsManager.MODE_ERRORED);
        choose(1, TrackInfoTest.find(AudioItem.Source.ASSET));
        assertNull(nextToneRequest());
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());

        setWriteSettings(AppOpsManager.MODE_ALLOWED);
        shadowOf(activity).receiveResult(settings, Activity.RESULT_OK, null);
        assertNotNull(nextToneRequest());
    }

    @Test
    public void withoutStoragePermissionItIsRequestedAndTheToneSetOnceGranted() {
        shadowOf(activity.getApplication()).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        choose(2, TrackInfoTest.find(AudioItem.Source.ASSET));
        assertNull(nextToneRequest());
        assertEquals(2, shadowOf(activity).getLastRequestedPermission().requestCode);

        activity.onRequestPermissionsResult(2, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(RingtoneManager.TYPE_NOTIFICATION, nextToneRequest().getIntExtra(SetRingtoneService.RINGTONE_TYPE, 0));
    }

    @Test
    public void aDenialSetsNothing() {
        shadowOf(activity.getApplication()).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        choose(3, TrackInfoTest.find(AudioItem.Source.ASSET));
        activity.onRequestPermissionsResult(3, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_DENIED});
        assertNull(nextToneRequest());
    }

    @Test
    public void liveStreamIsRefused() {
        choose(2, TrackInfoTest.find(AudioItem.Source.LIVE));
        assertNull(nextToneRequest());
        assertEquals(activity.getString(R.string.unable_to_set_live_stream,
                activity.getString(R.string.notification_sound)), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void noExternalStorageIsRefused() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        choose(3, TrackInfoTest.find(AudioItem.Source.ASSET));
        assertNull(nextToneRequest());
        assertEquals(activity.getString(R.string.unable_to_set_no_external_storage,
                activity.getString(R.string.alarm_sound)), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void ringtoneWithoutTelephonyIsRefused() {
        shadowOf((TelephonyManager)activity.getSystemService(Context.TELEPHONY_SERVICE))
                .setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        choose(1, TrackInfoTest.find(AudioItem.Source.ASSET));
        assertNull(nextToneRequest());
        assertEquals(activity.getString(R.string.unable_to_set_ringtone_on_wifi), ShadowToast.getTextOfLatestToast());
    }
}
