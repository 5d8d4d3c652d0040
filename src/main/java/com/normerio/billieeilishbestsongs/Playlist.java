/*
 * Holds tracks as AudioItems with a current index and, under SHUFFLE, a separate order of indices
 * drawn lazily, so next and previous move through play positions while row indices stay fixed.
 * Builder turns parallel string arrays into a playlist, expanding M3U entries read from assets or
 * http(s) URLs. PlaylistStore saves a playlist as JSON and reads it back. Both extend Task, whose
 * volatile state lets a cancel from the main thread stop a worker, and both record lastBuildMillis
 * when they finish, which prepareMerge reads. The static appContext must be set by
 * Builder(Context) or toPlaylist before a Builder(id, name) expands a playlist file from the
 * assets.
 */
package com.normerio.billieeilishbestsongs;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * A list of tracks with a current index (-1 for none), shared by reference between the screen,
 * AudioService and the playlist managers.
 */
public class Playlist {

    /**
     * SHUFFLE makes next and previous follow the order from playOrder; SEQUENTIAL or a null mode
     * follows the list order.
     */
    enum ShuffleMode {
        SEQUENTIAL,
        SHUFFLE
    }

    /**
     * A null repeatMode acts as OFF, because wrapsAround and moveToNext compare it by equality.
     */
    enum RepeatMode {
        OFF,
        ONE_TRACK,
        ALL_TRACKS
    }

    /**
     * Carried from the builder or the JSON into the playlist and saved back; no method of this
     * class reads it.
     */
    enum UpdateMode {
        AUTOMATIC
    }

    /**
     * MANUAL is a press of next or previous; AUTOMATIC is the service's advance at a track's end.
     */
    enum AdvanceMode {
        MANUAL,
        AUTOMATIC
    }

    /**
     * The track type of an entry that names an M3U playlist file; its entries become the tracks.
     */
    private static final String TYPE_PLAYLIST = "m3u";

    /**
     * The managers build with Builder(id, name), which has no Context. The playlist they expand was
     * made in this process by Builder(Context) or toPlaylist(Context), which keep the application
     * context here for reading playlist files from the assets.
     */
    private static Context appContext;

    /**
     * Written when a build or a load finishes, on a manager's worker thread. prepareMerge reads it
     * first, so the thread that merges sees all that the worker wrote into the playlist.
     */
    private static volatile long lastBuildMillis;

    /**
     * isSamePlaylist compares on this, and a null id matches no playlist, not even another with a
     * null id.
     */
    final String id;
    final String name;
    /**
     * Asset subfolder that addPlaylistFile puts before relative playlist file names; null or empty
     * means the assets root.
     */
    String folder;
    UpdateMode updateMode;
    ShuffleMode shuffleMode;
    RepeatMode repeatMode;
    /**
     * Neither saved by PlaylistStore nor copied by the builder, so every built or loaded playlist
     * starts Stopped.
     */
    AudioService.PlayerState playerState = AudioService.PlayerState.Stopped;

    /**
     * Filled only by Builder.build and PlaylistStore.toPlaylist, which reach this private list as
     * nested classes; no method here removes tracks.
     */
    private final List<AudioItem> items = new ArrayList<>();
    /**
     * Always -1 or a valid index into items: setCurrentIndex checks the range, and trackAt yields
     * only indices of items.
     */
    private int currentIndex = -1;
    /**
     * A permutation of 0 to size-1 while in use; for example, for three tracks [2, 0, 1] plays
     * track 2 first and track 0 second.
     */
    private final List<Integer> shuffledOrder = new ArrayList<>();

    Playlist(String id, String name) {
        this.id = id;
        this.name = name;
    }

    /**
     * Returns when the last playlist was built or loaded.
     */
    static long prepareMerge() {
        // The merging thread must call this before it reads a playlist built elsewhere; 0 means
        // nothing has been built or loaded in this process yet.
        return lastBuildMillis;
    }

    /**
     * Whether any entry of the arrays names a playlist file to expand.
     */
    static boolean hasExpandableTracks(Context context, int typesRes, int filesRes) {
        // The arrays are walked in step, so the types array must not be longer than the files
        // array; an m3u entry with an empty file name does not count.
        final String[] types = context.getResources().getStringArray(typesRes);
        final String[] files = context.getResources().getStringArray(filesRes);
        for (int i = 0; i < types.length; i++) {
            if (TYPE_PLAYLIST.equals(types[i]) && files[i].length() > 0) {
                return true;
            }
        }
        return false;
    }

