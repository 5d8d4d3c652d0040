package com.normerio.billieeilishbestsongs;

import android.content.Intent;

/**
 * A compact audio screen on Audio594727_PlaylistManager and its track resources. The info arrives
 * through the callback files Audio594727$16 to $19, so this class declares no anonymous classes:
 * javac would number those Audio594727$1 onwards.
 */
public class Audio594727 extends CompactAudioActivity {

    // Info for track info dialog 2 beyond the shared fields, filled by the callback files
    boolean trackInfoLoaded;
    String infoYear;
    String infoComment;
    String infoDescription;
    /**
     * The error of the last stream status fetch, shown in dialog 2's footer. It is volatile
     * because the fetch callback writes it.
     */
    volatile String trackInfoError;

    public Audio594727() {
        super("Audio594727", R.string.Audio594727_activity_title, R.array.Audio594727_track_files,
                R.array.Audio594727_track_titles, R.array.Audio594727_track_descriptions,
                R.array.Audio594727_track_types);
    }

    @Override
    Intent createLoadIntent(String filename) {
        return Audio594727_PlaylistManager.loadIntent(this, filename);
    }

    @Override
    String getActionPrefix() {
        return Audio594727_PlaylistManager.getActionPrefix();
    }

    @Override
    Class<?> getManagerClass() {
        return Audio594727_PlaylistManager.class;
    }

    @Override
    Playlist getCurrentPlaylist() {
        return Audio594727_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setCurrentPlaylist(Playlist playlist) {
        Audio594727_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    StreamTrackInfoTask.FetchCallback newFetchCallback(AudioItem item) {
        return new Audio594727$16(this, item);
    }

    @Override
    InfoCallback newInfoCallback(AudioItem item) {
        return new Audio594727$17(this, item);
    }

    @Override
    Runnable newNoInfoRunnable(AudioItem item) {
        return new Audio594727$18(this, item);
    }

    @Override
    Runnable newInfoErrorRunnable() {
        return new Audio594727$19(this);
    }

    @Override
    boolean isInfoLoaded() {
        return trackInfoLoaded;
    }

    @Override
    void setInfoLoaded(boolean loaded) {
        trackInfoLoaded = loaded;
    }

    @Override
    String getInfoError() {
        return trackInfoError;
    }

    @Override
    void clearInfoError() {
        trackInfoError = null;
    }

    /**
     * The title is the item's title, then a blank line and the stream's song title if it has
     * one; the stream text holds the status lines.
     */
    @Override
    void fillStreamInfo(AudioItem item, StreamStats stats) {
        String endl = System.getProperty("line.separator");
        infoTitle = (stats.getSongTitle().length() > 0) ?
                item.title + endl + endl + stats.getSongTitle() : item.title;
        infoYear = "";
        infoComment = streamStatsText(stats);
        infoDescription = item.description;
    }

    @Override
    void updateInfoText() {
        showInfo(infoTitle, infoYear, infoComment, infoDescription);
    }

    // The callback files reach the steps through these.

    static void access$3300(Audio594727 activity, AudioItem item, StreamStats stats) {
        activity.onInfoFetched(item, stats);
    }

    static void access$5100(Audio594727 activity) {
        activity.updateInfoText();
    }

    static void access$5300(Audio594727 activity) {
        activity.hideInfoProgress();
    }

    static void access$5500(Audio594727 activity) {
        activity.updateInfoFooter();
    }
}
