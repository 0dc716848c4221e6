/*
 * Drives MainActivity the way a user would: it finds views by their text, clicks them, then checks
 * PlayerService's state, the stored prefs and the screen. open() starts the servers, launches the
 * activity and keeps the service instance. Most tests begin with searchAndPlay, which plays a
 * result and then pauses it, so later steps start from a known state. Background work is awaited
 * with App.waitFor, given a condition and a time limit in milliseconds.
 */
package id.quadevik.oasis;

import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaCodec;

import java.util.List;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Each job as a user does it on the main screen, against the stand-in servers. */
@RunWith(RobolectricTestRunner.class)
public class AppTest {
    MainActivity a;
    /**
     * Taken once after launch; each test assumes this same instance stays in use.
     */
    PlayerService s;

    @Before public void open() throws Exception {
        Servers.start();
        a = App.launch();
        s = PlayerService.instance;
    }

    void tap(String text) {
        TextView v = App.find(a.getWindow().getDecorView(), text);
        assertNotNull("no view " + text, v);
        v.performClick();
        App.waitFor(() -> true, 0);
    }

    /** Opens the picker of the settings row whose value shows this text. */
    void openSetting(String value) {
        ((View) App.find(a.getWindow().getDecorView(), value).getParent()).performClick();
    }

    /** Picks an option in the dialog the last tap opened. */
    void choose(String label) {
        // Searching only inside the dialog's content avoids matching the same label on the main
        // screen, such as the second "Mati".
        View content = ShadowDialog.getLatestDialog().findViewById(android.R.id.content);
        App.find(content, label).performClick();
    }

    /**
     * Pausing and rendering leave the play button showing ▶, which later taps depend on.
     */
    void searchAndPlay(String q, int at) {
        a.query.setText(q);
        tap("Cari");
        assertTrue(App.waitFor(() -> a.results.getChildCount() > 0, 10000));
        a.results.getChildAt(at).performClick();
        assertTrue(App.waitFor(() -> s.playing, 20000));
        s.pause();
        a.render();
    }

    @Test public void searchPlaysTheResultsAsQueue() {
        searchAndPlay("santai", 1);
        // The "santai" search gives three results; tapping the second plays all three as the
        // queue, starting at index 1.
        assertEquals(3, s.queue.size());
        assertEquals("Kopi Pagi", s.current().title);
        assertTrue(a.now.getText().toString().startsWith("Kopi Pagi — Raka Lintang"));
    }

    @Test public void playPauseNextPrevAndSeek() {
        searchAndPlay("santai", 0);
        tap("▶");
        assertTrue(s.playing);
        tap("⏸");
        assertFalse(s.playing);
        tap("⏭");
        assertEquals(1, s.index);
        assertTrue(App.waitFor(() -> s.playing, 20000));
        s.pause();
        a.seek.setProgress(500);
        shadowOf(a.seek).getOnSeekBarChangeListener().onStopTrackingTouch(a.seek);
        // Progress 500 of 1000 should seek to half the duration, within 1 s.
        assertEquals(s.duration() / 2, s.lastPosMs, 1000);
        App.waitFor(() -> false, 300); // the engine's threads take up the seek while paused
        assertEquals(s.duration() / 2, s.position(), 1000);
        tap("⏮"); // past 3 s: back to the start of the same song
        assertEquals(1, s.index);
        assertEquals(0, s.lastPosMs);
    }

    @Test public void repeatShuffleAndRadioAtTheEnd() {
        // Each tap moves repeat one step: off (Ulang) to all (Ulang ✓) to one (Ulang 1) and back
        // to off.
        tap("Ulang");
        assertEquals(1, s.repeat);
        assertEquals(1, new Store(a).prefI("repeat", 0));
        tap("Ulang ✓"); tap("Ulang 1"); // back to off
        tap("Acak");
        assertTrue(s.shuffle);
        // Shuffle is turned off again, so the radio step that follows is not reordered.
        tap("Acak ✓");
        searchAndPlay("midnight", 0);
        assertEquals(1, s.queue.size());
        tap("⏭");
        // The test expects ⏭ at the end of a one-track queue to add radio tracks and move to index
        // 1.
        assertTrue(App.waitFor(() -> s.queue.size() > 1 && s.index == 1, 10000));
        assertEquals("Jalan Pulang", s.current().title); // shares most tags with the seed
    }

    @Test public void queueRowsMoveRemoveAndClear() {
        searchAndPlay("santai", 0);
        App.waitFor(() -> a.queueBox.getChildCount() == 3, 2000);
        a.render();
        ((android.view.ViewGroup) a.queueBox.getChildAt(2)).getChildAt(1).performClick(); // ↑
        assertEquals("Jalan Pulang", s.queue.get(1).title);
        a.render();
        ((android.view.ViewGroup) a.queueBox.getChildAt(1)).getChildAt(3).performClick(); // ✕
        assertEquals(2, s.queue.size());
        // Removing a later row leaves the playing index at 0.
        assertEquals(0, s.index);
        tap("Bersihkan");
        // Clearing keeps only the playing track.
        assertEquals(1, s.queue.size());
    }

