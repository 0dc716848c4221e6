/*
 * Stand-in for the LRCLIB lyrics API: /api/get/{id}, /api/get by exact metadata and /api/search,
 * answered from the entries in stubs/lrclib.json.
 */
package id.quadevik.oasis.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Map;

/**
 * Serves all three paths from the entries loaded once at construction; unlike LRCLIB's full-text
 * search, /api/search here needs every query word as a plain substring of the joined track, artist
 * and album names.
 */
public class Lrclib {
    final JSONArray entries;
    public final HttpServer server;

    public Lrclib(int port) throws Exception {
        entries = new JSONArray(Http.file("stubs/lrclib.json"));
        server = Http.serve(port, this::handle);
    }

    public String base() { return "http://127.0.0.1:" + server.getAddress().getPort(); }

    static boolean has(JSONObject e, String field, String want) {
        return want == null || e.optString(field).toLowerCase().contains(want.toLowerCase());
    }

    void handle(HttpExchange ex) throws Exception {
        String path = ex.getRequestURI().getPath();
        Map<String, String> q = Http.query(ex);
        // LRCLIB's 404 body also carries a message field; this one holds only code and name.
        JSONObject notFound = new JSONObject().put("code", 404).put("name", "TrackNotFound");
        if (path.startsWith("/api/get/")) {
            long id = Long.parseLong(path.substring(9));
            for (int i = 0; i < entries.length(); i++)
                if (entries.getJSONObject(i).getLong("id") == id) { Http.json(ex, 200, entries.getJSONObject(i)); return; }
            Http.json(ex, 404, notFound);
        } else if (path.equals("/api/get")) {
            // Exact lookup: names equal ignoring case, duration within two seconds.
            for (int i = 0; i < entries.length(); i++) {
                JSONObject e = entries.getJSONObject(i);
                if (e.getString("trackName").equalsIgnoreCase(q.getOrDefault("track_name", ""))
                        && e.getString("artistName").equalsIgnoreCase(q.getOrDefault("artist_name", ""))
                        && e.getString("albumName").equalsIgnoreCase(q.getOrDefault("album_name", ""))
                        && Math.abs(e.getLong("duration") - Long.parseLong(q.getOrDefault("duration", "-99"))) <= 2) {
                    Http.json(ex, 200, e); return;
                }
            }
            Http.json(ex, 404, notFound);
        } else if (path.equals("/api/search")) {
            JSONArray out = new JSONArray();
            for (int i = 0; i < entries.length() && out.length() < 20; i++) {
                JSONObject e = entries.getJSONObject(i);
                boolean ok;
                if (q.containsKey("q")) {
                    String hay = (e.getString("trackName") + " " + e.getString("artistName") + " " + e.getString("albumName")).toLowerCase();
                    ok = true;
                    for (String w : q.get("q").toLowerCase().split("\\s+")) ok &= hay.contains(w);
                } else ok = q.containsKey("track_name") && has(e, "trackName", q.get("track_name"))
                        && has(e, "artistName", q.get("artist_name")) && has(e, "albumName", q.get("album_name"));
                if (ok) out.put(e);
            }
            Http.json(ex, 200, out);
        } else Http.json(ex, 404, notFound);
    }
}
