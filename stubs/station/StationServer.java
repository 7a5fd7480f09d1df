// Stand-in for the internet radio station servers the app plays (SHOUTcast-style stream servers):
// endless MP3 streams on /radio1 and /radio2, the /7.html statistics page, /<mount>.pls and
// /<mount>.m3u playlist files, and finite MP3 downloads under /files/. All audio is silence
// generated here. Run: java stubs/station/StationServer.java [port]   (default 8000)
// Tests start it in-process: StationServer.start(0) binds a free loopback port.
package station;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class StationServer {
    /** Bitrate of every stream and file, in kbps. */
    public static final int BITRATE = 128;
    private static final int SAMPLE_RATE = 48000;
    private static final int SAMPLES_PER_FRAME = 1152;
    /** MPEG-1 Layer III frame length: 144 * bitrate / sample rate (no padding needed at 48 kHz). */
    private static final int FRAME_BYTES = 144 * BITRATE * 1000 / SAMPLE_RATE;
    private static final long FRAME_NANOS = 1_000_000_000L * SAMPLES_PER_FRAME / SAMPLE_RATE;
    private static final byte[] SILENT_FRAME = silentFrame();
    private static final Map<String, String> MOUNTS = Map.of("/radio1", "Radio One", "/radio2", "Radio Two");
    private static final Map<String, Integer> FILES = Map.of("/files/track1.mp3", 3, "/files/track2.mp3", 5);

    private final HttpServer server;
    private final ExecutorService executor;
    private final List<InetAddress> listeners = new ArrayList<>();
    private int peakListeners;
    private volatile int maxListeners = 32;
    private volatile String songTitle = "Stand-in Silence";

    private StationServer(HttpServer server, ExecutorService executor) {
        this.server = server;
        this.executor = executor;
    }

    public static StationServer start(int port) throws IOException {
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 16);
        ExecutorService executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "station");
            t.setDaemon(true);
            return t;
        });
        StationServer station = new StationServer(http, executor);
        http.createContext("/", station::handle);
        http.setExecutor(executor);
        http.start();
        return station;
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    public void setSongTitle(String title) {
        songTitle = title;
    }

    public void setMaxListeners(int max) {
        maxListeners = max;
    }

    public static void main(String[] args) throws Exception {
        StationServer station = start(args.length > 0 ? Integer.parseInt(args[0]) : 8000);
        String base = "http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":" + station.port();
        System.out.println("Radio station stand-in on " + base);
        for (String mount : MOUNTS.keySet()) {
            System.out.println("  stream   " + base + mount + "  (" + BITRATE + " kbps MP3 silence)");
            System.out.println("  playlist " + base + mount + ".pls  " + base + mount + ".m3u");
        }
        System.out.println("  stats    " + base + "/7.html");
        for (String file : FILES.keySet()) {
            System.out.println("  file     " + base + file);
        }
        Thread.currentThread().join();
    }

    private void handle(HttpExchange exchange) throws IOException {
        try (exchange) {
            String path = exchange.getRequestURI().getPath();
            if (MOUNTS.containsKey(path)) {
                stream(exchange, path);
            } else if (path.equals("/7.html")) {
                send(exchange, "text/html", stats());
            } else if (path.endsWith(".pls") && MOUNTS.containsKey(path.substring(0, path.length() - 4))) {
                String mount = path.substring(0, path.length() - 4);
                send(exchange, "audio/x-scpls", "[playlist]\nNumberOfEntries=1\nFile1=" + streamUrl(exchange, mount)
                        + "\nTitle1=" + MOUNTS.get(mount) + "\nLength1=-1\nVersion=2\n");
            } else if (path.endsWith(".m3u") && MOUNTS.containsKey(path.substring(0, path.length() - 4))) {
                String mount = path.substring(0, path.length() - 4);
                send(exchange, "audio/x-mpegurl", "#EXTM3U\n#EXTINF:-1," + MOUNTS.get(mount) + "\n"
                        + streamUrl(exchange, mount) + "\n");
            } else if (FILES.containsKey(path)) {
                int frames = (int) (FILES.get(path) * 1_000_000_000L / FRAME_NANOS);
                exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
                exchange.sendResponseHeaders(200, (long) frames * FRAME_BYTES);
                OutputStream out = exchange.getResponseBody();
                for (int i = 0; i < frames; i++) {
                    out.write(SILENT_FRAME);
                }
            } else {
                exchange.sendResponseHeaders(404, -1);
            }
        }
    }

    /** Sends silent frames as fast as they play until the client goes away or the server stops. */
    private void stream(HttpExchange exchange, String mount) throws IOException {
        InetAddress client = exchange.getRemoteAddress().getAddress();
        exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
        exchange.getResponseHeaders().set("icy-name", MOUNTS.get(mount));
        exchange.getResponseHeaders().set("icy-br", String.valueOf(BITRATE));
        // Unlike a SHOUTcast server, this stub ignores a client's Icy-MetaData request header: it
        // sends no icy-metaint header and never interleaves song-title metadata into the audio, so
        // the title is only visible on /7.html.
        exchange.sendResponseHeaders(200, 0);
        // No listener limit is enforced here, unlike SHOUTcast, which turns clients away once its
        // maximum is reached; setMaxListeners only changes the figure reported on /7.html.
        synchronized (listeners) {
            listeners.add(client);
            peakListeners = Math.max(peakListeners, listeners.size());
        }
        try {
            OutputStream out = exchange.getResponseBody();
            long started = System.nanoTime();
            long sent = 0;
            while (!Thread.currentThread().isInterrupted()) {
                long due = (System.nanoTime() - started) / FRAME_NANOS + 1;
                for (; sent < due; sent++) {
                    out.write(SILENT_FRAME);
                }
                out.flush();
                Thread.sleep(FRAME_NANOS * 4 / 1_000_000);
            }
        } catch (IOException | InterruptedException gone) {
            // the listener closed the connection, or the server is stopping
        } finally {
            synchronized (listeners) {
                listeners.remove(client);
            }
        }
    }

    private String stats() {
        synchronized (listeners) {
            // The second field, stream status, is fixed at 1 in this stub, whereas a SHOUTcast
            // server reports 0 when no source is connected; the song title stays at its fixed
            // default until setSongTitle changes it.
            return "<html><body>" + listeners.size() + ",1," + peakListeners + "," + maxListeners + ","
                    + new HashSet<>(listeners).size() + "," + BITRATE + "," + songTitle + "</body></html>";
        }
    }

    /** The mount's URL on the host and port the request came in on (its Host header). */
    private String streamUrl(HttpExchange exchange, String mount) {
        String host = exchange.getRequestHeaders().getFirst("Host");
        if (host == null) {
            host = exchange.getLocalAddress().getAddress().getHostAddress() + ":" + exchange.getLocalAddress().getPort();
        }
        return "http://" + host + mount;
    }

    private static void send(HttpExchange exchange, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, bytes.length);
        exchange.getResponseBody().write(bytes);
    }

    /** One MPEG-1 Layer III frame, mono, 48 kHz: header, then all-zero side info and data = silence. */
    private static byte[] silentFrame() {
        byte[] frame = new byte[FRAME_BYTES];
        frame[0] = (byte) 0xFF;
        frame[1] = (byte) 0xFB;                        // MPEG-1, Layer III, no CRC
        frame[2] = (byte) 0x94;                        // 128 kbps (= BITRATE), 48 kHz, no padding
        frame[3] = (byte) 0xC4;                        // mono, original
        return frame;
    }
}
