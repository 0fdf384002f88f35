/*
 * start probes with onAir("") and launches the server process only when nothing answers, so later
 * setups reuse the one already running. onAir serves both as that probe and as the way to change
 * what plays. All URLs, and the port the server binds, come from the app's server_url resource.
 */
package com.melnetor.ha7a4fe3;

import android.graphics.BitmapFactory;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/**
 * Test helper: runs stubs/StationServer.java at the settings' server URL, once for the test JVM,
 * puts tracks on air, reads its images' colours, and waits for work that the app does on its own threads.
 */
final class Station {

    static String serverUrl() {
        return RuntimeEnvironment.getApplication().getString(R.string.server_url);
    }

    static void start() throws Exception {
        // Any HTTP status, even an error, counts as a running server.
        if (onAir("") != 0) {
            return;
        }
        // Runs the source file with the test JVM's own java; the relative path is resolved against
        // the inherited working directory, which must hold stubs.
        final Process server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
                "stubs/StationServer.java", String.valueOf(new URL(serverUrl()).getPort())).start();
        Runtime.getRuntime().addShutdownHook(new Thread(server::destroy));
        // Waits up to 200 × 100 ms, about 20 s, for an answer; if none comes, the method still
        // returns and later requests fail.
        for (int i = 0; i < 200 && onAir("") == 0; i++) {
            Thread.sleep(100);
        }
    }

    /** Puts a track on air ("" keeps the one there); the HTTP status, 0 when the server is down. */
    static int onAir(String track) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(serverUrl() + "NowPlaying").openConnection();
            // With a body, setDoOutput turns the request into a POST; without one it stays a GET
            // that only reads the current track.
            if (!track.isEmpty()) {
                connection.setDoOutput(true);
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(track.getBytes(StandardCharsets.UTF_8));
                }
            }
            return connection.getResponseCode();
        } catch (IOException e) {
            return 0;
        }
    }

    /** The colour of the image at the URL, decoded as the app decodes it. */
    static int colour(String url) throws IOException {
        try (InputStream input = new URL(url).openStream()) {
            return BitmapFactory.decodeStream(input).getPixel(0, 0);
        }
    }

    interface Condition {
        boolean holds();
    }

    /**
     * Lets the app's clock run, 100 ms a step, up to 60 s of it, with real time for its other
     * threads, until the condition holds.
     */
    static void await(Condition condition) throws InterruptedException {
        for (int i = 0; i < 600 && !condition.holds(); i++) {
            // 600 steps of 100 ms give the 60 s of app clock; the 10 ms sleep is the real time
            // left to other threads.
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            Thread.sleep(10);
        }
    }
}
