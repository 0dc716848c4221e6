/*
 * Stand-in for the music service: answers the Innertube calls the app makes (search, next,
 * browse, player) from the catalogue in stubs/music.json, and serves each track's audio and video
 * as fragmented MP4 with Range support. The media is made on first use by Debian's ffmpeg: a sine
 * tone and a test picture as long as the track, capped at five minutes.
 */
package id.quadevik.oasis.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Answers every request with one handler. Innertube posts are matched by endpoint against the
 * catalogue loaded at construction. Media and cover paths look the track up by videoId and return
 * an ffmpeg-made file or a generated PNG. Media files are built once into a temp directory under a
 * lock and reused on later requests.
 */
public class MusicService {
    final JSONArray catalog;
    final File cache;
    public final HttpServer server;

    public MusicService(int port) throws Exception {
        catalog = new JSONArray(Http.file("stubs/music.json"));
        cache = Files.createTempDirectory("oasis-media").toFile();
        server = Http.serve(port, this::handle);
    }

    public String base() { return "http://127.0.0.1:" + server.getAddress().getPort(); }

    void handle(HttpExchange ex) throws Exception {
        String path = ex.getRequestURI().getPath();
        if (path.startsWith("/youtubei/v1/")) {
            JSONObject req = new JSONObject(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            Object out = innertube(path.substring(13), req);
            if (out == null) Http.json(ex, 404, new JSONObject().put("error", "not found"));
            else Http.json(ex, 200, out);
        } else if (path.startsWith("/media/")) {
            String[] p = path.split("/"); // /media/<id>/<itag>
            JSONObject t = track(p[2]);
            if (t == null) { Http.send(ex, 404, "text/plain", new byte[0]); return; }
            sendRange(ex, media(t, Integer.parseInt(p[3])));
        } else if (path.startsWith("/cover/")) {
            JSONObject t = track(path.substring(7).replace(".png", ""));
            if (t == null) { Http.send(ex, 404, "text/plain", new byte[0]); return; }
            Http.send(ex, 200, "image/png", cover(t));
        } else Http.send(ex, 404, "text/plain", new byte[0]);
    }

    JSONObject track(String id) throws Exception {
        for (int i = 0; i < catalog.length(); i++)
            if (catalog.getJSONObject(i).getString("videoId").equals(id)) return catalog.getJSONObject(i);
        return null;
    }

    JSONObject song(JSONObject t) throws Exception {
        return new JSONObject().put("videoId", t.getString("videoId")).put("title", t.getString("title"))
                .put("artist", t.getString("artist")).put("album", t.getString("album"))
                .put("durationSec", t.getLong("durationSec")).put("cover", base() + "/cover/" + t.getString("videoId") + ".png");
    }

    Set<String> tags(JSONObject t) throws Exception {
        Set<String> s = new LinkedHashSet<>();
        JSONArray a = t.getJSONArray("tags");
        for (int i = 0; i < a.length(); i++) s.add(a.getString(i));
        return s;
    }

    /**
     * Each endpoint returns a flat JSON shape of its own (tracks, categories, sections,
     * streamingData) rather than the nested renderer trees that YouTube Music's Innertube API
     * sends. An unknown endpoint or browseId gives null, which the handler answers with 404.
     */
    Object innertube(String endpoint, JSONObject req) throws Exception {
        switch (endpoint) {
            case "search": {
                // Ranked by how many query words appear in title, artist, album and tags.
                String[] words = req.getString("query").toLowerCase().split("\\s+");
                List<JSONObject> hits = new ArrayList<>();
                List<Integer> scores = new ArrayList<>();
                for (int i = 0; i < catalog.length(); i++) {
                    JSONObject t = catalog.getJSONObject(i);
                    String hay = (t.getString("title") + " " + t.getString("artist") + " " + t.getString("album") + " "
                            + String.join(" ", tags(t))).toLowerCase();
                    int score = 0;
                    for (String w : words) if (!w.isEmpty() && hay.contains(w)) score++;
                    if (score == 0) continue;
                    int at = 0;
                    while (at < scores.size() && scores.get(at) >= score) at++;
                    hits.add(at, t); scores.add(at, score);
                }
                JSONArray out = new JSONArray();
                for (JSONObject t : hits) out.put(song(t));
                return new JSONObject().put("tracks", out);
            }
            case "next": {
                // Radio: other songs sharing a tag with the seed, most shared first.
                JSONObject seed = track(req.getString("videoId"));
                if (seed == null) return null;
                Set<String> st = tags(seed);
                JSONArray out = new JSONArray();
                for (int shared = st.size(); shared > 0; shared--)
                    for (int i = 0; i < catalog.length(); i++) {
                        JSONObject t = catalog.getJSONObject(i);
                        Set<String> common = tags(t); common.retainAll(st);
                        if (t != seed && common.size() == shared) out.put(song(t));
                    }
                return new JSONObject().put("tracks", out);
            }
            case "browse": {
                String id = req.getString("browseId");
                if (id.equals("FEmusic_moods_and_genres")) {
                    JSONArray out = new JSONArray();
                    for (String m : moods()) out.put(new JSONObject()
                            .put("title", Character.toUpperCase(m.charAt(0)) + m.substring(1)).put("params", "mood:" + m));
                    return new JSONObject().put("categories", out);
                }
                if (id.equals("FEmusic_moods_and_genres_category")) {
                    String mood = req.optString("params").replace("mood:", "");
                    JSONArray songs = new JSONArray();
                    for (int i = 0; i < catalog.length(); i++)
                        if (tags(catalog.getJSONObject(i)).contains(mood)) songs.put(song(catalog.getJSONObject(i)));
                    if (songs.length() == 0) return null;
                    return new JSONObject().put("sections", new JSONArray().put(new JSONObject().put("title", mood).put("tracks", songs)));
                }
                return null;
            }
            case "player": {
                JSONObject t = track(req.getString("videoId"));
                if (t == null) return null;
                JSONArray f = new JSONArray();
                // Only these two itags are offered. The audio is encoded at 64k, while YouTube's
                // itag 140 is 128k AAC. YouTube's itag 160 is 256x144 video; here it is 160x90 at
                // 10 frames per second.
                f.put(format(t, 140, "audio/mp4; codecs=\"mp4a.40.2\""));
                f.put(format(t, 160, "video/mp4; codecs=\"avc1.42c00c\""));
                return new JSONObject().put("streamingData", new JSONObject().put("adaptiveFormats", f));
            }
        }
        return null;
    }

    Set<String> moods() throws Exception {
        Set<String> s = new LinkedHashSet<>();
        for (int i = 0; i < catalog.length(); i++) {
            JSONArray m = catalog.getJSONObject(i).getJSONArray("moods");
            for (int j = 0; j < m.length(); j++) s.add(m.getString(j));
        }
        return s;
    }

    JSONObject format(JSONObject t, int itag, String mime) throws Exception {
        File f = media(t, itag);
        return new JSONObject().put("itag", itag).put("mimeType", mime).put("contentLength", f.length())
                .put("approxDurationMs", seconds(t) * 1000)
                .put("url", base() + "/media/" + t.getString("videoId") + "/" + itag);
    }

    static long seconds(JSONObject t) throws Exception { return Math.min(300, t.getLong("durationSec")); }

    /** Builds the track's stream once with ffmpeg: fragmented MP4 with a sidx index. */
    synchronized File media(JSONObject t, int itag) throws Exception {
        File f = new File(cache, t.getString("videoId") + "-" + itag + ".mp4");
        if (f.exists()) return f;
        long sec = seconds(t);
        int hz = 220 + Math.abs(t.getString("videoId").hashCode()) % 440;
        List<String> cmd = new ArrayList<>(List.of("ffmpeg", "-v", "error", "-y", "-f", "lavfi"));
        if (itag == 140) cmd.addAll(List.of("-i", "sine=frequency=" + hz + ":duration=" + sec, "-c:a", "aac", "-b:a", "64k"));
        else cmd.addAll(List.of("-i", "testsrc=size=160x90:rate=10:duration=" + sec, "-c:v", "libx264",
                "-preset", "ultrafast", "-pix_fmt", "yuv420p", "-g", "20"));
        cmd.addAll(List.of("-f", "mp4", "-movflags", "+frag_keyframe+empty_moov+default_base_moof+global_sidx",
                "-frag_duration", "2000000", f.getPath()));
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        String log = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (p.waitFor() != 0) throw new Exception("ffmpeg: " + log);
        return f;
    }

    /**
     * Only a single bytes=start-end or bytes=start- range is read. A suffix range such as
     * bytes=-500, which HTTP allows for asking for the last bytes, reaches Long.parseLong with an
     * empty string here and throws.
     */
    public static void sendRange(HttpExchange ex, File f) throws Exception {
        byte[] all = Files.readAllBytes(f.toPath());
        String range = ex.getRequestHeaders().getFirst("Range");
        if (range == null || !range.startsWith("bytes=")) { Http.send(ex, 200, "video/mp4", all); return; }
        String[] se = range.substring(6).split("-", -1);
        long start = Long.parseLong(se[0]);
        long end = se[1].isEmpty() ? all.length - 1 : Math.min(all.length - 1, Long.parseLong(se[1]));
        if (start >= all.length || end < start) {
            ex.getResponseHeaders().set("Content-Range", "bytes */" + all.length);
            Http.send(ex, 416, "text/plain", new byte[0]);
            return;
        }
        ex.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + end + "/" + all.length);
        ex.getResponseHeaders().set("Accept-Ranges", "bytes");
        byte[] part = java.util.Arrays.copyOfRange(all, (int) start, (int) end + 1);
        Http.send(ex, 206, "video/mp4", part);
    }

    /** A solid square in a colour taken from the track id. */
    static byte[] cover(JSONObject t) throws Exception {
        BufferedImage img = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
        int rgb = Color.HSBtoRGB((Math.abs(t.getString("videoId").hashCode()) % 360) / 360f, 0.6f, 0.8f);
        for (int y = 0; y < 64; y++) for (int x = 0; x < 64; x++) img.setRGB(x, y, rgb);
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        javax.imageio.ImageIO.write(img, "png", bo);
        return bo.toByteArray();
    }
}
