// Stand-in for the radio station's now-playing API, not the station's own server. It plays
// stubs/playlist.txt ("Artist - Title" lines) in a loop, one track every TRACK_SECONDS from its
// start, and serves /NowPlaying, /History (the tracks before the current one, newest first),
// /art/<n>.png and /art/<n>-large.png (one colour per track) and /logo.png.
// Run from the project folder: java stubs/NowPlayingServer.java [port]   (port 8080 by default)

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.stream.Collectors;
import javax.imageio.ImageIO;

public class NowPlayingServer {
    static final int TRACK_SECONDS = 30;
    static final int HISTORY_SIZE = 10;
    static List<String> playlist;
    static long start = System.currentTimeMillis();

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        playlist = Files.readAllLines(Paths.get("stubs", "playlist.txt")).stream()
                .filter(line -> !line.isBlank()).collect(Collectors.toList());
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", NowPlayingServer::handle);
        server.start();
        System.out.println("Now-playing stand-in on http://127.0.0.1:" + port + "/");
    }

    static void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String base = "http://" + exchange.getRequestHeaders().getFirst("Host") + "/";
        long played = (System.currentTimeMillis() - start) / 1000 / TRACK_SECONDS;
        if (path.equals("/NowPlaying")) {
            send(exchange, 200, "application/json", ("{\"current_track\": " + track(played, base) + "}").getBytes(StandardCharsets.UTF_8));
        } else if (path.equals("/History")) {
            StringBuilder tracks = new StringBuilder();
            for (long n = played - 1; n >= Math.max(0, played - HISTORY_SIZE); n--) {
                tracks.append(tracks.length() > 0 ? ", " : "").append(track(n, base));
            }
            send(exchange, 200, "application/json", ("{\"tracks\": [" + tracks + "]}").getBytes(StandardCharsets.UTF_8));
        } else if (path.equals("/logo.png")) {
            send(exchange, 200, "image/png", image(Color.DARK_GRAY, 128));
        } else if (path.matches("/art/\\d+(-large)?\\.png") && index(path) < playlist.size()) {
            float hue = (float) index(path) / playlist.size();
            send(exchange, 200, "image/png", image(Color.getHSBColor(hue, 0.7f, 0.9f), path.contains("-large") ? 256 : 64));
        } else {
            send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
        }
    }

    static int index(String path) {
        return Integer.parseInt(path.replaceAll("\\D", ""));
    }

    static String track(long played, String base) {
        int index = (int) (played % playlist.size());
        String art = base + "art/" + index;
        return "{\"title\": \"" + playlist.get(index).replace("\\", "\\\\").replace("\"", "\\\"")
                + "\", \"artwork_url\": \"" + art + ".png\", \"artwork_url_large\": \"" + art + "-large.png\"}";
    }

    static byte[] image(Color color, int size) throws IOException {
        BufferedImage image = new BufferedImage(size, size, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < size; y++) {
            for (int x = 0; x < size; x++) {
                image.setRGB(x, y, color.getRGB());
            }
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        return png.toByteArray();
    }

    static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }
}
