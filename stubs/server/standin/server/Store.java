/*
 * Stand-in for the storage behind the app's servers: named collections of JSON rows kept in memory for one run,
 * seeded from the catalogue file standin-catalogue.json (the data that only the server writes). The HTTP API, the
 * chat hub and the upload host share one Store and lock it while they work.
 */
package standin.server;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.time.DateTimeException;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Store {
    private final Map<String, List<JsonObject>> collections = new HashMap<>();
    /** Catalogue entries that are not row lists (the course filter tree, the protocol text, the exchange ratio). */
    final JsonObject catalogue;
    /** Session cookie value to user id. */
    final Map<String, String> sessions = new HashMap<>();
    /** Uploaded files by key. */
    final Map<String, byte[]> files = new HashMap<>();
    private long nextId = 1000;

    public Store() {
        try (Reader in = new InputStreamReader(Store.class.getResourceAsStream("/standin-catalogue.json"), StandardCharsets.UTF_8)) {
            catalogue = new JsonParser().parse(in).getAsJsonObject();
        } catch (Exception e) {
            throw new IllegalStateException("standin-catalogue.json missing from the class path", e);
        }
        for (Map.Entry<String, JsonElement> e : catalogue.entrySet()) {
            if (e.getValue().isJsonArray()) {
                for (JsonElement row : e.getValue().getAsJsonArray()) {
                    all(e.getKey()).add(row.getAsJsonObject());
                }
            }
        }
    }

    public synchronized List<JsonObject> all(String collection) {
        return collections.computeIfAbsent(collection, k -> new ArrayList<>());
    }

    public synchronized JsonObject get(String collection, String id) {
        return id == null ? null : first(collection, "id", id);
    }

    /** Rows whose fields equal the given name/value pairs (values compared as text). */
    public synchronized List<JsonObject> where(String collection, String... pairs) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject row : all(collection)) {
            boolean ok = true;
            for (int i = 0; ok && i < pairs.length; i += 2) {
                ok = pairs[i + 1] != null && pairs[i + 1].equals(s(row, pairs[i]));
            }
            if (ok) {
                out.add(row);
            }
        }
        return out;
    }

    public synchronized JsonObject first(String collection, String... pairs) {
        List<JsonObject> rows = where(collection, pairs);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public synchronized int count(String collection, String... pairs) {
        return where(collection, pairs).size();
    }

    /** Stores a row under a new id and returns it. */
    public synchronized JsonObject add(String collection, JsonObject row) {
        row.addProperty("id", String.valueOf(nextId++));
        all(collection).add(row);
        return row;
    }

    public synchronized void remove(String collection, JsonObject row) {
        all(collection).remove(row);
    }

    /** The user signed in by the api_funfitness session cookie of a Cookie text ("a=1; b=2"), or null. */
    public synchronized String sessionUser(String cookies) {
        for (String part : cookies.split(";")) {
            String[] kv = part.trim().split("=", 2);
            if (kv.length == 2 && kv[0].equalsIgnoreCase("api_funfitness")) {
                String user = sessions.get(kv[1]);
                return get("users", user) != null ? user : null;
            }
        }
        return null;
    }

    public synchronized boolean friends(String a, String b) {
        return a != null && first("friends", "user_id", a, "friend_id", b) != null;
    }

    public synchronized boolean member(String group, String user) {
        return user != null && first("members", "group_id", group, "user_id", user) != null;
    }

    /** UTC time in the form the app parses. */
    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss").withZone(ZoneOffset.UTC);

    public static String now() {
        return TIME.format(Instant.now());
    }

    public static long millis(String time) {
        try {
            return Instant.from(TIME.parse(time)).toEpochMilli();
        } catch (DateTimeException e) {
            return 0;
        }
    }

    /** A field as text, "" when absent or null. */
    public static String s(JsonObject row, String field) {
        JsonElement v = row == null ? null : row.get(field);
        return v == null || v.isJsonNull() ? "" : v.isJsonPrimitive() ? v.getAsString() : v.toString();
    }

    /** A field as a number, 0 when absent or not numeric. */
    public static long n(JsonObject row, String field) {
        try {
            return (long) Double.parseDouble(s(row, field));
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
