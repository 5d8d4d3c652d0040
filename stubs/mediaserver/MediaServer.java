package mediaserver;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLConnection;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Stands in for the internet radio (a stream server with its 7.html status page) and the file host
 * that the app's stream and URL tracks point at, none of which can be had here. It listens on
 * localhost:8000:
 *   /stream       a live stream: the .mp3 files of stubs/media played in turn as one station, each
 *                 listener getting the station's current bytes at 128 kbps, for a minute at most;
 *   /7.html       the status line CURRENT,STATUS,PEAK,MAX,UNIQUE,BITRATE,SONG TITLE, the counts
 *                 taken from the /stream connections;
 *   /tracks/NAME  the file NAME of stubs/media (relative to the working directory, the project);
 *   /page.html    an HTML page;
 *   anything else 404.
 */
public final class MediaServer {
    static final int PORT = 8000;
    static final int MAX_LISTENERS = 32;
    static final int BITRATE = 128;
    static final int BYTES_PER_TICK = BITRATE * 1000 / 8 / 10;
    static final int STREAM_TICKS = 600;
    static final File MEDIA_DIR = new File("stubs/media");

    private static MediaServer running;

    private final ServerSocket serverSocket;
    private final Set<Socket> listeners = new HashSet<>();
    private int peakListeners;
    private final long startMillis = System.currentTimeMillis();
    /** The station's programme: the stream files joined, with where each starts and its title. */
    private byte[] programme = new byte[0];
    private final List<Integer> songStarts = new ArrayList<>();
    private final List<String> songTitles = new ArrayList<>();

    private MediaServer(ServerSocket serverSocket) {
        this.serverSocket = serverSocket;
    }

    /**
     * One server per JVM: a second call returns the running one. When the port is taken already
     * (the start command's server, or this class loaded again by a test sandbox) that one serves
     * and the returned server holds no socket; a later call tries the port again.
     */
    public static synchronized MediaServer start() throws IOException {
        if (running == null || running.serverSocket == null) {
            ServerSocket socket = null;
            try {
                socket = new ServerSocket(PORT, 50, InetAddress.getLoopbackAddress());
            }
            catch (BindException e) {
                System.err.println("MediaServer: port " + PORT + " is served already");
            }
            running = new MediaServer(socket);
            running.loadProgramme();
            if (socket != null) {
                daemon(running::acceptLoop).start();
            }
        }
        return running;
    }

    public static void main(String[] args) throws Exception {
        start();
        System.out.println("MediaServer on http://localhost:" + PORT + "/ (stream, 7.html, tracks/NAME, page.html)");
        Thread.currentThread().join();
    }

    public synchronized void stop() throws IOException {
        synchronized (MediaServer.class) {
            if (running == this) {
                running = null;
            }
        }
        if (serverSocket != null) {
            serverSocket.close();
        }
        for (Socket s : listeners) {
            s.close();
        }
    }

    private static Thread daemon(Runnable r) {
        Thread t = new Thread(r, "MediaServer");
        t.setDaemon(true);
        return t;
    }

    private void loadProgramme() throws IOException {
        File[] files = MEDIA_DIR.listFiles((dir, name) -> name.endsWith(".mp3"));
        if (files == null) {
            return;
        }
        Arrays.sort(files);
        ByteArrayOutputStream all = new ByteArrayOutputStream();
        for (File f : files) {
            songStarts.add(all.size());
            songTitles.add(f.getName().substring(0, f.getName().length() - 4));
            all.write(Files.readAllBytes(f.toPath()));
        }
        programme = all.toByteArray();
    }

    private void acceptLoop() {
        while (!serverSocket.isClosed()) {
            try {
                final Socket socket = serverSocket.accept();
                daemon(() -> handle(socket)).start();
            }
            catch (IOException e) {
                // Closed by stop()
            }
        }
    }

    private void handle(Socket socket) {
        try {
            BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), "ISO-8859-1"));
            String[] request = String.valueOf(in.readLine()).split(" ");
            for (String h = in.readLine(); h != null && h.length() > 0; h = in.readLine()) {
                // Headers are not needed
            }
            String path = request.length > 1 ? request[1].split("\\?")[0] : "";
            OutputStream out = socket.getOutputStream();
            File file = new File(MEDIA_DIR, path.startsWith("/tracks/") ? path.substring(8) : "");
            if (path.equals("/stream")) {
                sendStream(socket, out);
            }
            else if (path.equals("/7.html")) {
                send(out, "200 OK", "text/html", ("<html><body>" + statusLine() + "</body></html>").getBytes("UTF-8"));
            }
            else if (path.startsWith("/tracks/") && !path.substring(8).contains("/") && file.isFile()) {
                String type = URLConnection.guessContentTypeFromName(file.getName());
                send(out, "200 OK", type != null ? type : "application/octet-stream", Files.readAllBytes(file.toPath()));
            }
            else if (path.equals("/page.html")) {
                send(out, "200 OK", "text/html", "<html><body><p>Not audio</p></body></html>".getBytes("UTF-8"));
            }
            else {
                send(out, "404 Not Found", "text/plain", "Not found".getBytes("UTF-8"));
            }
        }
        catch (IOException | InterruptedException e) {
            // The client went away
        }
        finally {
            try {
                socket.close();
            }
            catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    private static void send(OutputStream out, String status, String type, byte[] body) throws IOException {
        out.write(("HTTP/1.0 " + status + "\r\nContent-Type: " + type + "\r\nContent-Length: " + body.length
                + "\r\nConnection: close\r\n\r\n").getBytes("ISO-8859-1"));
        out.write(body);
        out.flush();
    }

    /**
     * Sends the station from where it is now, a tenth of a second's bytes each tick, until the
     * client closes or a minute has passed.
     */
    private void sendStream(Socket socket, OutputStream out) throws IOException, InterruptedException {
        synchronized (this) {
            // No listener is turned away here, even past MAX_LISTENERS, which only appears in the
            // status line; a full real station refuses new listeners.
            listeners.add(socket);
            peakListeners = Math.max(peakListeners, listeners.size());
        }
        try {
            out.write(("HTTP/1.0 200 OK\r\nContent-Type: audio/mpeg\r\nicy-br: " + BITRATE
                    + "\r\nConnection: close\r\n\r\n").getBytes("ISO-8859-1"));
            for (int tick = 0; tick < STREAM_TICKS && programme.length > 0; tick++) {
                int pos = position();
                out.write(programme, pos, Math.min(BYTES_PER_TICK, programme.length - pos));
                out.flush();
                Thread.sleep(100);
            }
        }
        finally {
            synchronized (this) {
                listeners.remove(socket);
            }
        }
    }

    /** Where the station is in its programme, which it plays in a loop from the server's start. */
    private int position() {
        long elapsed = System.currentTimeMillis() - startMillis;
        return programme.length == 0 ? 0 : (int)(elapsed * BYTES_PER_TICK / 100 % programme.length);
    }

    private synchronized String statusLine() {
        Set<InetAddress> unique = new HashSet<>();
        for (Socket s : listeners) {
            unique.add(s.getInetAddress());
        }
        String song = "";
        int pos = position();
        for (int i = 0; i < songStarts.size(); i++) {
            if (songStarts.get(i) <= pos) {
                song = songTitles.get(i);
            }
        }
        return listeners.size() + "," + (programme.length > 0 ? 1 : 0) + "," + peakListeners + "," + MAX_LISTENERS
                + "," + unique.size() + "," + BITRATE + "," + song;
    }
}
