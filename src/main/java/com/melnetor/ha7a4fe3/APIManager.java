/*
 * Fetches a JSON object over HTTP from the configured server URL with a resource name appended. It
 * reads the whole response as UTF-8 text, and any read or parse failure comes back as null.
 */
package com.melnetor.ha7a4fe3;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.NoSuchElementException;
import java.util.Scanner;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads the station server, whose URL comes from ConfigSingleton's settings.
 */
public class APIManager {

    /**
     * Blocking GET of the server URL followed by name, so it must stay off the main thread.
     * Returns null when the server can't be reached or its answer is no JSON object.
     */
    public static JSONObject getDataFromServer(String name) {
        try (InputStream input = new URL(ConfigSingleton.getInstance().getServerUrl() + name).openStream();
             Scanner scanner = new Scanner(input, "UTF-8")) {
            // The \A delimiter matches only the start of the input, so next() returns the whole
            // body at once; an empty body throws NoSuchElementException, which is caught below.
            return new JSONObject(scanner.useDelimiter("\\A").next());
        } catch (IOException | JSONException | NoSuchElementException e) {
            e.printStackTrace();
            return null;
        }
    }
}
