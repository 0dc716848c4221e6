/*
 * Runs Innertube against the local music server that Servers starts: stream candidates are cached
 * per video id until a fresh list is forced, radio leaves out its seed, a mood category's params
 * lead to its songs, and an unknown id fails with the HTTP status in the message.
 */
package id.quadevik.oasis;

import org.junit.BeforeClass;
import org.junit.Test;

import java.util.List;

import static org.junit.Assert.*;

public class InnertubeTest {
    @BeforeClass public static void servers() throws Exception { Servers.start(); }

    @Test public void streamsAreKeptUntilAFreshListIsAsked() throws Exception {
        List<Innertube.Stream> first = Innertube.streamCandidates("lariPagi003");
        // assertSame needs the very same cached object, not an equal one; the true flag below
        // forces a new list.
        assertSame(first.get(0), Innertube.streamCandidates("lariPagi003").get(0));
        List<Innertube.Stream> fresh = Innertube.streamCandidates("lariPagi003", true);
        assertNotSame(first.get(0), fresh.get(0));
        assertEquals("audio/mp4", fresh.get(0).mime);
        assertEquals(176, fresh.get(0).durationSec);
        assertTrue(fresh.get(0).contentLength > 1024);
        assertEquals("video/mp4", Innertube.videoStream("lariPagi003").mime);
    }

    @Test public void radioLeavesOutTheSeedAndBrowseGivesTheMoodsSongs() throws Exception {
        for (Track t : Innertube.radio("lariPagi003")) assertNotEquals("lariPagi003", t.videoId);
        Innertube.Category santai = null;
        for (Innertube.Category c : Innertube.moods("ID")) if (c.title.equals("Santai")) santai = c;
        assertEquals(3, Innertube.browseDetail("FEmusic_moods_and_genres_category", santai.params, "ID")
                .sections.get(0).songs.size());
    }

    @Test public void anUnknownVideoIsAnError() {
        // fail() sits inside the try, but its AssertionError is an Error, not an Exception, so the
        // catch does not hide it.
        try { Innertube.streamCandidates("nope"); fail(); }
        catch (Exception e) { assertEquals("Innertube player HTTP 404", e.getMessage()); }
    }
}
