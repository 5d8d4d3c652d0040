/*
 * Binds the shared compact audio screen to one playlist manager and one set of track resources,
 * and keeps the extra fields its track info dialog shows. The base gets its callback objects from
 * the new…Callback and new…Runnable factories. Each captures this activity and, where it needs
 * one, the AudioItem, so a late result fills fields for the item it was requested for. Stream
 * results go through onInfoFetched and fillStreamInfo, file results through TrackInfoCallback or
 * NoInfoRunnable, and the file paths end in updateInfoText, which passes the four fields to
 * showInfo. The base reads the loaded flag and the error back through isInfoLoaded and
 * getInfoError.
 */
package com.normerio.billieeilishbestsongs;

import android.content.Intent;
import android.widget.Toast;

/**
 * A compact audio screen on Audio594727_PlaylistManager and its track resources. The info arrives
 * through the nested callbacks StreamInfoCallback, TrackInfoCallback, NoInfoRunnable and
 * InfoErrorRunnable.
 */
public class Audio594727 extends CompactAudioActivity {

    // Info for track info dialog 2 beyond the shared fields, filled by the callbacks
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
        // The current playlist is reached through a static method of the manager class, not
        // through this activity instance.
        return Audio594727_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setCurrentPlaylist(Playlist playlist) {
        Audio594727_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    StreamTrackInfoTask.FetchCallback newFetchCallback(AudioItem item) {
        return new StreamInfoCallback(this, item);
    }

    @Override
    InfoCallback newInfoCallback(AudioItem item) {
        return new TrackInfoCallback(this, item);
    }

    @Override
    Runnable newNoInfoRunnable(AudioItem item) {
        return new NoInfoRunnable(this, item);
    }

    @Override
    Runnable newInfoErrorRunnable() {
        return new InfoErrorRunnable(this);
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
        // Example: item title "Intro" with stream song "Live Set" gives "Intro", two line
        // separators, then "Live Set"; an empty song title gives just "Intro".
        infoTitle = (stats.getSongTitle().length() > 0) ?
                item.title + endl + endl + stats.getSongTitle() : item.title;
        // The year is blanked so a year left in the shared field by an earlier file result does
        // not show beside stream info.
        infoYear = "";
        infoComment = streamStatsText(stats);
        infoDescription = item.description;
    }

    @Override
    void updateInfoText() {
        showInfo(infoTitle, infoYear, infoComment, infoDescription);
    }

    /**
     * Passes fetched track info for the captured item to the activity.
     */
    static final class StreamInfoCallback implements StreamTrackInfoTask.FetchCallback {
        final AudioItem item;
        final Audio594727 activity;

        StreamInfoCallback(Audio594727 activity, AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public final void onInfo(StreamStats info) {
            // onInfoFetched is given the item captured when the callback was created.
            activity.onInfoFetched(item, info);
        }

        @Override
        public final void onError(String message, int code) {
            // Only codes -3 and -1 store the message. Any other error code is ignored.
            if ((code == -3) || (code == -1))
                activity.trackInfoError = message;
        }
    }

    /**
     * Receives a file's parsed Info for the captured item; a null Info is treated like a track
     * with no tags.
     */
    static final class TrackInfoCallback implements InfoCallback {
        final AudioItem item;
        final Audio594727 activity;

        TrackInfoCallback(Audio594727 activity, AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        /**
         * Clears dialog 3 and shows dialog 2 once the info fields are filled. Title and description
         * always come from the item.
         */
        @Override
        public final void onInfo(Info info) {
            // removeDialog drops the managed dialog rather than just hiding it, so dialog 3 is
            // built anew the next time it is shown.
            activity.removeDialog(3);
            activity.hideInfoProgress();
            activity.infoTitle = item.title;
            // A null info leaves artist, album and year as empty strings rather than null, so
            // showInfo gets text for every field.
            if (info != null) {
                activity.infoArtist = info.artist;
                activity.infoAlbum = info.album;
                activity.infoYear = info.year;
            } else {
                activity.infoArtist = "";
                activity.infoAlbum = "";
                activity.infoYear = "";
            }
            activity.infoComment = "";
            activity.infoDescription = item.description;
            activity.updateInfoText();
            // Set before showDialog so the dialog sees the loaded state.
            activity.trackInfoLoaded = true;
            activity.updateInfoFooter();
            activity.showDialog(2);
        }
    }

    /**
     * Used when no metadata can be read: fills the same fields as TrackInfoCallback with blanks
     * and still marks the info loaded, so dialog 2 opens with only the title and the description.
     */
    static final class NoInfoRunnable implements Runnable {
        final AudioItem item;
        final Audio594727 activity;

        NoInfoRunnable(Audio594727 activity, AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public final void run() {
            activity.removeDialog(3);
            activity.hideInfoProgress();
            activity.updateInfoFooter();
            activity.infoTitle = item.title;
            activity.infoArtist = "";
            activity.infoAlbum = "";
            activity.infoYear = "";
            activity.infoComment = "";
            activity.infoDescription = item.description;
            activity.updateInfoText();
            activity.trackInfoLoaded = true;
            activity.showDialog(2);
        }
    }

    /**
     * Takes no item, since on error no info field is filled.
     */
    static final class InfoErrorRunnable implements Runnable {
        final Audio594727 activity;

        InfoErrorRunnable(Audio594727 activity) {
            this.activity = activity;
        }

        @Override
        public final void run() {
            // Dialog 3 is closed first, so no further info dialog is shown.
            activity.removeDialog(3);
            Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
}
