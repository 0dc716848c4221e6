/*
 * Builds a playlist from the user's picks by turning them into search phrases and gathering tracks
 * in order: the main or backup search, radio from up to three seed tracks, and a matching mood
 * category, then, while still short of count, the backup search, two more seed radios and extra
 * queries. Every batch passes through addAll, which drops duplicate, caller-rejected, excluded,
 * overlong and ambience-like tracks. Skip counters and excludeKeys are instance state reset by
 * generate, so concurrent runs on one builder would share them.
 */
package id.quadevik.oasis;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class PlaylistBuilder {

    /**
     * Option labels for the pickers; the word helpers below recognize only exact label strings and
     * treat anything else as no constraint.
     */
    public static final String[] MOODS = {"Santai", "Fokus", "Semangat", "Sedih",
            "Romantis", "Tidur", "Olahraga", "Bepergian"};
    public static final String[] GENRES = {"Pop", "Indie", "R&B", "Lofi"};
    public static final String[] ENERGIS = {"Slow", "Sedang", "Ngebut"};
    public static final String[] BAHASAS = {"Indonesia", "Barat", "Campur"};
    public static final String[] ERAS = {"2010-an", "2020-an", "Bebas"};
    public static final int[] COUNTS = {10, 20, 30};

    /**
     * Ten minutes; longer tracks are dropped unless the request wants longform audio.
     */
    public static final long MAX_DUR_SEC = 600;
    /**
     * Matched as plain substrings of the lowercased title plus artist, so "hour" alone catches any
     * title containing it.
     */
    static final String[] LONG_PATTERNS = {
            "ambience", "ambient", "study", "sleep", "brain power", "brainpower",
            "coffee shop", "cafe music", "deep focus", "focus music", "meditation",
            "relaxing music", "hours", "hour", "3 hours", "2 hours",
            "lofi beats to", "chill lofi music for", "music for work",
            "music for studying", "for deep sleep", "for work"};
    /**
     * Substrings that, found in the seed text or genre, switch the builder into longform mode.
     */
    static final String[] LONG_WANTS = {"tidur", "sleep", "ambience", "ambient",
            "study", "meditation", "jam", "hours", "hour", "longform", "panjang"};

    public String mood = "";
    public String seedText = "";
    public String genre = "";
    public String energi = "Sedang";
    public String bahasa = "Campur";
    public String era = "Bebas";
    public int count = 10;
    public boolean useBackup = false;

    /**
     * Filled by addAll and zeroed at the start of each generate.
     */
    int skipped = 0, skippedLong = 0, skippedHistory = 0, skippedPattern = 0;

    public static class Result {
        public List<Track> tracks = new ArrayList<>();
        public int requested = 0, skipped = 0, skippedLong = 0;
        public int skippedHistory = 0, skippedPattern = 0;
    }

    Set<String> excludeKeys = new java.util.HashSet<>();

    /**
     * The Tidur mood counts as longform whatever the other fields hold.
     */
    public boolean wantsLongform() {
        if (mood != null && mood.equalsIgnoreCase("Tidur")) return true;
        String hay = ((seedText == null ? "" : seedText) + " " + genre).toLowerCase();
        for (String w : LONG_WANTS) if (hay.contains(w)) return true;
        return false;
    }

    static boolean isAmbience(String title, String artist) {
        String hay = ((title == null ? "" : title) + " " + (artist == null ? "" : artist)).toLowerCase();
        for (String p : LONG_PATTERNS) if (hay.contains(p)) return true;
        return false;
    }

    /**
     * Restores picker defaults only; counters and excludeKeys stay until the next generate.
     */
    public void reset() {
        mood = ""; seedText = ""; genre = ""; energi = "Sedang";
        bahasa = "Campur"; era = "Bebas"; count = 10; useBackup = false;
    }

    static String join(List<String> parts) {
        StringBuilder s = new StringBuilder();
        for (String p : parts) {
            if (s.length() > 0) s.append(" ");
            s.append(p);
        }
        return s.toString();
    }

    String energyWord() {
        if (energi.equals("Slow")) return "slow acoustic";
        if (energi.equals("Ngebut")) return "upbeat energetic";
        return "";
    }

    String langWord() {
        if (bahasa.equals("Indonesia")) return "indonesia";
        if (bahasa.equals("Barat")) return "western english";
        return "";
    }

    String eraWord() {
        if (era.equals("2010-an")) return "2010s";
        if (era.equals("2020-an")) return "2020s";
        return "";
    }

    /**
     * Example: Santai, Lofi, Slow, Indonesia, Bebas gives "lagu santai lofi slow acoustic
     * indonesia"; the Bebas era adds nothing.
     */
    public String mainQuery() {
        List<String> p = new ArrayList<>();
        p.add("lagu");
        if (!mood.isEmpty()) p.add(mood.toLowerCase());
        if (!genre.isEmpty()) p.add(genre.toLowerCase());
        String e = energyWord(); if (!e.isEmpty()) p.add(e);
        String l = langWord(); if (!l.isEmpty()) p.add(l);
        String er = eraWord(); if (!er.isEmpty()) p.add(er);
        return join(p);
    }

    /**
     * A broader phrase without genre, energy or era; with no mood and a mixed language it becomes
     * "lagu populer".
     */
    public String backupQuery() {
        List<String> p = new ArrayList<>();
        p.add("lagu");
        if (!mood.isEmpty()) p.add(mood.toLowerCase());
        String l = langWord(); if (!l.isEmpty()) p.add(l);
        if (p.size() == 1) p.add("populer");
        return join(p);
    }

    public String defaultName() {
        return "Builder — " + (mood.isEmpty() ? "Campuran" : mood) + (genre.isEmpty() ? "" : " " + genre);
    }

    /**
     * Numbering starts at 2: if "Mix" and "Mix (2)" exist the result is "Mix (3)".
     */
    public static String uniqueName(Map<String, List<Track>> existing, String base) {
        if (!existing.containsKey(base)) return base;
        int i = 2;
        while (existing.containsKey(base + " (" + i + ")")) i++;
        return base + " (" + i + ")";
    }

    /**
     * Lowercases and removes spaces and exclamation marks so mood and category titles compare
     * loosely.
     */
    static String norm(String s) {
        return s == null ? "" : s.toLowerCase().replace(" ", "").replace("!", "");
    }

    public interface Keep { boolean keep(Track t); }

    /**
     * Checks run in order and the key enters seen before the keep filter, so a rejected track also
     * blocks later copies. Duplicates are dropped without counting; every other rejection raises
     * skipped plus, where it applies, its specific counter.
     */
    void addAll(List<Track> out, Set<String> seen, List<Track> tracks, Keep keep) {
        if (tracks == null) return;
        boolean longform = wantsLongform();
        for (Track t : tracks) {
            if (t == null || t.videoId == null || t.videoId.isEmpty()) { skipped++; continue; }
            if (!seen.add(t.key())) continue;
            if (keep != null && !keep.keep(t)) { skipped++; continue; }
            if (excludeKeys.contains(t.key())) { skipped++; skippedHistory++; continue; }
            if (!longform && t.durationSec > MAX_DUR_SEC) { skipped++; skippedLong++; continue; }
            if (!longform && isAmbience(t.title, t.artist)) {
                skipped++; skippedPattern++; continue;
            }
            out.add(t);
        }
    }

    /**
     * Example: mood Sedih and genre Pop give "lagu sedih pop populer", "lagu sedih populer" and
     * "lagu pop populer"; generate skips any already run.
     */
    public List<String> extraQueries() {
        List<String> q = new ArrayList<>();
        String m = mood == null ? "" : mood.toLowerCase();
        String g = genre == null ? "" : genre.toLowerCase();
        if (!m.isEmpty() && !g.isEmpty()) q.add("lagu " + m + " " + g + " populer");
        if (!m.isEmpty()) q.add("lagu " + m + " populer");
        if (!g.isEmpty()) q.add("lagu " + g + " populer");
        return q;
    }

    /**
     * Runs without any history exclusions.
     */
    public Result generate(List<Innertube.Category> moods, String country, Keep keep) throws Exception {
        return generate(moods, country, keep, new java.util.HashSet<String>());
    }

    public Result generate(List<Innertube.Category> moods, String country, Keep keep,
                           Set<String> exclude) throws Exception {
        Result r = new Result();
        r.requested = count;
        skipped = 0; skippedLong = 0; skippedHistory = 0; skippedPattern = 0;
        // The caller's set is used directly, not copied.
        excludeKeys = (exclude == null) ? new java.util.HashSet<String>() : exclude;
        Set<String> seen = new HashSet<>();
        Set<String> triedQueries = new HashSet<>();
        List<Track> out = new ArrayList<>();

        String q1 = useBackup ? backupQuery() : mainQuery();
        triedQueries.add(q1);
        // Only this first search is unguarded, so its failure aborts generate; later sources
        // swallow their errors.
        addAll(out, seen, Innertube.search(q1), keep);

        String seed = seedText == null ? "" : seedText.trim();
        List<Track> seedTracks = new ArrayList<>();
        if (!seed.isEmpty()) {
            try { seedTracks = Innertube.search(seed); } catch (Exception ignored) {}
            // Up to three seed results that have a video id each feed their radio into the pool.
            int used = 0;
            for (Track s : seedTracks) {
                if (used >= 3) break;
                if (s.videoId == null || s.videoId.isEmpty()) continue;
                used++;
                try { addAll(out, seen, Innertube.radio(s.videoId), keep); } catch (Exception ignored) {}
            }
        }

        if (moods != null && !mood.isEmpty()) {
            String target = norm(mood);
            for (Innertube.Category c : moods) {
                String t = norm(c.title);
                // Normalized titles match when equal or when either contains the other; only the
                // first match is browsed, even if browsing fails.
                if (t.equals(target) || t.contains(target) || target.contains(t)) {
                    try {
                        for (Innertube.Section sec : Innertube.browseDetail(
                                "FEmusic_moods_and_genres_category", c.params, country).sections)
                            addAll(out, seen, sec.songs, keep);
                    } catch (Exception ignored) {}
                    break;
                }
            }
        }

        // The backup search runs here only when short and not already used as the first query.
        if (out.size() < count && !useBackup) {
            String q2 = backupQuery();
            if (triedQueries.add(q2)) {
                try { addAll(out, seen, Innertube.search(q2), keep); } catch (Exception ignored) {}
            }
        }

        if (out.size() < count) {
            int tried = 0;
            // tried counts only results with a video id, as the first pass does, so this pass takes
            // the fourth and fifth of them.
            for (Track s : seedTracks) {
                if (tried >= 5) break;
                if (s.videoId == null || s.videoId.isEmpty()) continue;
                tried++;
                if (tried <= 3) continue;
                try { addAll(out, seen, Innertube.radio(s.videoId), keep); } catch (Exception ignored) {}
            }
            for (String q : extraQueries()) {
                if (out.size() >= count) break;
                if (!triedQueries.add(q)) continue;
                try { addAll(out, seen, Innertube.search(q), keep); } catch (Exception ignored) {}
            }
        }

        r.skipped = skipped;
        r.skippedLong = skippedLong;
        r.skippedHistory = skippedHistory;
        r.skippedPattern = skippedPattern;
        // Tracks beyond count are cut off, so earlier sources keep priority.
        r.tracks = out.size() > count ? new ArrayList<>(out.subList(0, count)) : out;
        return r;
    }
}
