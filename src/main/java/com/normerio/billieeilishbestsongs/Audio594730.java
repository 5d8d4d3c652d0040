/*
 * Binds the compact audio screen to its own playlist manager and track resources, and shows a form
 * of track info dialog 2 in which the item's URL stands in for the description. fillStreamInfo
 * stores the item's title and URL together with the stream's song title and status text.
 * updateInfoText then joins the two titles and hands everything to showInfo, and
 * createTrackInfoDialog relabels the description heading to match.
 */
package com.normerio.billieeilishbestsongs;

import android.app.Dialog;
import android.content.Intent;
import android.widget.TextView;

/**
 * A compact audio screen on Audio594730_PlaylistManager and its track resources. The info arrives
 * through AudioFetchCallback, AudioInfoCallback, AudioNoInfoRunnable and AudioInfoErrorRunnable.
 */
public class Audio594730 extends CompactAudioActivity {

    // Info for track info dialog 2 beyond the shared fields, filled by the callback files: the
    // item's title and URL, and the title its file or stream gives in infoTitle
    boolean infoReady;
    String trackTitle;
    String infoExtra;
    String trackUrl;
    /**
     * The error of the last stream status fetch, shown in dialog 2's footer. It is volatile
     * because the fetch callback writes it.
     */
    volatile String errorMessage;

    public Audio594730() {
        super("Audio594730", R.string.Audio594730_activity_title, R.array.Audio594730_track_files,
                R.array.Audio594730_track_titles, R.array.Audio594730_track_descriptions,
                R.array.Audio594730_track_types);
    }

    @Override
    Intent createLoadIntent(String filename) {
        return Audio594730_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    String getActionPrefix() {
        return Audio594730_PlaylistManager.getActionPrefix();
    }

    @Override
    Class<?> getManagerClass() {
        return Audio594730_PlaylistManager.class;
    }

    @Override
    Playlist getCurrentPlaylist() {
        return Audio594730_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setCurrentPlaylist(Playlist playlist) {
        Audio594730_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    StreamTrackInfoTask.FetchCallback newFetchCallback(AudioItem item) {
        return new AudioFetchCallback(this, item);
    }

    @Override
    InfoCallback newInfoCallback(AudioItem item) {
        return new AudioInfoCallback(this, item);
    }

    @Override
    Runnable newNoInfoRunnable(AudioItem item) {
        return new AudioNoInfoRunnable(this, item);
    }

    @Override
    Runnable newInfoErrorRunnable() {
        return new AudioInfoErrorRunnable(this);
    }

    @Override
    boolean isInfoLoaded() {
        return infoReady;
    }

    @Override
    void setInfoLoaded(boolean loaded) {
        infoReady = loaded;
    }

    @Override
    String getInfoError() {
        return errorMessage;
    }

    @Override
    void clearInfoError() {
        errorMessage = null;
    }

    /**
     * The stream gives the song title and the status lines.
     */
    @Override
    void fillStreamInfo(AudioItem item, StreamStats stats) {
        trackTitle = item.title;
        // Kept apart from trackTitle so updateInfoText can tell whether the stream gave a title of
        // its own.
        infoTitle = stats.getSongTitle();
        infoExtra = streamStatsText(stats);
        trackUrl = item.url;
    }

    /**
     * The title is the item's title, a blank line, then the title its file or stream gives, if
     * any. The URL takes the description's place, and there is no year.
     */
    @Override
    void updateInfoText() {
        String endl = System.getProperty("line.separator");
        // Example: trackTitle "Track 1" and infoTitle "Live" give "Track 1", two line separators,
        // then "Live"; an infoTitle that is null or "" gives "Track 1" alone.
        String title = (infoTitle != null && infoTitle.length() > 0) ?
                trackTitle + endl + endl + infoTitle : trackTitle;
        // The year is passed as null, the comment slot gets infoExtra, and the description slot
        // gets the URL.
        showInfo(title, null, infoExtra, trackUrl);
    }

    /**
     * The description heading reads URL here.
     */
    @Override
    Dialog createTrackInfoDialog() {
        // The heading is changed only after the base has built the dialog, so this label replaces
        // the base's label and is not overwritten by it.
        Dialog dialog = super.createTrackInfoDialog();
        ((TextView)trackInfoView.findViewById(R.id.description_heading)).setText(R.string.track_info_url);
        return dialog;
    }
}
