/*
 * Looks up lyrics on the LRCLIB web API and turns each JSON result into timed lines. fetch tries
 * an id lookup, then an exact metadata lookup, then a search ranked by duration, while
 * searchCandidates returns up to 20 parsed matches with previews to choose from. Every path goes
 * through fromObj, which prefers synchronized LRC text and otherwise spreads plain lyrics evenly
 * over the track.
 */
package id.quadevik.oasis;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public class Lyrics {

    /** LRCLIB address, set with -Doasis.lrclib=URL. */
    public static String API = System.getProperty("oasis.lrclib", "http://127.0.0.1:8791");

    public static class Line { public long ms; public String text; }

    public List<Line> lines = new ArrayList<>();
    /**
     * True only when lines came from timestamped LRC text; plain lyrics carry estimated times.
     */
    public boolean synced = false;

    /**
     * Strips parenthesized and bracketed parts and cuts at the first featuring or suffix marker
     * found after position 0. Example: "Song (Live) feat. X" becomes "Song  feat. X", is cut
     * before " feat." and trims to "Song".
     */
    static String clean(String s) {
        String r = s.replaceAll("\\([^)]*\\)", " ").replaceAll("\\[[^]]*\\]", " ");
        for (String g : new String[]{" feat.", " ft.", " featuring", " - official", " |"}) {
            int i = r.toLowerCase().indexOf(g);
            if (i > 0) r = r.substring(0, i);
        }
        return r.trim().replaceAll("\\s+", " ");
    }

    /**
     * Keeps only lines starting with a [minutes:seconds] tag, so tags like [ar:...] are dropped.
     * Example: "[01:02.50] Hi" gives (1*60+2.5)*1000 = 62500 ms and text "Hi"; a line with several
     * tags gives one line per tag. The result is sorted by time.
     */
    static List<Line> parseLrc(String body) {
        List<Line> out = new ArrayList<>();
        Pattern tag = Pattern.compile("\\[(\\d+):(\\d+(?:\\.\\d+)?)\\](.*)");
        for (String raw : body.split("\n")) {
            Matcher m = tag.matcher(raw.trim());
            if (!m.matches()) continue;
            List<Long> times = new ArrayList<>();
            String text;
            do {
                times.add((long) ((Long.parseLong(m.group(1)) * 60 + Double.parseDouble(m.group(2))) * 1000));
                text = m.group(3).trim();
                m = tag.matcher(text);
            } while (m.matches());
            for (long ms : times) { Line l = new Line(); l.ms = ms; l.text = text; out.add(l); }
        }
        Collections.sort(out, new Comparator<Line>() { public int compare(Line a, Line b) { return Long.compare(a.ms, b.ms); } });
        return out;
    }

    /**
     * Unlike searchArray it does not check the status code; a failed connection or a body that is
     * not a JSON object surfaces as an exception for the caller.
     */
    static JSONObject getJson(String urlStr) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(urlStr).openConnection();
        c.setRequestProperty("User-Agent", "Oasis/1.0 (Android)");
        c.setConnectTimeout(12000); c.setReadTimeout(15000);
        return new JSONObject(Innertube.readAll(c.getInputStream()));
    }

    /**
     * The first search uses separate title and artist fields, and only an empty result triggers a
     * free-text query. Entries whose lyrics yield no lines are skipped; each kept one previews its
     * first two lines joined by " / ".
     */
    public static List<Candidate> searchCandidates(String title, String artist) throws Exception {
        List<Candidate> out = new ArrayList<>();
        String q = API + "/api/search?track_name=" + URLEncoder.encode(title, "UTF-8")
                + "&artist_name=" + URLEncoder.encode(artist, "UTF-8");
        JSONArray arr = searchArray(q);
        if (arr.length() == 0)
            arr = searchArray(API + "/api/search?q=" + URLEncoder.encode((title + " " + artist).trim(), "UTF-8"));
        for (int i = 0; i < arr.length() && out.size() < 20; i++) {
            JSONObject o = arr.getJSONObject(i);
            Lyrics l = fromObj(o, o.optLong("duration"));
            if (l == null || l.lines.isEmpty()) continue;
            Candidate c = new Candidate();
            c.id = o.optLong("id"); c.track = o.optString("trackName");
            c.artist = o.optString("artistName"); c.album = o.optString("albumName");
            c.duration = o.optLong("duration");
            c.synced = !o.isNull("syncedLyrics") && !o.optString("syncedLyrics").isEmpty();
            StringBuilder prev = new StringBuilder();
            for (int j = 0; j < Math.min(2, l.lines.size()); j++) {
                if (prev.length() > 0) prev.append(" / ");
                prev.append(l.lines.get(j).text);
            }
            c.preview = prev.toString(); c.lyrics = l;
            out.add(c);
        }
        return out;
    }

    static JSONArray searchArray(String urlStr) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(urlStr).openConnection();
        c.setRequestProperty("User-Agent", "Oasis/28 (Android)");
        c.setConnectTimeout(12000); c.setReadTimeout(20000);
        if (c.getResponseCode() != 200) throw new Exception("LRCLIB HTTP " + c.getResponseCode());
        return new JSONArray(Innertube.readAll(c.getInputStream()));
    }

    /**
     * Returns null on any failure so fetch(Track, long) can fall back to a metadata lookup.
     */
    public static Lyrics fetchById(long id, long durSec) {
        try { return fromObj(getJson(API + "/api/get/" + id), durSec); }
        catch (Exception e) { return null; }
    }

    public static class Candidate {
        public long id;
        public String track = "", artist = "", album = "";
        public long duration = 0;
        public boolean synced = false;
        public String preview = "";
        public Lyrics lyrics = null;
    }

    public static Lyrics fetch(Track t, long id) {
        if (id > 0) {
            Lyrics l = fetchById(id, t.durationSec);
            if (l != null) return l;
        }
        return fetch(t);
    }

    /**
     * Uses the cleaned title and only the first comma-separated artist; any uncaught failure ends
     * in null.
     */
    public static Lyrics fetch(Track t) {
        try {
            String title = clean(t.title);
            String artist = t.artist.split(",")[0].trim();

            // The exact lookup needs a known duration, so it runs only when durationSec exceeds 5;
            // its failure falls through to the search.
            if (t.durationSec > 5) {
                String exact = API + "/api/get?track_name=" + URLEncoder.encode(title, "UTF-8")
                        + "&artist_name=" + URLEncoder.encode(artist, "UTF-8")
                        + "&album_name=" + URLEncoder.encode(t.album, "UTF-8")
                        + "&duration=" + t.durationSec;
                try { Lyrics l = fromObj(getJson(exact), t.durationSec); if (l != null) return l; }
                catch (Exception ignored) {}
            }

            String q = API + "/api/search?track_name=" + URLEncoder.encode(title, "UTF-8")
                    + "&artist_name=" + URLEncoder.encode(artist, "UTF-8");
            HttpURLConnection c = (HttpURLConnection) new URL(q).openConnection();
            c.setRequestProperty("User-Agent", "Oasis/1.0 (Android)");
            c.setConnectTimeout(12000); c.setReadTimeout(20000);
            JSONArray arr = new JSONArray(Innertube.readAll(c.getInputStream()));
            // Picks the synced result closest in duration, keeping the earlier one on ties.
            // Example: for a 200 s track, entries of 190 s and 205 s differ by 10 and 5, so the
            // 205 s one wins.
            JSONObject best = null; long bestDiff = Long.MAX_VALUE;
            for (int i = 0; i < arr.length(); i++) {
                JSONObject o = arr.getJSONObject(i);
                if (o.isNull("syncedLyrics")) continue;
                long diff = Math.abs(o.optLong("duration") - t.durationSec);
                if (diff < bestDiff) { best = o; bestDiff = diff; }
            }
            if (best != null) return fromObj(best, t.durationSec);
            // Without a synced entry the first result is used, which still yields null if it has
            // no lyrics.
            if (arr.length() > 0) return fromObj(arr.getJSONObject(0), t.durationSec);
        } catch (Exception ignored) {}
        return null;
    }

    static Lyrics fromObj(JSONObject o, long durSec) {
        if (o == null) return null;
        String syn = o.optString("syncedLyrics", "");
        if (!syn.isEmpty()) {
            List<Line> parsed = parseLrc(syn);
            if (!parsed.isEmpty()) {
                Lyrics l = new Lyrics();
                l.lines = parsed; l.synced = true;
                return l;
            }
        }
        String plain = o.optString("plainLyrics", "");
        if (!plain.isEmpty()) {
            Lyrics l = new Lyrics();
            l.synced = false;
            String[] ls = plain.split("\n");
            // Plain lines get evenly spaced times: 180 s over 45 lines gives 4000 ms each, so line
            // i starts at i*4000; an unknown duration also uses 4000 ms.
            long per = durSec > 0 ? (durSec * 1000) / Math.max(1, ls.length) : 4000;
            for (int i = 0; i < ls.length; i++) {
                Line ln = new Line(); ln.ms = i * per; ln.text = ls[i];
                l.lines.add(ln);
            }
            return l;
        }
        return null;
    }
}
