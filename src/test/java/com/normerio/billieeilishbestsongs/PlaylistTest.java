/*
 * Checks Playlist on its own, built straight from string arrays with no Android resources. It
 * covers how moveToNext and moveToPrevious follow the repeat mode, what matches and isSamePlaylist
 * compare, and that cancelling a Builder stops it reading a URL playlist. The last test serves a
 * partial HTTP response from a local socket and holds the rest back on a latch until the builder
 * has been cancelled.
 */
package com.normerio.billieeilishbestsongs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The playlist's own rules: advancing, matching, and expanding a playlist file from a URL. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    /**
     * Every URL doubles as its title and description, and every type is "url". Two playlists with
     * the same URLs therefore differ only by id or current index.
     */
    private static Playlist playlist(String id, String... urls) {
        final String[] types = new String[urls.length];
        java.util.Arrays.fill(types, "url");
        return new Playlist.Builder(id, "name").addTracks(urls, urls, urls, types).build();
    }

    @Test
    public void nextFollowsTheRepeatMode() {
        final Playlist p = playlist("p", "http://h/a", "http://h/b");
        // At the last of two tracks with repeat off, neither advance mode moves on, and both calls
        // return false.
        p.setCurrentIndex(1);
        p.repeatMode = Playlist.RepeatMode.OFF;
        assertFalse(p.moveToNext(Playlist.AdvanceMode.MANUAL));
        assertFalse(p.moveToNext(Playlist.AdvanceMode.AUTOMATIC));
        assertEquals(1, p.getCurrentIndex());

        // ONE_TRACK keeps index 1 on an automatic advance, but a manual next wraps from 1 to 0.
        p.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        assertTrue(p.moveToNext(Playlist.AdvanceMode.AUTOMATIC));
        assertEquals(1, p.getCurrentIndex());
        assertTrue(p.moveToNext(Playlist.AdvanceMode.MANUAL));
        assertEquals(0, p.getCurrentIndex());

        // ALL_TRACKS wraps both ways: back from 0 to 1, then forward from 1 to 0.
        p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        assertTrue(p.moveToPrevious());
        assertEquals(1, p.getCurrentIndex());
        assertTrue(p.moveToNext(Playlist.AdvanceMode.AUTOMATIC));
        assertEquals(0, p.getCurrentIndex());
    }

    @Test
    public void matchesNeedsTheSameTracksInTheSameOrderAndTheSameCurrentTrack() {
        final Playlist p = playlist("p", "http://h/a", "http://h/b");
        assertTrue(p.matches(playlist("p", "http://h/a", "http://h/b")));
        assertFalse(p.matches(playlist("p", "http://h/b", "http://h/a")));
        p.setCurrentIndex(1);
        assertFalse(p.matches(playlist("p", "http://h/a", "http://h/b")));
        // isSamePlaylist accepts a playlist with the same id even when its tracks differ, where
        // matches would fail. It is false for null.
        assertTrue(p.isSamePlaylist(playlist("p", "http://h/b")));
        assertFalse(p.matches(playlist("q", "http://h/a", "http://h/b")));
        assertFalse(p.isSamePlaylist(null));
    }

    /** A URL playlist file is read line by line; the second half is sent only after the cancel. */
    @Test
    public void cancelStopsAnExpansionReadingAUrl() throws Exception {
        final CountDownLatch cancelled = new CountDownLatch(1);
        // Port 0 lets the system pick a free port, which is read back to build the playlist URL.
        try (ServerSocket server = new ServerSocket(0)) {
            final Thread serving = new Thread(() -> {
                try (Socket socket = server.accept(); OutputStream out = socket.getOutputStream()) {
                    // The HTTP/1.0 response has no length, so the body ends only when the socket
                    // closes. The first track and its EXTINF line are sent at once.
                    out.write(("HTTP/1.0 200 OK\r\nContent-Type: audio/x-mpegurl\r\n\r\n"
                            + "#EXTM3U\n#EXTINF:1,First\nhttp://localhost:8000/tracks/one.mp3\n").getBytes("UTF-8"));
                    out.flush();
                    // The second track is sent only after the test has cancelled, or after ten
                    // seconds.
                    cancelled.await(10, TimeUnit.SECONDS);
                    out.write("http://localhost:8000/tracks/two.mp3\n".getBytes("UTF-8"));
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            });
            serving.start();

            final Playlist.Builder builder = new Playlist.Builder("p", "name").addTracks(
                    new String[]{"track1.mp3", "http://localhost:" + server.getLocalPort() + "/list.m3u"},
                    new String[]{"One", "More"}, new String[]{"", "From the web"}, new String[]{"asset", "m3u"});
            final Playlist[] built = new Playlist[1];
            // build runs on its own thread because it blocks reading the server's response.
            final Thread worker = new Thread(() -> built[0] = builder.build());
            worker.start();
            // 300 ms gives the builder time to start reading, so isRunning must already be true.
            Thread.sleep(300);
            assertTrue(builder.isRunning());
            builder.cancel();
            cancelled.countDown();
            worker.join(10000);
            serving.join(10000);

            assertTrue(builder.isCancelled());
            // The result keeps the asset and the one track read before the cancel. That track
            // takes its title from the EXTINF line and its description from the m3u entry, and
            // there is no third item.
            assertEquals(2, built[0].size());
            assertEquals("First", built[0].getItem(1).title);
            assertEquals("From the web", built[0].getItem(1).description);
            assertNull(built[0].getItem(2));
        }
    }
}