    @Test public void sleepTimerFromItsPicker() {
        openSetting("Mati"); // the timer row is the first "Mati"
        choose("15 mnt");
        assertEquals(15, s.sleepMinutesSet);
        // The timer should be due 15 minutes from now, within 2 s.
        assertEquals(System.currentTimeMillis() + 15 * 60000, s.sleepAtMs, 2000);
        openSetting("15 mnt");
        choose("Akhir lagu");
        assertTrue(s.sleepEndOfSong);
        // Choosing end of song clears the time-based timer.
        assertEquals(0, s.sleepAtMs);
    }

    @Test public void likeTheCurrentSong() {
        searchAndPlay("kopi", 0);
        tap("♡");
        assertTrue(new Store(a).isLiked(s.current()));
        a.render();
        tap("♥");
        assertFalse(new Store(a).isLiked(s.current()));
    }

    @Test public void equalizerSwitchAndSavedBandsReachTheEngine() {
        searchAndPlay("kopi", 0);
        // Robolectric's AudioTrack has no audio session; give the engine one as a device would.
        s.pcm.track = new android.media.AudioTrack.Builder().setSessionId(42).build();
        // The band level is saved before the equalizer opens, so switching it on should apply the
        // level to the engine.
        new Store(a).setPrefI("eq_band_1", 300);
        tap("Ekualiser");
        // Child 0 is the first band's frequency label, and child 1 is its SeekBar.
        assertTrue(a.eqBox.getChildAt(1) instanceof SeekBar);
        assertFalse(s.equalizer().getEnabled());
        ((View) a.getWindow().getDecorView().findViewWithTag("eq_on").getParent()).performClick();
        choose("Nyala");
        assertTrue(s.equalizer().getEnabled());
        assertEquals(300, s.equalizer().getBandLevel((short) 1));
    }

    @Test public void settingsPickerSavesTheChoice() {
        openSetting("Gelombang mengalir");
        choose("Garis");
        assertEquals("Garis", new Store(a).prefS("timeline_style", ""));
        assertNotNull(App.find(a.getWindow().getDecorView(), "Garis"));
        // A pick also closes the picker.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test public void heroTakesTheCoverColour() {
        searchAndPlay("kopi", 0);
        assertTrue(App.waitFor(() -> a.hero.getChildCount() == 1, 5000));
        int bg = ((ColorDrawable) a.hero.getBackground()).getColor();
        // Once the cover loads, the hero's background is no longer the darkened fallback colour.
        assertNotEquals(CoverColor.dark(CoverColor.FALLBACK), bg);
    }

    @Test public void chosenLyricsAreKeptForTheSong() {
        searchAndPlay("hujan", 0); // "Hujan Bulan Juni (Live)" by "Nala Biru, Sora"
        tap("Lirik");
        assertTrue(App.waitFor(() -> ShadowDialog.getLatestDialog() != null, 5000));
        List<Lyrics.Candidate> c = a.lyricChoices;
        assertEquals(2, c.size());
        // The label is built the same way pickLyrics builds it, with ⏱ marking synced lyrics.
        choose(c.get(1).track + " — " + c.get(1).artist + " ⏱\n" + c.get(1).preview); // synced
        assertEquals(105, new Store(a).lyricMapping(s.current()));
        // assertSame checks that the service holds the candidate's own lyrics object.
        assertSame(c.get(1).lyrics, s.lyrics);
    }

    @Test public void playlistBuilderFillsTheQueue() {
        ((View) App.find(a.getWindow().getDecorView(), "Suasana").getParent()).performClick();
        choose("Santai");
        tap("Buat playlist");
        assertTrue(App.waitFor(() -> s.queue.size() > 0, 10000));
        assertEquals("Senja di Pelabuhan", s.queue.get(0).title);
        assertTrue(a.status.getText().toString().startsWith("Builder — Santai: "));
    }

    @Test public void videoFollowsTheSong() {
        // the device's H.264 decoder: Robolectric's default takes only small samples
        ShadowMediaCodec.addDecoder("video/avc", new ShadowMediaCodec.CodecConfig(1 << 20, 1 << 20, (in, out) -> out.put(in)));
        searchAndPlay("kopi", 0);
        // Robolectric's audio runs far faster than real time, so the engine holds still while the
        // service plays on: the video clock then stands at one position.
        s.resume();
        s.pcm.pause();
        tap("Video");
        assertTrue(App.waitFor(() -> a.video != null, 10000));
        assertTrue(App.waitFor(() -> a.status.getText().toString().startsWith("Video"), 10000));
        assertEquals("Video jalan", a.status.getText().toString());
        s.seek(60000); // the video follows the audio's jump to the same place
        // targetUs is in microseconds; 60 s is 60,000,000 µs, and it must come within 1 s of that.
        assertTrue(App.waitFor(() -> Math.abs(a.video.targetUs() - 60_000_000L) < 1_000_000, 5000));
    }
}
