/*
 * Tests PlaylistBuilder: search strings built from the mood, genre, energi and bahasa picks, the
 * long-form switch, the skip counters of addAll, unique playlist names, and generate against the
 * local music server, with a cut count and a run that aborts when the server cannot be reached.
 */
package id.quadevik.oasis;

import org.junit.BeforeClass;
import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import static org.junit.Assert.*;

public class PlaylistBuilderTest {
    @BeforeClass public static void servers() throws Exception { Servers.start(); }

    static Track t(String id, String title, long sec) {
        Track t = new Track(); t.videoId = id; t.title = title; t.artist = "A"; t.durationSec = sec;
        return t;
    }

    @Test public void queriesFollowThePicks() {
        PlaylistBuilder b = new PlaylistBuilder();
        assertEquals("lagu populer", b.backupQuery());
        b.mood = "Santai"; b.genre = "Lofi"; b.energi = "Slow"; b.bahasa = "Indonesia";
        assertEquals("lagu santai lofi slow acoustic indonesia", b.mainQuery());
        assertEquals("lagu santai indonesia", b.backupQuery());
        b.mood = "Sedih"; b.genre = "Pop";
        // With mood Sedih and genre Pop the extras are mood plus genre, mood alone and genre
        // alone, each ending in populer; the earlier energi and bahasa picks do not appear.
        assertEquals(Arrays.asList("lagu sedih pop populer", "lagu sedih populer", "lagu pop populer"), b.extraQueries());
        assertEquals("Builder — Sedih Pop", b.defaultName());
    }

    @Test public void longformComesFromTidurOrTheSeed() {
        PlaylistBuilder b = new PlaylistBuilder();
        assertFalse(b.wantsLongform());
        b.seedText = "rain sleep mix";
        assertTrue(b.wantsLongform());
        b.reset(); b.mood = "tidur";
        assertTrue(b.wantsLongform());
    }

    @Test public void addAllCountsEachKindOfSkip() {
        PlaylistBuilder b = new PlaylistBuilder();
        b.excludeKeys = new HashSet<>(Arrays.asList("old"));
        List<Track> out = new ArrayList<>();
        Set<String> seen = new HashSet<>();
        // Of seven inputs only the first a is kept; 601 s counts as too long, Coffee Shop Jazz is
        // caught as a pattern, and old as history.
        b.addAll(out, seen, Arrays.asList(t("a", "Satu", 200), t("a", "Satu", 200), t("", "No id", 200),
                t("bad", "Ditolak", 200), t("old", "Lama", 200), t("long", "Panjang", 601),
                t("amb", "Coffee Shop Jazz", 200)), x -> !x.videoId.equals("bad"));
        assertEquals(1, out.size());
        assertEquals(5, b.skipped);
        assertEquals(1, b.skippedHistory);
        assertEquals(1, b.skippedLong);
        assertEquals(1, b.skippedPattern);
        b.addAll(out, seen, Arrays.asList(t("bad", "Ditolak", 200)), null);
        assertEquals(1, out.size()); // a rejected key stays seen
        b.mood = "Tidur";
        // With mood Tidur a 10800 s track is accepted, so the length limit does not hold for
        // long-form.
        b.addAll(out, seen, Arrays.asList(t("long2", "Sleep 3 hours", 10800)), null);
        assertEquals(2, out.size());
    }

    @Test public void uniqueNameCountsFromTwo() {
        Map<String, List<Track>> m = new HashMap<>();
        assertEquals("Mix", PlaylistBuilder.uniqueName(m, "Mix"));
        m.put("Mix", null); m.put("Mix (2)", null);
        assertEquals("Mix (3)", PlaylistBuilder.uniqueName(m, "Mix"));
    }

    @Test public void generateGathersFromSearchRadioAndMoodThenCuts() throws Exception {
        PlaylistBuilder b = new PlaylistBuilder();
        b.mood = "Fokus"; b.genre = "Lofi";
        // kopiPagi002 is passed as an excluded key, which is why skippedHistory is expected to be
        // 1.
        PlaylistBuilder.Result r = b.generate(Innertube.moods("ID"), "ID", null,
                new HashSet<>(Arrays.asList("kopiPagi002")));
        List<String> titles = new ArrayList<>();
        for (Track x : r.tracks) titles.add(x.title);
        assertEquals(Arrays.asList("Focus Flow"), titles.subList(0, 1));
        // Mood Fokus is not long-form, so the three-hour track is expected to be dropped as too
        // long.
        assertFalse(titles.contains("Rain Study 3 Hours"));
        assertFalse(titles.contains("Kopi Pagi"));
        assertEquals(1, r.skippedHistory);
        assertTrue(r.skippedLong >= 1);
        b.count = 2; b.seedText = "senja";
        PlaylistBuilder.Result cut = b.generate(null, "ID", null);
        // count 2 trims the gathered tracks to two, and requested reports that count.
        assertEquals(2, cut.tracks.size());
        assertEquals(2, cut.requested);
    }

    @Test(expected = Exception.class) public void aFailedFirstSearchAbortsGenerate() throws Exception {
        String base = Innertube.BASE;
        // Connections to loopback port 1 are normally refused, so the first search fails; finally
        // puts BASE back, since the static value is shared with later tests.
        Innertube.BASE = "http://127.0.0.1:1";
        try { new PlaylistBuilder().generate(null, "ID", null); }
        finally { Innertube.BASE = base; }
    }
}
