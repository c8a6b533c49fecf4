/*
 * Builds the request URL by appending the method name to the configured API base and reads the
 * whole body as UTF-8 text. It then parses that text as a single JSON object.
 */
package com.melnetor.m33ec68018;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads the station's API: GET of its base URL and a method name, answered with a JSON object.
 */
public class APIManager {
    /**
     * Returns null on any network or JSON failure.
     */
    public static JSONObject getDataFromServer(String name) {
        try {
            URL url = new URL(ConfigSingleton.getInstance().getApiUrl() + name);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            // A 404 makes getInputStream throw an IOException, which the outer catch turns into
            // null. The finally block disconnects on every path.
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"))) {
                StringBuilder body = new StringBuilder();
                String line;
                while ((line = reader.readLine()) != null) {
                    body.append(line).append('\n');
                }
                return new JSONObject(body.toString());
            } finally {
                connection.disconnect();
            }
        } catch (IOException | JSONException e) {
            e.printStackTrace();
            return null;
        }
    }
}
