/*
 * Runs PcmEngine under Robolectric on three-second 440 Hz AAC tones that ffmpeg writes to temp
 * files, some served over loopback HTTP with Range support through MusicService.sendRange. Rec
 * counts completions and keeps the last error, and waitFor polls engine state until a condition
 * holds. Cases cover a seek after the whole track is queued, a restart after release, and remote
 * MP4 with and without fragments.
 */
package id.quadevik.oasis;

import com.sun.net.httpserver.HttpServer;

import id.quadevik.oasis.stubs.MusicService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.List;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.*;

/** The engine on its own, with three-second AAC files made by ffmpeg. */
@RunWith(RobolectricTestRunner.class)
public class PcmEngineTest {
    /** Fragmented MP4 without a sidx, or with movflags +faststart a plain one. */
    static File media(String movflags) throws Exception {
        File f = Files.createTempFile("oasis-test", ".mp4").toFile();
        // Needs ffmpeg on the PATH; the lavfi sine source takes no input file, and -y overwrites
        // the empty temp file made just above.
        Process p = new ProcessBuilder("ffmpeg", "-v", "error", "-y", "-f", "lavfi", "-i", "sine=frequency=440:duration=3",
                "-c:a", "aac", "-b:a", "64k", "-f", "mp4", "-movflags", movflags, f.getPath()).inheritIO().start();
        assertEquals(0, p.waitFor());
        return f;
    }

    /**
     * empty_moov writes a moov with no samples and puts all audio in moof fragments;
     * default_base_moof makes each fragment's offsets relative to its own moof.
     */
    static final String FRAGMENTS = "+frag_keyframe+empty_moov+default_base_moof";

    /** Serves the file with Range, as the music service does. */
    static String serve(File f) throws Exception {
        // Port 0 takes any free port; this server is never stopped and lives as long as the JVM.
        HttpServer h = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // An HttpHandler may throw only IOException, so other failures are wrapped.
        h.createContext("/", ex -> { try { MusicService.sendRange(ex, f); } catch (Exception e) { throw new IOException(e); } });
        h.start();
        return "http://127.0.0.1:" + h.getAddress().getPort() + "/a.mp4";
    }

    static boolean waitFor(BooleanSupplier done, long ms) throws InterruptedException {
        // The deadline is checked only after a false result, polling every 20 ms.
        for (long end = System.currentTimeMillis() + ms; !done.getAsBoolean(); Thread.sleep(20))
            if (System.currentTimeMillis() > end) return false;
        return true;
    }

    static class Rec implements PcmEngine.Cb {
        /**
         * volatile so values written by engine callbacks are seen by the polling test thread.
         */
        volatile int completions; volatile String error;
        public void onPrepared() {}
        public void onCompletion() { completions++; }
        public void onError(String msg) { error = msg; }
    }

    /** Starts e on the file and holds it paused at its first sound. */
    static Rec startPaused(PcmEngine e, File f) {
        // Pausing inside onPrepared holds playback at the first sound while the queue can still
        // fill.
        Rec r = new Rec() { @Override public void onPrepared() { e.pause(); } };
        e.start(f.getPath(), null, r);
        return r;
    }

    @Test public void aSeekAfterTheWholeTrackIsQueuedStillPlaysToTheEnd() throws Exception {
        PcmEngine e = new PcmEngine();
        Rec r = startPaused(e, media(FRAGMENTS));
        // An eos sample in sampleQueue means the whole track is queued; the seek must still work
        // from there.
        assertTrue(waitFor(() -> e.sampleQueue != null && e.sampleQueue.stream().anyMatch(s -> s.eos), 10000));
        e.seek(1000);
        e.resume();
        assertTrue(waitFor(() -> r.completions == 1, 10000));
        e.release();
    }

    @Test public void startAfterReleaseLeavesNoOldStreamRunning() throws Exception {
        File f = media(FRAGMENTS);
        PcmEngine e = new PcmEngine();
        startPaused(e, f);
        assertTrue(waitFor(e::isPaused, 10000));
        Thread old = e.thread;
        e.release();
        Rec r = new Rec();
        e.start(f.getPath(), null, r);
        // Checked straight after start returns, so the old thread must already be finished by
        // then.
        assertFalse(old.isAlive());
        assertTrue(waitFor(() -> r.completions > 0, 10000));
        // The pause leaves time for a second, stray completion to show up.
        Thread.sleep(300);
        assertEquals(1, r.completions);
    }

    @Test public void remoteMp4WithoutAnIndex() throws Exception {
        // fragments with no sidx and no known length: fetched whole, then played
        PcmEngine e = new PcmEngine();
        Rec r = new Rec();
        // A length of 0 marks the size as unknown.
        e.start(serve(media(FRAGMENTS)), null, "audio/mp4", 0, r);
        assertTrue(waitFor(() -> r.completions == 1, 15000));
        assertNull(r.error);
        // not fragmented: handed to MediaExtractor, which finds no track under Robolectric
        File plain = media("+faststart");
        PcmEngine p = new PcmEngine();
        Rec pr = new Rec();
        p.start(serve(plain), null, "audio/mp4", plain.length(), pr);
        assertTrue(waitFor(() -> pr.error != null, 10000));
        assertTrue(pr.error, pr.error.contains("tidak ada track audio"));
        assertFalse(p.isRunning());
    }
}
