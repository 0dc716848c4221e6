/*
 * Client for the music service's Innertube endpoints (search, next for radio, browse, player).
 * Requests go to BASE, a setting that defaults to the stand-in service on this machine; see the
 * README for the JSON it answers with.
 */
package id.quadevik.oasis;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Innertube {

    /** Service address, set with -Doasis.music=URL. */
    public static String BASE = System.getProperty("oasis.music", "http://127.0.0.1:8790");

    /**
     * Both fields start empty, and moods() fills them with optString, so a category without a
     * title or params keeps an empty string rather than null.
     */
    public static class Category { public String title = "", params = ""; }
    public static class Section { public String title = ""; public List<Track> songs = new ArrayList<>(); }
    public static class Detail { public List<Section> sections = new ArrayList<>(); }
    /**
     * formats() fills url, mime, itag, contentLength and durationSec; ua is left null here.
     */
    public static class Stream {
        public String url, mime, ua = null;
        public int itag;
        public long contentLength, durationSec;
    }

    /** Stream lists by video id; streamCandidates(id) answers from here once a list is known. */
    static final Map<String, List<Stream>> streams = new HashMap<>();

    /**
     * Reads in 8 KiB chunks until read returns no more bytes, closes the stream, then decodes all
     * bytes as UTF-8 at once, so a multi-byte character split across two chunks still decodes
     * correctly.
     */
    public static String readAll(InputStream in) throws Exception {
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        byte[] buf = new byte[8192]; int r;
        while ((r = in.read(buf)) > 0) bo.write(buf, 0, r);
        in.close();
        return bo.toString("UTF-8");
    }

    /**
     * Changes the caller's body in place by adding a context.client object, posts it as JSON with
     * a 10 s connect and 20 s read timeout, and parses the reply as one JSON object.
     */
    static JSONObject call(String endpoint, JSONObject body, String country) throws Exception {
        // put replaces any context the caller already set; a null country is sent as "ID" in the
        // gl field.
        body.put("context", new JSONObject().put("client", new JSONObject()
                .put("clientName", "WEB_REMIX").put("clientVersion", "1.0").put("gl", country == null ? "ID" : country)));
        HttpURLConnection c = (HttpURLConnection) new URL(BASE + "/youtubei/v1/" + endpoint).openConnection();
        c.setConnectTimeout(10000); c.setReadTimeout(20000);
        c.setRequestMethod("POST"); c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/json");
        c.getOutputStream().write(body.toString().getBytes("UTF-8"));
        // Any status other than 200 throws before the body is read, for example "Innertube player
        // HTTP 503"; callers in MainActivity show this message after their own prefix.
        if (c.getResponseCode() != 200) throw new Exception("Innertube " + endpoint + " HTTP " + c.getResponseCode());
        return new JSONObject(readAll(c.getInputStream()));
    }

    /**
     * A null array (optJSONArray gives null when the key is absent) yields an empty list; each
     * entry goes through Store.fromJson, the same mapping used for the saved queue.
     */
    static List<Track> tracks(JSONArray a) {
        List<Track> out = new ArrayList<>();
        for (int i = 0; a != null && i < a.length(); i++) out.add(Store.fromJson(a.optJSONObject(i)));
        return out;
    }

    /**
     * A reply without a "tracks" array gives an empty list, not an exception.
     */
    public static List<Track> search(String q) throws Exception {
        return tracks(call("search", new JSONObject().put("query", q), null).optJSONArray("tracks"));
    }

    /** Songs like the seed, without the seed itself. */
    public static List<Track> radio(String videoId) throws Exception {
        // The playlist id is the fixed prefix followed by the seed id, so seed "abc" sends
        // "RDAMVMabc".
        return tracks(call("next", new JSONObject().put("videoId", videoId).put("playlistId", "RDAMVM" + videoId), null)
                .optJSONArray("tracks"));
    }

    /**
     * The country goes into the client's gl field; getJSONObject throws if any category entry is
     * not an object, which fails the whole list.
     */
    public static List<Category> moods(String country) throws Exception {
        JSONArray a = call("browse", new JSONObject().put("browseId", "FEmusic_moods_and_genres"), country)
                .optJSONArray("categories");
        List<Category> out = new ArrayList<>();
        for (int i = 0; a != null && i < a.length(); i++) {
            Category c = new Category();
            c.title = a.getJSONObject(i).optString("title"); c.params = a.getJSONObject(i).optString("params");
            out.add(c);
        }
        return out;
    }

    /**
     * Sections keep the reply's order, and a section without a tracks array gets an empty song
     * list.
     */
    public static Detail browseDetail(String browseId, String params, String country) throws Exception {
        JSONArray a = call("browse", new JSONObject().put("browseId", browseId).put("params", params), country)
                .optJSONArray("sections");
        Detail d = new Detail();
        for (int i = 0; a != null && i < a.length(); i++) {
            Section s = new Section();
            s.title = a.getJSONObject(i).optString("title");
            s.songs = tracks(a.getJSONObject(i).optJSONArray("tracks"));
            d.sections.add(s);
        }
        return d;
    }

    /**
     * With fresh false, a known list is returned without a request. Otherwise, or when nothing is
     * known, it calls player and replaces the map entry. The lock is held only around the map, not
     * during the request, so two threads that both miss will both fetch, and the last put wins.
     */
    static List<Stream> formats(String videoId, boolean fresh) throws Exception {
        synchronized (streams) { if (!fresh && streams.containsKey(videoId)) return streams.get(videoId); }
        JSONObject p = call("player", new JSONObject().put("videoId", videoId), null);
        // getJSONObject and getJSONArray throw when streamingData or adaptiveFormats is missing,
        // so such a reply fails the call and nothing is stored.
        JSONArray a = p.getJSONObject("streamingData").getJSONArray("adaptiveFormats");
        List<Stream> out = new ArrayList<>();
        for (int i = 0; i < a.length(); i++) {
            JSONObject f = a.getJSONObject(i);
            Stream s = new Stream();
            // url is required (getString throws without it), while itag, length and duration fall
            // back to 0.
            s.itag = f.optInt("itag"); s.url = f.getString("url");
            // Only the part before the first semicolon is kept, so "audio/webm; codecs=..."
            // becomes "audio/webm", which only() then matches by prefix.
            s.mime = f.optString("mimeType").split(";")[0].trim();
            s.contentLength = f.optLong("contentLength");
            // Integer division truncates, so 215999 ms becomes 215 s.
            s.durationSec = f.optLong("approxDurationMs") / 1000;
            out.add(s);
        }
        synchronized (streams) { streams.put(videoId, out); }
        return out;
    }

    /**
     * Keeps the input order and throws, for example "no audio/ stream", rather than returning an
     * empty list, so callers can take get(0) safely.
     */
    static List<Stream> only(List<Stream> all, String kind) throws Exception {
        List<Stream> out = new ArrayList<>();
        for (Stream s : all) if (s.mime.startsWith(kind)) out.add(s);
        if (out.isEmpty()) throw new Exception("no " + kind + " stream");
        return out;
    }

    /** Audio streams in the service's order; fresh asks again instead of using a known list. */
    public static List<Stream> streamCandidates(String videoId, boolean fresh) throws Exception {
        return only(formats(videoId, fresh), "audio/");
    }

    public static List<Stream> streamCandidates(String videoId) throws Exception {
        return streamCandidates(videoId, false);
    }

    /**
     * Uses the known list if there is one and returns the first video entry in the reply's order.
     */
    public static Stream videoStream(String videoId) throws Exception {
        return only(formats(videoId, false), "video/").get(0);
    }
}
