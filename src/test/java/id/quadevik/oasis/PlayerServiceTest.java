/*
 * Drives PlayerService under Robolectric, building a fresh service before each test. Most cases
 * set queue and index by hand and call methods without playing, checking how the current index
 * survives moves, removals and clearing, how a saved queue is restored, next and prev with repeat
 * and shuffle, skipping explicit titles, reconnecting after an early stop, the final error, the
 * download fallback and sleep labels.
 */
package id.quadevik.oasis;

import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class PlayerServiceTest {
    PlayerService s;

    @Before public void create() throws Exception {
        // Servers.start makes the servers only on its first call but re-points Innertube.BASE and
        // Lyrics.API on every call.
        Servers.start();
        s = Robolectric.buildService(PlayerService.class).create().get();
    }

    static Track t(String id, String title) {
        Track t = new Track(); t.videoId = id; t.title = title; t.durationSec = 200;
        return t;
    }

    /** Five tracks, the third current, without starting playback. */
    void queue() {
        s.queue = new ArrayList<>(Arrays.asList(t("a", "A"), t("b", "B"), t("c", "C"), t("d", "D"), t("e", "E")));
        s.index = 2;
    }

    @Test public void movingKeepsTheCurrentTrackCurrent() {
        queue();
        s.moveQueue(0, 3);
        // Moving a from 0 to 3 gives b C d a e, so C is at 1; moving e from 4 to 1 then gives b e
        // C d a, C at 2.
        assertEquals(1, s.index);
        s.moveQueue(4, 1);
        assertEquals(2, s.index);
        s.moveQueue(2, 0);
        assertEquals(0, s.index);
        assertEquals("C", s.current().title);
        s.moveQueue(0, 9); // out of range: nothing moves
        assertEquals("C", s.current().title);
    }

    @Test public void removingAndClearingAroundTheCurrentTrack() {
        queue();
        // Removing a shifts C from 2 to 1; playNext then puts N right after C, and clearing
        // upcoming leaves b C.
        s.removeQueue(0);
        assertEquals(1, s.index);
        assertEquals("C", s.current().title);
        s.playNext(t("n", "N"));
        assertEquals("N", s.queue.get(2).title);
        s.clearQueueUpcoming();
        assertEquals(2, s.queue.size());
        s.removeQueue(1); // the current, at the end: the new last one plays
        assertEquals(0, s.index);
        s.removeQueue(0);
        assertEquals(-1, s.index);
        assertNull(s.current());
    }

    @Test public void theSavedQueueComesBackWithItsIndexClamped() {
        List<Track> q = Arrays.asList(t("a", "A"), t("b", "B"), t("c", "C"), t("d", "D"));
        // Index 9 is past the four saved tracks; the service built next reads them back on create
        // and clamps the index to 3.
        new Store(s).saveQueue(q, 9);
        PlayerService again = Robolectric.buildService(PlayerService.class).create().get();
        assertEquals(4, again.queue.size());
        assertEquals(3, again.index);
        assertEquals("D", again.current().title);
    }

    @Test public void nextWrapsWithRepeatAndShuffleNeverRepeatsTheCurrent() {
        queue();
        s.index = 4; s.repeat = 1;
        s.next();
        assertEquals(0, s.index);
        s.shuffle = true;
        for (int i = 0; i < 20; i++) { int before = s.index; s.next(); assertNotEquals(before, s.index); }
        s.shuffle = false; s.index = 3;
        s.prev(); // nothing has played: steps back
        assertEquals(2, s.index);
    }

    @Test public void theNotificationRepeatButtonCyclesAndIsSaved() {
        for (int want : new int[]{1, 2, 0}) {
            // Each repeat intent steps 0, 1, 2 and back to 0, and the -1 default shows a stored
            // value was really read.
            s.onStartCommand(new Intent("repeat"), 0, 0);
            assertEquals(want, s.repeat);
            assertEquals(want, new Store(s).prefI("repeat", -1));
        }
    }

    @Test public void explicitTitlesAreSkippedUnlessLast() {
        new Store(s).setPref("hide_explicit", true);
        s.queue = new ArrayList<>(Arrays.asList(t("x", "Patah [E]"), t("y", "Explicit Song"), t("z", "Bersih"), t("w", "Lagi [E]")));
        s.index = 0;
        s.playCurrent();
        // Both the [E] title and the Explicit one are skipped, landing on Bersih; the last track
        // is explicit too but stays, having nothing after it.
        assertEquals(2, s.index);
        s.index = 3;
        s.playCurrent();
        assertEquals(3, s.index);
    }

    @Test public void onlyAnEarlyStopReconnects() {
        queue();
        s.lastPosMs = 197500;
        // Each track is 200 s, so stopping at 197.5 s counts as a normal end and at 120 s as an
        // early one.
        assertFalse(s.unexpectedEnd(s.gen));
        s.lastPosMs = 120000;
        assertTrue(s.unexpectedEnd(s.gen));
        assertEquals(1, s.recoverAttempts);
        assertEquals(PlayerService.ERR_RECOVER, s.error);
        s.recoverAttempts = 3;
        // With three attempts already made, no further reconnect is tried.
        assertFalse(s.unexpectedEnd(s.gen));
    }

    @Test public void anUnplayableTrackEndsInTheFinalError() {
        s.playQueue(Arrays.asList(t("missing0001", "Hilang")), 0);
        assertTrue(App.waitFor(() -> s.error != null, 10000));
        assertEquals(PlayerService.ERR_FINAL, s.error);
        assertFalse(s.loading);
    }

    @Test public void theCacheFallbackDownloadsTheWholeStreamAndPlaysIt() throws Exception {
        s.queue = new ArrayList<>(Arrays.asList(t("kopiPagi002", "Kopi Pagi")));
        s.index = 0;
        s.candidates = Innertube.streamCandidates("kopiPagi002");
        s.downloadThenPlay(s.gen, "test");
        assertTrue(App.waitFor(() -> s.playing, 20000));
        File f = new File(s.getCacheDir(), "oasis-stream-140.bin");
        // A size equal to the first candidate's contentLength shows the whole stream was written
        // to the cache file.
        assertEquals(s.candidates.get(0).contentLength, f.length());
    }

    @Test public void sleepLabelsAndTimes() {
        assertEquals("Mati", s.sleepLabel());
        s.setSleepMinutes(3);
        s.sleepAtMs -= 30000; // 150 s left rounds down
        assertEquals("2 mnt lagi", s.sleepLabel());
        s.setSleepEndOfSong();
        assertEquals("Akhir lagu", s.sleepLabel());
        s.clearSleep();
        assertEquals("Mati", s.sleepLabel());
        // 3725000 ms is 3725 s, or 62 min 5 s: minutes do not roll into hours, and a negative time
        // shows as 0:00.
        assertEquals("62:05", PlayerService.fmtTime(3725000));
        assertEquals("0:00", PlayerService.fmtTime(-5));
    }
}