    int size() {
        return items.size();
    }

    boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    AudioItem getItem(int index) {
        // Out-of-range indices, -1 included, give null rather than an exception.
        return isValidIndex(index) ? items.get(index) : null;
    }

    AudioItem getItem() {
        // Gives null when there is no current track.
        return getItem(currentIndex);
    }

    String getUrl(int index) {
        final AudioItem item = getItem(index);
        return (item != null) ? item.url : null;
    }

    /**
     * By identity: the same AudioItem object.
     */
    int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i) == item) {
                return i;
            }
        }
        return -1;
    }

    /**
     * The first match wins when a URL appears twice, and a null url always gives -1.
     */
    int indexOfUrl(String url) {
        for (int i = 0; i < items.size(); i++) {
            if (url != null && url.equals(items.get(i).url)) {
                return i;
            }
        }
        return -1;
    }

    int getCurrentIndex() {
        return currentIndex;
    }

    /**
     * An index out of range leaves no current track.
     */
    void setCurrentIndex(int index) {
        // Example: with three tracks, both 3 and -5 set -1.
        currentIndex = isValidIndex(index) ? index : -1;
    }

    boolean isCurrent(int index) {
        // With no current track, no index counts as current, -1 included.
        return currentIndex != -1 && index == currentIndex;
    }

    /**
     * Moves back, from the first track to the last unless repeat is OFF. Returns whether it moved.
     */
    boolean moveToPrevious() {
        // This is a play position, not a list index; from the first position, or with no current
        // track (position -1 under either mode), the wrap branch below is taken.
        final int position = playPosition();
        if (position > 0) {
            currentIndex = trackAt(position - 1);
            return true;
        }
        if (items.isEmpty() || !wrapsAround(AdvanceMode.MANUAL)) {
            return false;
        }
        // This is the last position in play order, which under SHUFFLE is the last drawn index
        // rather than the last row.
        currentIndex = trackAt(items.size() - 1);
        return true;
    }

    /**
     * MANUAL moves on and wraps around after the last track unless repeat is OFF. AUTOMATIC stays
     * on the track with ONE_TRACK, wraps with ALL_TRACKS and stops after the last track with OFF.
     * Returns whether there is a current track to play.
     */
    boolean moveToNext(AdvanceMode mode) {
        if (items.isEmpty()) {
            return false;
        }
        // ONE_TRACK holds only at a track's end and only while a track is current; with none, the
        // code below starts at the first position.
        if (mode == AdvanceMode.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK && currentIndex != -1) {
            return true;
        }
        final int position = playPosition();
        // Example: with four tracks at position 3, 3 + 1 is not below 4, so the end has been
        // reached and only a wrap can continue.
        if (position + 1 < items.size()) {
            currentIndex = trackAt(position + 1);
            return true;
        }
        if (!wrapsAround(mode)) {
            return false;
        }
        currentIndex = trackAt(0);
        return true;
    }

    private boolean wrapsAround(AdvanceMode mode) {
        // ONE_TRACK wraps only for MANUAL moves; for AUTOMATIC, moveToNext has already kept the
        // track before reaching here.
        return repeatMode == RepeatMode.ALL_TRACKS
                || (mode == AdvanceMode.MANUAL && repeatMode == RepeatMode.ONE_TRACK);
    }

    /**
     * Drops the shuffled order, so the next move draws a new one for next, previous and a track's
     * end to move through. The tracks keep their places, so a row still plays the track it shows.
     */
    void shuffle() {
        // Has an effect only under SHUFFLE; the current index is kept, and its position is looked
        // up in the new order on the next move.
        shuffledOrder.clear();
    }

    /**
     * The order the tracks are played in with SHUFFLE, drawn once for the tracks there are; null
     * for the list's own order.
     */
    private List<Integer> playOrder() {
        if (shuffleMode != ShuffleMode.SHUFFLE) {
            return null;
        }
        // A size mismatch triggers a redraw, both after shuffle() has cleared the order and after
        // tracks were added, so every index of items is in the order.
        if (shuffledOrder.size() != items.size()) {
            shuffledOrder.clear();
            for (int i = 0; i < items.size(); i++) {
                shuffledOrder.add(i);
            }
            // Uses the default random source, so each draw differs.
            Collections.shuffle(shuffledOrder);
        }
        return shuffledOrder;
    }

    private int playPosition() {
        final List<Integer> order = playOrder();
        // An int passed to List.indexOf is boxed and searched as a value, not used as a position,
        // giving the play position of the current track.
        return (order != null) ? order.indexOf(currentIndex) : currentIndex;
    }

    private int trackAt(int position) {
        final List<Integer> order = playOrder();
        // Returns the track index stored at that play position.
        return (order != null) ? order.get(position) : position;
    }

    boolean isSameInstance(Playlist other) {
        return this == other;
    }

    boolean isSamePlaylist(Playlist other) {
        // Compares ids only, so two loads of the same saved playlist are the same playlist even
        // though they are different instances.
        return other != null && id != null && id.equals(other.id);
    }

    /**
     * The same playlist with the same tracks in the same order and the same current track.
     */
    boolean matches(Playlist other) {
        // The cheap checks come first. Modes, folder and shuffled order are not compared.
        if (!isSamePlaylist(other) || other.items.size() != items.size() || other.currentIndex != currentIndex) {
            return false;
        }
        for (int i = 0; i < items.size(); i++) {
            if (!AudioItem.areSameTrack(items.get(i), other.items.get(i))) {
                return false;
            }
        }
        return true;
    }

    /**
     * The state that a store's load or save, or a builder's build, goes through.
     */
    abstract static class Task {
        /**
         * Set to CANCELLED from the main thread while the worker runs, so volatile.
         */
        volatile PlaylistStore.State state = PlaylistStore.State.PENDING;

        boolean isPending() {
            return state == PlaylistStore.State.PENDING;
        }

        boolean isRunning() {
            return state == PlaylistStore.State.RUNNING;
        }

        boolean isCancelled() {
            return state == PlaylistStore.State.CANCELLED;
        }

        /**
         * A cancel stays: no later step overwrites it.
         */
        void setState(PlaylistStore.State value) {
            // Example: if cancel() comes during build's loop, the FINISHED set afterwards is
            // ignored, and build still returns the partial playlist, so callers check isCancelled.
            if (!isCancelled()) {
                state = value;
            }
        }
    }

    /**
     * Builds a playlist from entries: Builder(Context) with addTracks(Context, ...) on a screen,
     * Builder(id, name) with addTracks(String[]...) in a manager. build() expands the entries that
     * name a playlist file.
     */
    static class Builder extends Task {
        /**
         * Left null by Builder(Context) unless assigned, since the field is package-private.
         */
        String playlistId;
        private final String name;
        /**
         * build copies this field and the three modes below into the playlist, so they must be set
         * before build.
         */
        String folder;
        UpdateMode updateMode;
        ShuffleMode shuffleMode;
        RepeatMode repeatMode;

        /**
         * Entry i is made of files, titles, descriptions and types at i, and build indexes all
         * four with i, so each addTracks call needs arrays of equal length.
         */
        private final List<String> files = new ArrayList<>();
        private final List<String> titles = new ArrayList<>();
        private final List<String> descriptions = new ArrayList<>();
        private final List<String> types = new ArrayList<>();

        Builder(Context context) {
            // The field is static, so the last Builder(Context) or toPlaylist call sets it for
            // every later builder.
            appContext = context.getApplicationContext();
            name = null;
        }

        Builder(String id, String name) {
            playlistId = id;
            this.name = name;
        }

        Builder addTracks(Context context, int filesRes, int titlesRes, int descriptionsRes, int typesRes) {
            final Resources resources = context.getResources();
            return addTracks(resources.getStringArray(filesRes), resources.getStringArray(titlesRes),
                    resources.getStringArray(descriptionsRes), resources.getStringArray(typesRes));
        }

        Builder addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            Collections.addAll(this.files, files);
            Collections.addAll(this.titles, titles);
            Collections.addAll(this.descriptions, descriptions);
            Collections.addAll(this.types, types);
            return this;
        }

        void cancel() {
            // May be called from another thread; build sees the change at its next entry or line
            // through the volatile state.
            state = PlaylistStore.State.CANCELLED;
        }

        /**
         * An entry of the playlist-file type adds the file's entries; any other entry is one track
         * whose source is its type. Returns null when a playlist file cannot be read. A cancel
         * stops it between entries and lines.
         */
        Playlist build() {
            // If the task was already cancelled, the state stays CANCELLED, the loop adds nothing,
            // and an empty playlist is returned.
            setState(PlaylistStore.State.RUNNING);
            final Playlist playlist = new Playlist(playlistId, name);
            playlist.folder = folder;
            playlist.updateMode = updateMode;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            try {
                for (int i = 0; i < files.size() && !isCancelled(); i++) {
                    if (TYPE_PLAYLIST.equals(types.get(i))) {
                        addPlaylistFile(playlist, files.get(i), descriptions.get(i));
                    } else {
                        // The type is upper-cased with Locale.US, so "url" becomes URL in any
                        // device locale, and must name an AudioItem.Source constant; an unknown
                        // type throws IllegalArgumentException, which the catch below does not
                        // handle.
                        playlist.items.add(new AudioItem(titles.get(i), descriptions.get(i), files.get(i),
                                AudioItem.Source.valueOf(types.get(i).toUpperCase(Locale.US))));
                    }
                }
            } catch (IOException e) {
                // One unreadable playlist file discards the whole build, including tracks already
                // added.
                e.printStackTrace();
                setState(PlaylistStore.State.FAILED);
                return null;
            }
            setState(PlaylistStore.State.FINISHED);
            // Also set after a cancel, but not after FAILED, which has already returned.
            lastBuildMillis = System.currentTimeMillis();
            return playlist;
        }

        /**
         * Reads an M3U file, an http(s) URL or an asset in folder. An entry with a scheme is a URL
         * track, any other an asset in folder; an #EXTINF line gives the title of the entry after
         * it, and without one the entry is its own title.
         */
        private void addPlaylistFile(Playlist playlist, String file, String description) throws IOException {
            // Only http and https prefixes go to the network, and any other name is opened as an
            // asset; for example, folder "music" and file "list.m3u" open "music/list.m3u".
            final InputStream in = (file.startsWith("http://") || file.startsWith("https://"))
                    ? new URL(file).openStream()
                    : appContext.getAssets().open((folder != null && folder.length() > 0) ? folder + "/" + file : file);
            // The reader closes the stream, on the network path too.
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"))) {
                String title = null;
                String line;
                while ((line = reader.readLine()) != null && !isCancelled()) {
                    line = line.trim();
                    if (line.startsWith("#EXTINF:")) {
                        // Everything after the first comma is the title, so "#EXTINF:215,Artist -
                        // Song" gives "Artist - Song"; with no comma indexOf is -1 and the whole
                        // line becomes the title.
                        title = line.substring(line.indexOf(',') + 1);
                    } else if (line.length() > 0 && !line.startsWith("#")) {
                        // Every track from the file gets the description of the entry that named
                        // the file.
                        playlist.items.add(new AudioItem((title != null) ? title : line, description, line,
                                line.contains("://") ? AudioItem.Source.URL : AudioItem.Source.ASSET));
                        // Cleared so that a title applies to one entry only.
                        title = null;
                    }
                }
            }
        }
    }

    /**
     * A playlist as a JSON file in the app's private files: PlaylistStore(playlist).save writes it,
     * PlaylistStore().load reads it and toPlaylist makes the playlist.
     */
    static class PlaylistStore extends Task {
        /**
         * PENDING until a load, save or build starts; FINISHED, FAILED or CANCELLED once it ends.
         */
        enum State {
            PENDING,
            RUNNING,
            FINISHED,
            FAILED,
            CANCELLED
        }

        /**
         * When the file was saved, in ms since the epoch.
         */
        long timestampMillis;

        private final Playlist playlist;
        /**
         * Set by load and read by toPlaylist, so toPlaylist needs a successful load first.
         */
        private JSONObject json;

        PlaylistStore() {
            playlist = null;
        }

        PlaylistStore(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * The load read no playlist: the file is not a saved playlist.
         */
        boolean hasFailed() {
            return state == State.FAILED;
        }

        /**
         * Throws FileNotFoundException for a missing file, and an IOException for content that is
         * no playlist.
         */
        void load(Context context, String filename) throws IOException {
            setState(State.RUNNING);
            // Stays FAILED unless parsing completes, so a read error also leaves the store FAILED
            // while finally records the result.
            State result = State.FAILED;
            try (InputStream in = context.openFileInput(filename)) {
                final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                final byte[] buffer = new byte[4096];
                for (int count; (count = in.read(buffer)) != -1; ) {
                    bytes.write(buffer, 0, count);
                }
                json = new JSONObject(bytes.toString("UTF-8"));
                // These two reads make load fail on JSON that lacks either key, so toPlaylist can
                // rely on items.
                timestampMillis = json.getLong("timestampMillis");
                json.getJSONArray("items");
                result = State.FINISHED;
            } catch (JSONException e) {
                throw new IOException(e);
            } finally {
                setState(result);
            }
        }

        Playlist toPlaylist(Context context) {
            appContext = context.getApplicationContext();
            // Fields saved as null were dropped from the JSON, so the null fallbacks bring them
            // back as null.
            final Playlist result = new Playlist(json.optString("id", null), json.optString("name", null));
            result.folder = json.optString("folder", null);
            result.updateMode = valueOf(UpdateMode.class, json.optString("updateMode", null));
            result.shuffleMode = valueOf(ShuffleMode.class, json.optString("shuffleMode", null));
            result.repeatMode = valueOf(RepeatMode.class, json.optString("repeatMode", null));
            final JSONArray array = json.optJSONArray("items");
            for (int i = 0; i < array.length(); i++) {
                final JSONObject object = array.optJSONObject(i);
                // source has no fallback: a missing source gives an empty string, and
                // Source.valueOf throws on it.
                final AudioItem item = new AudioItem(object.optString("title", null),
                        object.optString("description", null), object.optString("url", null),
                        AudioItem.Source.valueOf(object.optString("source")));
                item.artist = object.optString("artist", null);
                item.album = object.optString("album", null);
                item.year = object.optString("year", null);
                result.items.add(item);
            }
            // A load counts as a build for prepareMerge.
            lastBuildMillis = System.currentTimeMillis();
            return result;
        }

        /**
         * Sets timestampMillis to now and writes the playlist, replacing the file.
         */
        void save(Context context, String filename) throws IOException {
            setState(State.RUNNING);
            State result = State.FAILED;
            // Taken before writing, so toJson saves the same value that this field keeps.
            timestampMillis = System.currentTimeMillis();
            // MODE_PRIVATE replaces any existing file rather than appending to it.
            try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                out.write(toJson().toString().getBytes("UTF-8"));
                result = State.FINISHED;
            } catch (JSONException e) {
                throw new IOException(e);
            } finally {
                setState(result);
            }
        }

        private JSONObject toJson() throws JSONException {
            final JSONArray array = new JSONArray();
            // playlist is null for a store made with PlaylistStore(), so only a store built from a
            // playlist can save.
            for (AudioItem item : playlist.items) {
                // Android's JSONObject.put removes a key whose value is null, so null fields are
                // left out here and in the object below.
                array.put(new JSONObject().put("title", item.title).put("artist", item.artist)
                        .put("album", item.album).put("year", item.year).put("url", item.url)
                        .put("description", item.description).put("source", item.source.name()));
            }
            return new JSONObject().put("timestampMillis", timestampMillis).put("id", playlist.id)
                    .put("name", playlist.name).put("folder", playlist.folder)
                    .put("updateMode", nameOf(playlist.updateMode))
                    .put("shuffleMode", nameOf(playlist.shuffleMode))
                    .put("repeatMode", nameOf(playlist.repeatMode)).put("items", array);
        }

        private static String nameOf(Enum<?> value) {
            return (value != null) ? value.name() : null;
        }

        private static <E extends Enum<E>> E valueOf(Class<E> type, String name) {
            // A name that is not a constant of the enum throws IllegalArgumentException from
            // Enum.valueOf.
            return (name != null) ? Enum.valueOf(type, name) : null;
        }
    }
}
