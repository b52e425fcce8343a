package com.dalmetia.app;

import android.content.Intent;

import device.Device;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: MainActivity with the stand-in engine, then, as the Dart side would, the calls of the
 * JSON-lines file -Dcalls=FILE (channel, method, arguments; extras for the launch intent, or for a
 * new intent on a later line). Prints every reply and every event sent to Dart.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {
    @Test
    public void run() throws Exception {
        Device.start();
        Dart dart = null;
        for (String line : Files.readAllLines(Paths.get(System.getProperty("calls")))) {
            if (line.isBlank()) continue;
            JSONObject json = new JSONObject(line);
            Intent intent = new Intent(Intent.ACTION_MAIN);
            JSONObject extras = json.optJSONObject("extras");
            for (Iterator<String> keys = extras == null ? null : extras.keys(); keys != null && keys.hasNext(); ) {
                String key = keys.next();
                intent.putExtra(key, extras.getString(key));
            }
            if (dart == null) {
                dart = new Dart(intent);
            } else if (extras != null) {
                dart.controller.newIntent(intent);
            }
            if (json.has("method")) {
                String channel = json.getString("channel");
                String method = json.getString("method");
                System.out.println(channel + " " + method + " -> "
                        + dart.call(channel, method, value(json.opt("arguments"))));
            }
            for (String event : dart.events) System.out.println("event " + event);
            dart.events.clear();
        }
    }

    /** JSON as the standard codec delivers it: objects as maps, arrays of numbers as byte arrays. */
    static Object value(Object json) throws Exception {
        if (json instanceof JSONObject) {
            Map<String, Object> map = new HashMap<>();
            for (Iterator<String> keys = ((JSONObject) json).keys(); keys.hasNext(); ) {
                String key = keys.next();
                map.put(key, value(((JSONObject) json).get(key)));
            }
            return map;
        }
        if (json instanceof JSONArray) {
            byte[] bytes = new byte[((JSONArray) json).length()];
            for (int i = 0; i < bytes.length; i++) bytes[i] = (byte) ((JSONArray) json).getInt(i);
            return bytes;
        }
        return json == JSONObject.NULL ? null : json;
    }
}
