/*
 * Tests Lyrics against the local Lrclib server: cleaning titles, parsing LRC, building lyrics from
 * one JSON record, and fetching by exact lookup, by search or by a chosen id; the track helper
 * fills only the id, title, artist, album and duration.
 */
package id.quadevik.oasis;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;

import java.util.List;

import static org.junit.Assert.*;

public class LyricsTest {
    @BeforeClass public static void servers() throws Exception { Servers.start(); }

    static Track track(String title, String artist, String album, long sec) {
        Track t = new Track();
        t.videoId = "x"; t.title = title; t.artist = artist; t.album = album; t.durationSec = sec;
        return t;
    }

    @Test public void cleanDropsBracketsAndFeaturing() {
        assertEquals("Song", Lyrics.clean("Song (Live) feat. X"));
        assertEquals("Lagu", Lyrics.clean("Lagu [Official Video] | Label"));
        assertEquals("ft. Intro", Lyrics.clean("ft. Intro")); // a marker at position 0 stays
    }

    @Test public void lrcKeepsOnlyTimedLinesInOrder() {
        // The [ar:] tag and the untimed line are dropped, and the timed lines are sorted, so
        // [00:01] comes first though written second.
        List<Lyrics.Line> l = Lyrics.parseLrc("[ar:Someone]\n[01:02.50] Hi\n[00:01] First\nplain");
        assertEquals(2, l.size());
        assertEquals(1000, l.get(0).ms);
        // 01:02.50 is 60000 + 2000 + 500 = 62500 ms.
        assertEquals(62500, l.get(1).ms);
        assertEquals("Hi", l.get(1).text);
    }

    @Test public void syncedWinsAndPlainIsSpreadOverTheTrack() throws Exception {
        JSONObject both = new JSONObject().put("syncedLyrics", "[00:02.00] a").put("plainLyrics", "a\nb");
        assertTrue(Lyrics.fromObj(both, 100).synced);
        JSONObject plain = new JSONObject().put("syncedLyrics", JSONObject.NULL).put("plainLyrics", "a\nb\nc\nd");
        Lyrics l = Lyrics.fromObj(plain, 180);
        assertFalse(l.synced);
        // Four plain lines over 180 s are 180000 / 4 = 45000 ms apart, so the fourth starts at
        // 135000.
        assertEquals(3 * 45000, l.lines.get(3).ms);
        // With a duration of 0 the spacing is expected to be 4000 ms per line.
        assertEquals(4000, Lyrics.fromObj(plain, 0).lines.get(1).ms);
        assertNull(Lyrics.fromObj(new JSONObject(), 100));
    }

    @Test public void fetchUsesTheExactLookupThenTheClosestSyncedSearchResult() {
        Lyrics exact = Lyrics.fetch(track("Hujan Bulan Juni (Live)", "Nala Biru, Sora", "Pelabuhan", 241));
        assertEquals("Hujan turun di bulan Juni", exact.lines.get(0).text);
        // Another album and length are expected to miss the exact lookup and take the closest
        // synced search result, here the live text.
        Lyrics searched = Lyrics.fetch(track("Hujan Bulan Juni", "Nala Biru", "Lain", 258));
        assertEquals("(live) Hujan turun di bulan Juni", searched.lines.get(0).text);
        Lyrics plainOnly = Lyrics.fetch(track("Kopi Pagi", "Raka Lintang", "Lain", 3));
        assertFalse(plainOnly.synced);
        assertNull(Lyrics.fetch(track("Tak Ada", "Siapa", "", 100)));
    }

    @Test public void aChosenIdComesFirstAndAnUnknownOneFallsBack() {
        Track t = track("Senja di Pelabuhan", "Nala Biru", "Pelabuhan", 214);
        assertEquals("Kapal pulang (akustik)", Lyrics.fetch(t, 102).lines.get(0).text);
        // The unknown id 999 is expected to fall back to the normal fetch, which still returns
        // synced text.
        assertTrue(Lyrics.fetch(t, 999).synced);
    }

    @Test public void candidatesFallBackToFreeTextAndPreviewTwoLines() throws Exception {
        List<Lyrics.Candidate> c = Lyrics.searchCandidates("Kopi", "Lintang Raka");
        assertEquals(1, c.size());
        assertEquals(103, c.get(0).id);
        assertFalse(c.get(0).synced);
        assertEquals("Uap kopi di jendela / Pagi pelan tak terburu", c.get(0).preview);
    }
}
