// Stand-in for the radio station's server, which can't be had here: a small working replacement,
// JDK only. Start: java stubs/StationServer.java [port] (the port in the app's settings, 8917).
// It keeps the station's state and answers from it:
//   POST /NowPlaying  body "Artist - Title": puts the track on air, the one before tops the history
//   GET  /NowPlaying  {"current_track": {"title", "artwork_url", "artwork_url_large"}}
//   GET  /History     {"tracks": [{"title", "artwork_url"}, ...]}, newest first
//   GET  /art/SIZE/NAME.png  a SIZE x SIZE PNG of one colour made from NAME (artwork and logo)

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

public class StationServer {

    private static String onAir = "";
    private static final List<String> history = new ArrayList<>();

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8917;
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/NowPlaying", StationServer::nowPlaying);
        server.createContext("/History", StationServer::history);
        server.createContext("/art/", StationServer::art);
        server.start();
        System.out.println("station server on port " + port);
    }

    private static synchronized void nowPlaying(HttpExchange exchange) throws IOException {
        if ("POST".equals(exchange.getRequestMethod())) {
            String track = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).trim();
            if (!onAir.isEmpty()) {
                history.add(0, onAir);
            }
            onAir = track;
        }
        send(exchange, "application/json", ("{\"current_track\": {\"title\": " + quote(onAir)
                + ", \"artwork_url\": " + quote(artUrl(exchange, 100, onAir)) + ", \"artwork_url_large\": " + quote(artUrl(exchange, 300, onAir))
                + "}}").getBytes(StandardCharsets.UTF_8));
    }

    private static synchronized void history(HttpExchange exchange) throws IOException {
        StringBuilder tracks = new StringBuilder();
        for (String title : history) {
            tracks.append(tracks.length() == 0 ? "" : ", ").append("{\"title\": ").append(quote(title))
                    .append(", \"artwork_url\": ").append(quote(artUrl(exchange, 100, title))).append("}");
        }
        send(exchange, "application/json", ("{\"tracks\": [" + tracks + "]}").getBytes(StandardCharsets.UTF_8));
    }

    // Points back at this server: one colour per track name.
    private static String artUrl(HttpExchange exchange, int size, String title) {
        return "http://" + exchange.getRequestHeaders().getFirst("Host") + "/art/" + size + "/"
                + URLEncoder.encode(title, StandardCharsets.UTF_8) + ".png";
    }

    private static void art(HttpExchange exchange) throws IOException {
        String[] parts = exchange.getRequestURI().getRawPath().split("/");
        int size = Integer.parseInt(parts[2]);
        BufferedImage image = new BufferedImage(size, size, BufferedImage.TYPE_INT_RGB);
        Color colour = new Color(parts[3].hashCode() & 0xFFFFFF);
        for (int x = 0; x < size; x++) {
            for (int y = 0; y < size; y++) {
                image.setRGB(x, y, colour.getRGB());
            }
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        send(exchange, "image/png", png.toByteArray());
    }

    private static void send(HttpExchange exchange, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static String quote(String text) {
        return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }
}
