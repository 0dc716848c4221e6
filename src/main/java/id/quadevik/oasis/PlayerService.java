/*
 * Runs music playback as a foreground Android service that holds a shared queue and public status
 * fields, which the UI reads back after each Listener.onState call. Starting a track bumps a
 * generation counter, then background threads fetch lyrics, cover art and a stream URL, and
 * results tagged with an older generation are dropped. Network streams and cached downloads are
 * played by PcmEngine, while local paths and content URIs go to MediaPlayer. Failures fall back,
 * in an order that depends on the engine, to reconnecting from the last healthy position with
 * fresh candidates, trying the next stream candidate, downloading to a cache file in Range chunks,
 * and finally a fixed error text. State changes are pushed to the MediaSession and to a custom
 * notification, whose timeline a one-second ticker redraws while also watching for stalls.
 */
package id.quadevik.oasis;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Shader;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaMetadata;
import android.media.MediaPlayer;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.view.View;
import android.widget.RemoteViews;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Layanan pemutar — musik terus jalan di latar belakang walau aplikasi ditutup.
 */
public class PlayerService extends Service {

    /**
     * Carries no data, so after it fires the UI has to read what changed back from the public
     * fields; notifyUi refreshes the media session before calling it.
     */
    public interface Listener { void onState(); } // dipanggil saat ada perubahan untuk UI

    /**
     * Set in onCreate and cleared in onDestroy, so it is null whenever the service is not alive
     * and callers must check it.
     */
    public static PlayerService instance = null;

    // ---- status yang dibaca UI ----
    public List<Track> queue = new ArrayList<>();
    /**
     * -1 means no current track; current() returns null for -1 or any value outside the queue,
     * which is how most methods test for "nothing to play".
     */
    public int index = -1;
    /**
     * Kept as two flags: updateSession reports STATE_PLAYING when playing, else STATE_BUFFERING
     * when loading, else STATE_PAUSED.
     */
    public boolean playing = false, loading = false;
    /**
     * User-facing status text, one of the ERR_ constants or the radio failure message; reset to
     * null when a new track starts.
     */
    public String error = null;
    /**
     * Reset to null at every track start and filled later by the lyrics thread, which discards its
     * result if the generation has moved on.
     */
    public Lyrics lyrics = null;

    // Jurus anti-putus: tiap detik posisi disimpan di sini. Kalau player mati
    // sendiri, kita tahu di mana dia berhenti dan sambung dari situ, bukan
    // menyerah dengan pesan "coba lagu lain".
    long lastPosMs = 0;       // posisi terakhir yang terbukti sehat
    /**
     * Consumed once by the next prepared player: MediaPlayer seeks to it in onPrepared and
     * PcmEngine receives it as its start offset, and both paths then set it back to 0.
     */
    long restorePosMs = 0;    // posisi yang mau dipaksa sesudah stream hidup lagi
    /**
     * Reset only by playCurrent and by resume; scheduleRecover increments it, and every automatic
     * reconnect path requires it to be below 3, so a track gets at most three reconnects between
     * resets.
     */
    int recoverAttempts = 0;  // berapa kali sudah berusaha sambung otomatis
    /**
     * Marks a pause caused by losing audio focus, so that regaining focus resumes only that pause;
     * resume and playCurrent clear it.
     */
    boolean focusPaused = false; // kita yang mematikan karena fokus hilang

    /**
     * At most one of mp and pcm is kept: startPlayer and startPcm each release the other engine
     * before building their own.
     */
    MediaPlayer mp = null;
    PcmEngine pcm = null;   // jalur suara PCM
    /**
     * Selects which engine position, duration, seek, pause and resume talk to.
     */
    boolean usePcm = false;

    /**
     * Set by the MediaPlayer error listener and cleared when startPlayer or recoverStream builds a
     * new player; while set, seek skips mp and resume rebuilds playback from lastPosMs.
     */
    boolean mpError = false;   // MediaPlayer menyerah (dipakai oleh tombol ▶)
    /**
     * Set when the PCM path or a fresh-stream fetch gives up; cleared at each track start and
     * recovery, and like mpError it makes resume restart from lastPosMs.
     */
    boolean pcmFailed = false; // jalur PCM menyerah
    MediaSession session = null;
    Listener listener = null;
    /**
     * Stream options for the current network track, tried from index 0; stays null for local
     * tracks, which turns off the candidate and cache fallbacks for them.
     */
    List<Innertube.Stream> candidates = null;  // kandidat stream untuk fallback
    /**
     * Position in candidates of the stream in use; it only moves forward until a new list replaces
     * candidates and resets it to 0.
     */
    int candIdx = 0;
    /**
     * Stops the PCM error path and tryNextCandidate from starting a second cache download for the
     * same candidate; advancing to another candidate clears it.
     */
    boolean triedCache = false; // sudah coba cache untuk stream ini
    /**
     * Captured when playback of a track begins, so tryNextCandidate can tell whether it was a
     * network track even if the queue index has changed since.
     */
    Track playingTrack = null; // lagu yang terakhir mulai didengar
    AudioManager audioMgr = null;
    Bitmap coverBmp = null;
    /**
     * Bumped by every playCurrentInternal; background work for a track captures the value at
     * launch and returns once it no longer matches, so late results from a skipped track are
     * dropped.
     */
    int gen = 0; // penanda "generasi" pemutaran — hasil fetch lama dibuang
    // bentuk gelombang lagu yang berjalan (160 titik, skala 0..1; -1 = belum ada)
    float[] wave = new float[160];
    { java.util.Arrays.fill(wave, -1f); }
    /**
     * The track's videoId, or its localUri when videoId is empty; it names the cache file the
     * peaks are saved to.
     */
    String waveKey = null; // id lagu yang waveform-nya diisi/disimpan
    /**
     * Color and cover last used to draw the four card bitmaps on the next line; cardView redraws
     * them only when either differs, comparing the cover by reference.
     */
    int notifCacheColor = 0; Bitmap notifCacheCover = null;
    Bitmap fadeExp = null, fadeCol = null, coverExp = null, coverCol = null;
    /**
     * Set before startForeground is attempted, so updateNotification switches to plain notify
     * calls even if that attempt threw.
     */
    boolean foregroundStarted = false;

    // ---- mode pemutaran (diingat) ----
    public boolean shuffle = false;
    /**
     * The notification's repeat button cycles it 0, 1, 2, 0 and saves it as the "repeat"
     * preference.
     */
    public int repeat = 0; // 0 = mati, 1 = ulang antrean, 2 = ulang satu lagu
    /**
     * Used for display by sleepLabel; the actual stop comes from the delayed post on sleepHandler.
     */
    public long sleepAtMs = 0; // waktu berhenti otomatis (0 = mati)
    /**
     * Checked in both completion handlers: the next normal end of a track stops instead of
     * advancing, and the flag then clears itself.
     */
    public boolean sleepEndOfSong = false;
    /**
     * Minutes last passed to setSleepMinutes; setSleepEndOfSong and clearSleep set it back to 0.
     */
    public int sleepMinutesSet = 0;
    /**
     * Used only for the sleep timer, so removeCallbacksAndMessages(null) on it cancels nothing but
     * pending sleep stops.
     */
    Handler sleepHandler = new Handler(android.os.Looper.getMainLooper());
    /**
     * Both effects are released and rebuilt by applyEffects whenever it runs, so they follow the
     * current audio session.
     */
    android.media.audiofx.Equalizer eq = null;
    android.media.audiofx.LoudnessEnhancer loud = null;
    /**
     * Created lazily; most methods that read preferences create it on first use.
     */
    Store store = null;

    // Log teknis ke file (dikosongkan saat lewat 256 KB): di mana pemutaran
    // terakhir mati, berapa posisinya, lagu apa, putusnya oleh sebab apa.
    void techLog(String msg) {
        // Any exception from file I/O is swallowed so logging cannot interrupt playback.
        try {
            java.io.File f = new java.io.File(getFilesDir(), "playback.log");
            // Opening a FileWriter without the append flag and closing it empties the file, so the
            // log restarts once it passes 256 KB; the new line is then appended.
            if (f.length() > 256 * 1024) { new java.io.FileWriter(f).close(); }
            java.io.FileWriter w = new java.io.FileWriter(f, true);
            w.write(new java.util.Date() + " " + msg + "\n");
            w.close();
        } catch (Exception ignored) {}
    }

    /**
     * Keeps the previous lastPosMs when the player reports 0, since position() also returns 0 with
     * no player or when MediaPlayer throws.
     */
    void capturePos(String why) {
        long p = position();
        if (p > 0) lastPosMs = p;
        techLog(why + " pos=" + lastPosMs + " dur=" + duration() +
                " playing=" + playing + " loading=" + loading +
                " track=" + (current() != null ? current().title : "-"));
    }

    /**
     * Wraps whatever default handler is installed: writes the time, thread name and stack trace to
     * crash.log, replacing its previous content, then hands the exception on to the earlier
     * handler.
     */
    public static void installCrashHandler(final Context ctx) {
        // Captured before replacement so the chained handler can still run the platform's normal
        // crash handling after the log is written.
        final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> {
            try {
                java.io.File f = new java.io.File(ctx.getFilesDir(), "crash.log");
                java.io.FileWriter w = new java.io.FileWriter(f);
                w.write(new java.util.Date() + "\n" + t.getName() + "\n");
                e.printStackTrace(new java.io.PrintWriter(w));
                w.close();
            } catch (Exception ignored) {}
            if (previous != null) previous.uncaughtException(t, e);
        });
    }

    /** Gabungkan puncak dari jalur PCM ke bentuk gelombang yang tersimpan. */
    public float[] wavePeaks() {
        // Merges by taking the per-slot maximum, so stored peaks only ever rise: wave[5] = -1 with
        // pcm.peaks[5] = 0.4 becomes 0.4, while wave[5] = 0.6 stays 0.6.
        if (pcm != null) {
            for (int i = 0; i < wave.length; i++)
                if (pcm.peaks[i] > wave[i]) wave[i] = pcm.peaks[i];
        }
        return wave;
    }

    /**
     * One comma-separated text file per track key in the app cache directory, named from the key's
     * hash.
     */
    java.io.File waveFile(String key) {
        return new java.io.File(getCacheDir(), "wave-" + Math.abs(key.hashCode()) + ".txt");
    }
    void loadWave(Track t) {
        // Clears every slot to -1 first, so a missing or unreadable file leaves the new track with
        // no shape instead of the previous track's.
        java.util.Arrays.fill(wave, -1f);
        waveKey = t.videoId.isEmpty() ? t.localUri : t.videoId;
        try {
            java.io.File f = waveFile(waveKey);
            if (!f.exists()) return;
            // Reads at most 160 values; if parsing fails partway, the earlier slots keep their
            // values and the rest stay -1.
            String[] p = new String(java.nio.file.Files.readAllBytes(f.toPath()), "UTF-8").split(",");
            for (int i = 0; i < Math.min(wave.length, p.length); i++) wave[i] = Float.parseFloat(p[i]);
        } catch (Exception ignored) {}
    }
    /**
     * Merges live PCM peaks in before writing, and formats with Locale.US so the decimal separator
     * is a dot that Float.parseFloat in loadWave can read back.
     */
    void saveWave() {
        if (waveKey == null) return;
        wavePeaks();
        try {
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < wave.length; i++) { if (i > 0) sb.append(','); sb.append(String.format(java.util.Locale.US, "%.3f", wave[i])); }
            java.nio.file.Files.write(waveFile(waveKey).toPath(), sb.toString().getBytes("UTF-8"));
        } catch (Exception ignored) {}
    }
    /**
     * Scans peaks off the main thread, then merges them on the main thread; the generation is
     * checked both before posting and inside the post, because the track can change in between.
     */
    void scanWaveFile(final String path, final int genId) {
        new Thread(() -> {
            final float[] peaks = PcmEngine.scanPeaks(path);
            if (peaks == null || genId != gen) return;
            PlayerService.this.main(() -> {
                if (genId != gen) return;
                for (int i = 0; i < wave.length; i++) if (peaks[i] > wave[i]) wave[i] = peaks[i];
                saveWave();
                PlayerService.this.notifyUi();
                PlayerService.this.updateNotification();
            });
        }).start();
    }

    /** Keterangan kapan pemutaran akan berhenti; "Mati" kalau tidak ada timer. */
    public String sleepLabel() {
        // End-of-song mode wins over a timed stop. Remaining minutes round down with a floor of 1:
        // 150 s left shows "2 mnt lagi", 30 s left shows "1 mnt lagi".
        if (sleepEndOfSong) return "Akhir lagu";
        if (sleepAtMs > 0) {
            long m = Math.max(1, (sleepAtMs - System.currentTimeMillis()) / 60000);
            return m + " mnt lagi";
        }
        return "Mati";
    }

    /** minutes: menit sampai berhenti (0 = matikan timer). */
    public void setSleepMinutes(int minutes) {
        sleepEndOfSong = false; sleepMinutesSet = minutes;
        // Any pending stop is cancelled before the new one is posted, so only the latest timer
        // fires.
        sleepHandler.removeCallbacksAndMessages(null);
        if (minutes > 0) {
            sleepAtMs = System.currentTimeMillis() + minutes * 60000L;
            // minutes * 60000L forces long arithmetic, e.g. 30 gives 1,800,000 ms; when the post
            // fires it clears sleepAtMs and pauses.
            sleepHandler.postDelayed(() -> { sleepAtMs = 0; pause(); }, minutes * 60000L);
        } else {
            sleepAtMs = 0;
        }
        notifyUi();
    }
    /** Berhenti saat lagu yang sedang jalan habis. */
    public void setSleepEndOfSong() {
        // Cancels any timed stop; the completion handlers perform the actual stop when the track
        // ends.
        sleepAtMs = 0; sleepEndOfSong = true;
        sleepMinutesSet = 0;
        sleepHandler.removeCallbacksAndMessages(null);
        notifyUi();
    }
    public void clearSleep() {
        sleepAtMs = 0; sleepEndOfSong = false; sleepMinutesSet = 0;
        sleepHandler.removeCallbacksAndMessages(null);
        notifyUi();
    }

    /**
     * Saves the whole queue and current index; onCreate reads them back, clamping the index to the
     * restored queue.
     */
    void persistQueue() {
        if (store == null) store = new Store(this);
        store.saveQueue(queue, index);
    }

    /** Pindahkan lagu di antrean; index lagu yang berjalan ikut disesuaikan. */
    public void moveQueue(int from, int to) {
        // Positions refer to the current list; since remove shrinks it by one, any valid to is
        // still a legal insert position for add.
        if (from < 0 || to < 0 || from >= queue.size() || to >= queue.size()) return;
        Track t = queue.remove(from); queue.add(to, t);
        // The current index follows its track. With index 2, moving 0 to 3 shifts it left to 1,
        // and moving 4 to 1 shifts it right to 3.
        if (index == from) index = to;
        else if (from < index && to >= index) index--;
        else if (from > index && to <= index) index++;
        persistQueue(); notifyUi();
    }
    public void removeQueue(int i) {
        if (i < 0 || i >= queue.size()) return;
        queue.remove(i);
        // Removing an earlier track shifts the index down. Removing the current one plays whatever
        // now sits at that slot, or the new last track if it was at the end; an emptied queue
        // pauses with index -1.
        if (i < index) index--;
        else if (i == index) {
            if (queue.isEmpty()) { index = -1; pause(); }
            else { index = Math.min(index, queue.size() - 1); playCurrent(); }
        }
        persistQueue(); notifyUi();
    }
    public void playNext(Track t) {
        // With a negative index it sets index to 0 and starts playing; otherwise the track is
        // inserted directly after the current one.
        if (index < 0) { queue.add(t); index = 0; playCurrent(); }
        else queue.add(index + 1, t);
        notifyUi();
    }
    public void addToQueue(Track t) { queue.add(t); persistQueue(); notifyUi(); }
    /**
     * Trims from the end until index + 1 entries remain; with index -1 this empties the queue.
     */
    public void clearQueueUpcoming() {
        while (queue.size() > index + 1) queue.remove(queue.size() - 1);
        persistQueue(); notifyUi();
    }

    /** Pasang ekualiser & normalisasi volume pada sesi suara yang berjalan. */
    void applyEffects() {
        try {
            // Takes the session id from whichever engine is active; 0 means no engine exists yet,
            // so nothing is attached and the effects stay as they were.
            int sid = usePcm && pcm != null ? pcm.audioSessionId()
                    : (mp != null ? mp.getAudioSessionId() : 0);
            if (sid == 0) return;
            if (store == null) store = new Store(this);
            if (eq != null) { eq.release(); eq = null; }
            eq = new android.media.audiofx.Equalizer(0, sid);
            // Each band level comes from preference eq_band_0, eq_band_1 and so on, defaulting to
            // 0.
            eq.setEnabled(store.pref("eq_on", false));
            for (short b = 0; b < eq.getNumberOfBands(); b++)
                eq.setBandLevel(b, (short)store.prefI("eq_band_" + b, 0));
            if (loud != null) { loud.release(); loud = null; }
            if (store.pref("normalize", false)) {
                loud = new android.media.audiofx.LoudnessEnhancer(sid);
                loud.setTargetGain(300); // +3 dB
                loud.setEnabled(true);
            }
        } catch (Exception ignored) {}
    }

    /**
     * Lazily builds the effects; still null when no engine has a session or creating the equalizer
     * threw.
     */
    public android.media.audiofx.Equalizer equalizer() {
        if (eq == null) applyEffects();
        return eq;
    }

    /**
     * Started service only: binding returns null, so controls arrive through instance or through
     * start intents.
     */
    @Override public IBinder onBind(Intent i) { return null; }

    @Override public void onCreate() {
        super.onCreate();
        instance = this;
        installCrashHandler(this);
        audioMgr = (AudioManager) getSystemService(AUDIO_SERVICE);

        // kanal notifikasi (Android 8+)
        NotificationChannel ch = new NotificationChannel("oasis-play", "Oasis", NotificationManager.IMPORTANCE_LOW);
        ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(ch);

        // sesi media: supaya kontrol layar kunci works, dan tombol headset
        session = new MediaSession(this, "Oasis");
        // Lock-screen and headset controls map onto the same public methods the UI uses; stop only
        // pauses, so the queue is kept.
        session.setCallback(new MediaSession.Callback() {
            @Override public void onPlay() { resume(); }
            @Override public void onPause() { pause(); }
            @Override public void onSkipToNext() { next(); }
            @Override public void onSkipToPrevious() { prev(); }
            @Override public void onSeekTo(long pos) { seek(pos); }
            @Override public void onStop() { pause(); }
        });
        session.setActive(true);
        // pulihkan antrean terakhir tanpa langsung memutar
        try {
            if (store == null) store = new Store(this);
            java.util.List<Track> sq = store.savedQueue();
            // Restores the saved queue without playing; the saved index is clamped into range,
            // e.g. a saved 9 with four tracks becomes 3.
            if (!sq.isEmpty()) { queue = sq; index = Math.max(0, Math.min(sq.size() - 1, store.prefI("queue_index", 0))); }
        } catch (Exception ignored) {}

        // The service is promoted to foreground as soon as it is created, before any track plays.
        goForeground();
    }

    /** Tampilkan notifikasi dan jadikan layanan foreground (jenis pemutaran media). */
    void goForeground() {
        // Notification id 1 is reused by every later notify call, so updates replace the same
        // card; on API 29+ the media-playback service type is declared, and any failure is only
        // logged.
        try {
            foregroundStarted = true;
            if (Build.VERSION.SDK_INT >= 29)
                startForeground(1, buildNotification(), ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK);
            else startForeground(1, buildNotification());
        } catch (Exception e) { techLog("notif: " + e.getMessage()); }
    }

    /**
     * Notification buttons reach the service here as start intents carrying an action string (see
     * svcIntent). START_STICKY lets the system recreate the service with a null intent, which the
     * null check covers.
     */
    @Override public int onStartCommand(Intent ii, int flags, int startId) {
        goForeground();
        if (ii != null && ii.getAction() != null) {
            switch (ii.getAction()) {
                case "play": resume(); break;
                case "pause": pause(); break;
                case "next": next(); break;
                case "prev": prev(); break;
                case "repeat":
                    // Cycles off, repeat queue, repeat one, off, and persists the new value.
                    repeat = (repeat + 1) % 3;
                    if (store == null) store = new Store(this);
                    store.setPrefI("repeat", repeat);
                    notifyUi(); updateNotification(); break;
                case "like":
                    if (current() != null) {
                        if (store == null) store = new Store(this);
                        store.toggleLike(current());
                        notifyUi(); updateNotification();
                    }
                    break;
            }
        }
        return START_STICKY;
    }

    // ---- pengendali utama ----
    public Track current() { return (index >= 0 && index < queue.size()) ? queue.get(index) : null; }

    /**
     * Reports the PCM engine's position when that path is active, otherwise MediaPlayer's; 0 with
     * no player or when MediaPlayer throws in an invalid state.
     */
    public long position() {
        if (usePcm && pcm != null) return pcm.positionMs();
        try { return mp != null ? mp.getCurrentPosition() : 0; }
        catch (Exception e) { return 0; }
    }
    /**
     * Falls back in order: PCM duration, then MediaPlayer duration, then the track's stored
     * seconds; a 215 s track with no player yet reports 215000 ms, and no track reports 0.
     */
    public long duration() {
        Track t = current();
        if (usePcm && pcm != null && pcm.durationMs() > 0) return pcm.durationMs();
        try { if (mp != null && mp.getDuration() > 0) return mp.getDuration(); } catch (Exception ignored) {}
        return t != null ? t.durationSec * 1000L : 0;
    }

    /** Susun antrean baru dari daftar & index tertentu lalu mulai memutar. */
    public void playQueue(List<Track> list, int startAt) {
        // Copies the list, so later changes to the caller's list do not touch the queue; an
        // out-of-range startAt leaves current() null and playCurrentInternal returns without
        // playing.
        queue = new ArrayList<>(list);
        index = startAt;
        persistQueue();
        playCurrent();
    }

    /**
     * Entry point for starting a track fresh: position, restore offset, reconnect budget and focus
     * flag are all cleared. playCurrentAt, by contrast, keeps recoverAttempts and sets a restore
     * position.
     */
    void playCurrent() { lastPosMs = 0; restorePosMs = 0; recoverAttempts = 0; focusPaused = false; playCurrentInternal(); }

    /** Mulai memutar LAGU YANG SAMA dari detik tertentu — saat koneksi putus. */
    void playCurrentAt(long posMs) { restorePosMs = lastPosMs = Math.max(0, posMs); playCurrentInternal(); }

    /**
     * Shared by fresh starts and reconnects: it tears down both engines, bumps the generation, and
     * launches three independent threads for lyrics, cover and stream URL; only the stream thread
     * leads on to startPlayer.
     */
    void playCurrentInternal() {
        Track t = current();
        if (t == null) return;
        if (store == null) store = new Store(this);
        // lewati lagu eksplisit kalau disetel (selama masih ada lagu berikut)
        if (store.pref("hide_explicit", false)) {
            String tl = t.title.toLowerCase();
            // Skipping goes through playCurrent, which repeats this check, so a run of flagged
            // titles is skipped in one go; the last track in the queue plays even if flagged.
            if ((tl.contains("explicit") || t.title.contains("[E]")) && index + 1 < queue.size()) { index++; playCurrent(); return; }
        }
        // Must come before loadWave, which resets wave and waveKey for the new track.
        saveWave();    // simpan bentuk gelombang lagu sebelumnya
        final int genId = ++gen; // hasil fetch lagu lama diabaikan
        // The UI sees loading with no error until one of the engines reports it is prepared.
        loading = true; playing = false; error = null;
        loadWave(t);
        lyrics = null; coverBmp = null; candidates = null; candIdx = 0; triedCache = false; pcmFailed = false;
        playingTrack = t;
        // Releasing both engines before the URL is fetched stops the old track at once instead of
        // letting it play on while the new stream loads.
        if (pcm != null) { pcm.release(); pcm = null; }
        if (mp != null) { try { mp.release(); } catch (Exception ignored) {} mp = null; }
        notifyUi();
        updateNotification();

        // ambil lirik di latar
        new Thread(() -> {
            // Passes the store's lyricMapping for this track, or 0 when no store exists yet.
            Store st = store;
            Lyrics l = Lyrics.fetch(t, st != null ? st.lyricMapping(t) : 0L);
            // Lyrics for a track the user already moved past are discarded.
            if (genId != gen) return;
            lyrics = l; main(PlayerService.this::notifyUi);
        }).start();
        // unduh sampul album untuk notifikasi/layar kunci
        if (!t.cover.isEmpty()) {
            new Thread(() -> {
                try {
                    // Cover fetch with 6 s connect and 8 s read timeouts; an undecodable response
                    // gives null and leaves coverBmp unset.
                    java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL(t.cover).openConnection();
                    c.setConnectTimeout(6000); c.setReadTimeout(8000);
                    Bitmap b;
                    try (java.io.InputStream in = c.getInputStream()) { b = android.graphics.BitmapFactory.decodeStream(in); }
                    finally { c.disconnect(); }
                    if (genId != gen) return;
                    if (b != null) { coverBmp = b; main(() -> { updateNotification(); PlayerService.this.notifyUi(); }); }
                } catch (Exception ignored) {}
            }).start();
        }

        // ambil URL stream di latar, lalu pemutar disiapkan & dinyalakan
        new Thread(() -> {
            try {
                String url; Map<String, String> headers = new HashMap<>();
                if (!t.localUri.isEmpty()) {
                    url = t.localUri; // lagu unduhan — langsung dari penyimpanan
                } else {
                    // Only the first candidate is used now; the list is kept in candidates for
                    // tryNextCandidate and downloadThenPlay.
                    List<Innertube.Stream> found = Innertube.streamCandidates(t.videoId);
                    if (genId != gen) return; // sudah ganti lagu: daftar kandidat lagu baru jangan ditimpa
                    candidates = found;
                    Innertube.Stream s = candidates.get(0);
                    url = s.url;
                    // A user agent supplied by the candidate is preferred over the fixed default
                    // string.
                    headers.put("User-Agent", s.ua != null ? s.ua :
                            "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/131.0.0.0 Safari/537.36");
                    // A duration reported by the stream overwrites the track's, which duration()
                    // falls back to before a player knows its own.
                    if (s.durationSec > 0) t.durationSec = s.durationSec;
                }
                if (genId != gen) return; // sudah ganti lagu
                final String playUrl = url;
                // Player setup is posted to the main thread, where the engine callbacks also post
                // their work.
                main(() -> startPlayer(playUrl, headers, genId));
            } catch (Exception e) {
                if (genId != gen) return; main(() -> {
                // kalau sebelumnya sudah jalan lalu berhenti, sambungkan dari posisi terakhir
                techLog("stream fetch: " + e.getMessage() + " pos=" + lastPosMs);
                // Reconnecting needs more than 3 s of playback already behind it; a fetch that
                // fails before that shows ERR_FINAL straight away.
                if (lastPosMs > 3000 && recoverAttempts < 3) { scheduleRecover(genId, "stream fetch gagal"); return; }
                loading = false; playing = false; error = ERR_FINAL; notifyUi(); updateNotification();
            });
            }
        }).start();
    }

    /**
     * Always posts, even from the main thread, so the runnable runs later rather than inline.
     */
    void main(Runnable r) { new Handler(android.os.Looper.getMainLooper()).post(r); }

    /**
     * Siapkan pemutar: file lokal lewat MediaPlayer, stream jaringan dan file
     * cache unduhan lewat jalur PCM.
     */
    void startPlayer(final String url, final Map<String, String> headers, final int genId) {
        if (genId != gen) return;
        // stream jaringan & file cache unduhan → PCM
        boolean forcePcm = url.startsWith("http") || url.contains("oasis-stream-");
        if (forcePcm) { startPcm(url, headers, genId); return; }

        // Taking the MediaPlayer path clears its error flag and drops any PCM engine.
        usePcm = false; mpError = false;
        if (pcm != null) { pcm.release(); pcm = null; }
        if (url.startsWith("/")) scanWaveFile(url, genId);
        try {
            if (mp != null) mp.release();
            mp = new MediaPlayer();
            // Audio attributes are set before the data source and prepare, as MediaPlayer requires
            // them before preparing.
            mp.setAudioAttributes(new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA).setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build());
            if (url.startsWith("/")) mp.setDataSource(url);
            else if (url.startsWith("content://")) mp.setDataSource(this, Uri.parse(url));
            else mp.setDataSource(this, Uri.parse(url), headers);
            mp.setOnPreparedListener(pl -> {
                loading = false; applyEffects();
                // sambung dari posisi lama kalau ini hasil pemulihan
                if (restorePosMs > 0) {
                    // The seek is issued before start so playback resumes at the restored point,
                    // and restorePosMs is cleared so a later prepare starts at 0.
                    try { pl.seekTo((int) restorePosMs); } catch (Exception ignored) {}
                    techLog("mp pulih di pos=" + restorePosMs);
                    lastPosMs = restorePosMs; restorePosMs = 0;
                }
                // crossfade: nyalakan pelan, bukan langsung penuh
                if (store != null && store.pref("crossfade", false)) {
                    // With crossfade on, the player starts muted and fadeIn ramps it up to full
                    // volume.
                    pl.setVolume(0f, 0f); pl.start(); fadeIn(pl);
                } else pl.start();
                playing = true; notifyUi(); updateNotification();
            });
            mp.setOnCompletionListener(pl -> {
                // unexpectedEnd runs first, so a stream that stops early reconnects instead of
                // advancing; with repeat one, seek(0) plus resume replays the same prepared
                // player.
                if (unexpectedEnd(genId)) return;
                playing = false;
                // sleep timer "Akhir lagu": berhenti bersih di lagu ini,
                // jangan lanjut ke berikut seperti biasanya
                if (sleepEndOfSong) { sleepEndOfSong = false; notifyUi(); updateNotification(); return; }
                // urut ke berikut (kecuali sedang ulang 1 lagu)
                if (repeat == 2) { seek(0); resume(); return; }
                next();
            });
            mp.setOnErrorListener((pl, what, extra) -> {
                // Returning true marks the error as handled, so MediaPlayer does not also call the
                // completion listener.
                mpError = true;
                capturePos("mp error " + what + "/" + extra);
                // putus di tengah lagu: lanjutkan dari tempat berhenti
                if (lastPosMs > 3000 && recoverAttempts < 3) { scheduleRecover(genId, "mp error"); return true; }
                // coba kandidat stream berikut, atau unduh ke cache
                if (genId == gen && tryNextCandidate(genId, what, extra)) return true;
                // Reached only when no reconnect applies and tryNextCandidate found nothing left
                // to try.
                loading = false; playing = false; techLog("mediaplayer " + what + "/" + extra);
                error = ERR_FINAL; notifyUi(); updateNotification();
                return true;
            });
            // lagu bisa jeda buffering di tengah main — UI harus tahu
            mp.setOnInfoListener((pl, what, extra) -> {
                // Buffering events toggle loading while playing stays true, so the UI can show
                // buffering over a track that is still running.
                if (what == MediaPlayer.MEDIA_INFO_BUFFERING_START) loading = true;
                if (what == MediaPlayer.MEDIA_INFO_BUFFERING_END) loading = false;
                notifyUi();
                return true;
            });
            // A partial wake lock keeps the CPU running while the screen is off during playback.
            mp.setWakeMode(getApplicationContext(), android.os.PowerManager.PARTIAL_WAKE_LOCK);
            requestAudioFocus();
            // Returns immediately; playback begins in the prepared listener.
            mp.prepareAsync();
            goForeground();
        } catch (Exception e) {
            // A failure while building the player goes straight to ERR_FINAL without trying other
            // candidates.
            loading = false; playing = false;
            techLog("startPlayer: " + e.getMessage());
            error = ERR_FINAL; notifyUi();
        }
    }

    void startPcm(final String url, final Map<String, String> headers, final int genId) {
        // Each engine callback below posts its work to the main thread and checks the generation
        // there before touching any state.
        usePcm = true;
        if (!url.startsWith("http")) scanWaveFile(url, genId); // file lokal/unduhan: bentuk gelombang dipindai
        // cegah jalur MediaPlayer & PCM tumpang tindih berebut speaker
        if (mp != null) { try { mp.release(); } catch (Exception ignored) {} mp = null; }
        // A previous PCM engine is released before the new one replaces it.
        if (pcm != null) { pcm.release(); }
        pcm = new PcmEngine();
        loading = true; requestAudioFocus(); goForeground();
        final boolean isHttp = url.startsWith("http");
        // Stream metadata comes from the candidate in use; after a cache download the path is not
        // http, so only an .m4a extension supplies a mime type and other files pass null.
        Innertube.Stream s = candidates != null && candIdx < candidates.size()
                ? candidates.get(candIdx) : null;
        final long startAt = restorePosMs; // sambung dari posisi lama kalau ini pemulihan
        // mime and contentLength are passed only for http candidates; startAt carries the restore
        // offset to the engine.
        pcm.start(url, headers, (isHttp && s != null) ? s.mime : (url.endsWith(".m4a") ? "audio/mp4" : null),
                (isHttp && s != null) ? s.contentLength : 0, startAt, new PcmEngine.Cb() {
            @Override public void onPrepared() {
                main(() -> {
                    if (genId != gen) return;
                    // The restore offset becomes the last healthy position, and restorePosMs is
                    // cleared whether or not one was used.
                    if (startAt > 0) { techLog("pcm pulih di pos=" + startAt); lastPosMs = startAt; }
                    restorePosMs = 0;
                    loading = false; playing = true; error = null;
                    applyEffects();
                    if (store != null && store.pref("crossfade", false) && pcm != null) { pcm.setVolume(0f); fadeInPcm(); }
                    notifyUi(); updateNotification();
                    // The progress ticker is started from the PCM callbacks and PCM resume; it
                    // keeps lastPosMs fresh and detects stalls.
                    startProgressTicker();
                    prefetchNext();
                });
            }
            @Override public void onCompletion() {
                main(() -> {
                    if (genId != gen) return;
                    // PUTUS SENDIRI, bukan dihentikan: lanjutkan dari posisi terakhir
                    if (unexpectedEnd(genId)) return; playing = false;
                    // End-of-song sleep stops here without advancing and clears itself.
                    if (sleepEndOfSong) { sleepEndOfSong = false; notifyUi(); updateNotification(); return; }
                    if (repeat == 2) { seek(0); resume(); return; }
                    next();
                });
            }
            @Override public void onError(String msg) {
                main(() -> {
                    if (genId != gen) return;
                    capturePos("pcm error: " + msg);
                    // sudah sempat jalan: sambung dari posisi terakhir
                    if (lastPosMs > 3000 && recoverAttempts < 3) { scheduleRecover(genId, "pcm error"); return; }
                    // Order on PCM errors: reconnect if more than 3 s had played, otherwise
                    // download the http stream to cache once, otherwise try the next candidate,
                    // otherwise give up with pcmFailed set.
                    if (isHttp && !triedCache) { downloadThenPlay(genId, msg); return; }
                    // tryNextCandidate only writes what and extra into its log line, so 1/-31 just
                    // tags the entry.
                    if (tryNextCandidate(genId, 1, -31)) return;
                    loading = false; playing = false; pcmFailed = true;
                    techLog("pcm: " + msg + " itag=" + (candidates != null && candIdx < candidates.size() ? candidates.get(candIdx).itag : -1));
                    error = ERR_FINAL; notifyUi(); updateNotification();
                });
            }
        });
    }

    /**
     * Status texts shown through error: ERR_TRYING while another candidate or a cache download is
     * attempted, ERR_RECOVER while a reconnect is scheduled, ERR_FINAL once every fallback has
     * given up.
     */
    static final String ERR_TRYING = "Format lagu ini susah dibaca, lagi coba cara lain…";
    static final String ERR_RECOVER = "Koneksi putus sebentar, menyambung lagi dari posisi terakhir…";
    static final String ERR_FINAL = "Lagu ini belum bisa diputar di tablet ini. Coba lagu lain ya.";

    /**
     * Lagunya terhenti SENDIRI, bukan "lagu selesai". true kalau kejadian ini
     * sudah ditangani (sedang menyambung kembali) supaya tidak lanjut ke lagu
     * berikutnya.
     */
    boolean unexpectedEnd(int genId) {
        // Refreshes lastPosMs from the player first, so the check uses where playback actually
        // stopped.
        long at = position(), dur = duration();
        if (at > 0) lastPosMs = at;
        techLog("completion pos=" + at + " dur=" + dur);
        // Benar-benar selesai itu nempel di ujung. Berhenti lebih dari 4 dtk
        // sebelum ujung berarti terputus.
        if (dur > 0 && lastPosMs > 3000 && lastPosMs < dur - 4000 && recoverAttempts < 3) {
            // With a 200000 ms duration, stopping at 120000 ms is more than 4 s early, so with
            // attempts left it reconnects and returns true; stopping at 197500 ms counts as a real
            // end. Nothing under 3 s of playback ever reconnects.
            scheduleRecover(genId, "eos prematur");
            return true;
        }
        return false;
    }

    /**
     * Sambung ke lagu YANG SAMA dari posisi terakhir, dengan jeda yang makin
     * panjang tiap percobaan (1, 2, lalu 4 detik).
     */
    void scheduleRecover(final int genId, String why) {
        recoverAttempts++;
        // Attempt 1 waits 1 s, attempt 2 waits 2 s and any later one 4 s; callers schedule only
        // while attempts are below 3, so the 4 s delay is the third try.
        long delay = recoverAttempts == 1 ? 1000 : recoverAttempts == 2 ? 2000 : 4000;
        loading = true; playing = false; error = ERR_RECOVER;
        techLog("recover #" + recoverAttempts + " (" + why + ") dari pos=" + lastPosMs + " jeda=" + delay + "ms");
        notifyUi(); updateNotification();
        new Handler(android.os.Looper.getMainLooper()).postDelayed(() -> {
            // The generation and current() checks drop the retry if the track changed or the queue
            // emptied during the delay.
            if (genId != gen || current() == null) return; // ganti lagu meanwhile
            recoverStream(genId); // minta stream yang segar
        }, delay);
    }

    /** Minta kunci stream yang BARU, lalu sambung dari lastPosMs. */
    void recoverStream(final int genId) {
        final Track t = current(); if (t == null) return;
        // Local tracks skip the network and restart from the file at lastPosMs.
        if (!t.localUri.isEmpty()) { playCurrentAt(lastPosMs); return; }
        new Thread(() -> {
            try {
                List<Innertube.Stream> fresh = Innertube.streamCandidates(t.videoId, true);
                if (genId != gen) return; // ganti lagu selagi mengambil kunci baru
                main(() -> {
                    if (genId != gen) return;
                    // A new list restarts the whole fallback ladder: first candidate, cache
                    // download allowed again, both failure flags cleared.
                    candidates = fresh; candIdx = 0; triedCache = false; pcmFailed = false; mpError = false;
                    // Setting it here lets the restore offset reach whichever engine startPlayer
                    // picks.
                    restorePosMs = lastPosMs;
                    Innertube.Stream s = fresh.get(0);
                    Map<String,String> h = new HashMap<>();
                    h.put("User-Agent", s.ua != null ? s.ua :
                            "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/131.0.0.0 Safari/537.36");
                    techLog("recover stream segar itag=" + s.itag + " mulai pos=" + restorePosMs);
                    startPlayer(s.url, h, genId);
                });
            } catch (Exception e) {
                if (genId != gen) return; main(() -> {
                    if (genId != gen) return;
                    techLog("recover fetch gagal: " + e.getMessage());
                    // With attempts left another delayed retry is scheduled; otherwise the track
                    // is marked failed, so a later Play goes through resume and restarts it from
                    // lastPosMs.
                    if (recoverAttempts < 3) scheduleRecover(genId, "fetch segar gagal");
                    else { loading = false; playing = false; pcmFailed = true; error = ERR_FINAL; notifyUi(); updateNotification(); }
                });
            }
        }).start();
    }

    /** Ambil stream lagu berikut lebih dulu supaya lagu sesudah ini mulai tanpa nunggu. */
    void prefetchNext() {
        // Only the following network track is fetched; its result is not stored in this service.
        if (index + 1 >= queue.size()) return;
        final Track nt = queue.get(index + 1);
        if (nt == null || !nt.localUri.isEmpty() || nt.videoId.isEmpty()) return;
        new Thread(() -> {
            try { Innertube.streamCandidates(nt.videoId); } catch (Exception ignored) {}
        }).start();
    }

    /** Crossfade untuk jalur PCM: volume naik pelan saat lagu baru mulai. */
    void fadeInPcm() {
        // Raises volume by 0.1 every 120 ms, reaching full after about ten steps, roughly 1.2 s,
        // clamped at 1; v is a one-element array so the anonymous Runnable can update it.
        final float[] v = {0};
        final Handler h = new Handler(android.os.Looper.getMainLooper());
        h.postDelayed(new Runnable() { @Override public void run() {
            v[0] += 0.1f;
            if (pcm != null) pcm.setVolume(Math.min(1f, v[0]));
            if (v[0] < 1f) h.postDelayed(this, 120);
        }}, 120);
    }

    /**
     * Stream gagal diputar langsung: unduh ke cache sepotong-sepotong lewat
     * header Range, lalu putar dari file.
     */
    void downloadThenPlay(final int genId, String reason) {
        // Needs a candidate list, so tracks without network candidates never reach the download.
        if (candidates == null || candidates.isEmpty()) return;
        triedCache = true; loading = true;
        techLog("cache fallback: " + reason);
        error = ERR_TRYING;
        notifyUi();
        // Uses the current candidate, clamped to the last entry.
        final Innertube.Stream s = candidates.get(Math.min(candIdx, candidates.size() - 1));
        new Thread(() -> {
            // The cache file is named per stream itag, so a later download of the same itag
            // overwrites it; the oasis-stream- prefix is what makes startPlayer route it to
            // PCM.
            java.io.File f = new java.io.File(getCacheDir(), "oasis-stream-" + s.itag + ".bin");
            try (java.io.FileOutputStream fos = new java.io.FileOutputStream(f)) {
                final long total = s.contentLength; long at = 0;
                // unduh per potong 256 KB, tiap potong dicoba sampai 3 kali
                while (true) {
                    if (total > 0 && at >= total) break;
                    // The Range end is inclusive: with total 600000 and at 524288 the request is
                    // bytes=524288-599999; with no known length every chunk asks for a full 256
                    // KB.
                    long end = total > 0 ? Math.min(total, at + 256 * 1024) - 1 : at + 256 * 1024 - 1;
                    byte[] buf = null;
                    Exception last = null;
                    // Up to three tries per chunk, sleeping 300, 600, then 900 ms after each
                    // failure; the loop stops as soon as a chunk arrives.
                    for (int attempt = 0; attempt < 3 && buf == null; attempt++) try {
                        java.net.HttpURLConnection c = (java.net.HttpURLConnection)
                                new java.net.URL(s.url).openConnection();
                        c.setRequestProperty("User-Agent", s.ua != null ? s.ua :
                            "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/131.0.0.0 Safari/537.36");
                        c.setRequestProperty("Range", "bytes=" + at + "-" + end);
                        c.setConnectTimeout(10000); c.setReadTimeout(20000);
                        int code = c.getResponseCode();
                        // 206 is the normal ranged reply; a plain 200 is accepted only for the
                        // first chunk, where a whole-body answer still starts at byte 0.
                        if (code != 206 && !(code == 200 && at == 0))
                            throw new Exception("HTTP " + code);
                        java.io.InputStream in = c.getInputStream();
                        java.io.ByteArrayOutputStream bo = new java.io.ByteArrayOutputStream();
                        byte[] buf2 = new byte[65536]; int r;
                        while ((r = in.read(buf2)) > 0) bo.write(buf2, 0, r);
                        in.close(); c.disconnect();
                        buf = bo.toByteArray();
                    } catch (Exception e) { last = e; Thread.sleep(300 * (attempt + 1)); }
                    // All three tries failed: the last exception goes to the outer catch, which
                    // moves on to the next candidate.
                    if (buf == null) throw last;
                    if (buf.length == 0) break;
                    fos.write(buf); at += buf.length;
                    // The right side equals the number of bytes requested, so this stops on a
                    // short reply: at 0 with end 262143, a 100000-byte body ends the loop.
                    if (buf.length < end - at + buf.length + 1) break; // jawaban lebih pendek dari potongan = sudah di ujung
                }
                fos.close();
                // Under 1 KB counts as empty, and with a known total the file must match it
                // exactly; either failure sends control to the next candidate.
                if (f.length() < 1024) throw new Exception("unduhan kosong");
                // Lagu utuh? Berhenti sebelum akhir justru tak terasa: PCM menganggapnya tamat biasa.
                if (total > 0 && f.length() != total) throw new Exception("unduhan tidak utuh " + f.length() + "/" + total);
                if (genId != gen) return;
                main(() -> {
                    // Playback from the cached file resumes at the last healthy position, which is
                    // 0 if the track never played.
                    restorePosMs = lastPosMs;
                    startPcm(f.getAbsolutePath(), new java.util.HashMap<String, String>(), genId);
                });
            } catch (Exception e) {
                if (genId != gen) return; main(() -> {
                    techLog("cache download: " + e.getMessage());
                    // coba kandidat stream berikut
                    if (tryNextCandidate(genId, 1, -31)) return;
                    loading = false; playing = false;
                    error = ERR_FINAL; notifyUi(); updateNotification();
                });
            }
        }).start();
    }

    /** Coba stream kandidat berikut lalu unduh-dari-cache sebagai jurus terakhir. */
    boolean tryNextCandidate(final int genId, int what, int extra) {
        // Returns true when it started another attempt, telling callers to stop their own error
        // handling; moving to a new candidate allows one cache download for it again.
        if (candidates != null && candIdx + 1 < candidates.size()) {
            candIdx++; triedCache = false;
            final Innertube.Stream s = candidates.get(candIdx);
            loading = true;
            techLog("candidate " + candidates.get(candIdx - 1).itag + " gagal (" + what + "/" + extra + "), coba " + s.itag);
            error = ERR_TRYING; notifyUi();
            Map<String, String> h = new HashMap<>();
            h.put("User-Agent", s.ua != null ? s.ua :
                "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/131.0.0.0 Safari/537.36");
            restorePosMs = lastPosMs; // tersendat bukan "mulai dari awal lagi"
            main(() -> startPlayer(s.url, h, genId));
            return true;
        }
        // Past the last candidate, one cache download of the current candidate is tried for
        // network tracks; false means nothing is left.
        if (!triedCache && candidates != null && !candidates.isEmpty()
                && playingTrack != null && playingTrack.localUri.isEmpty()) {
            downloadThenPlay(genId, "fallback");
            return true;
        }
        return false;
    }

    // ---- fokus audio: notifikasi/telepon/app lain dan lagu tidak lagi tabrakan ----
    void requestAudioFocus() {
        // Requested again each time a player starts. A full or transient loss pauses only if
        // playing, and only a later focus gain after such a pause resumes; losses that allow
        // ducking are ignored.
        try {
            if (audioMgr == null) return;
            AudioFocusRequest req = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                    .setAudioAttributes(new AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_MEDIA)
                            .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build())
                    .setOnAudioFocusChangeListener(ch -> {
                        if (ch == AudioManager.AUDIOFOCUS_LOSS
                                || ch == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) {
                            if (playing) { focusPaused = true; capturePos("audio focus hilang"); pause(); }
                        } else if (ch == AudioManager.AUDIOFOCUS_GAIN && focusPaused) {
                            focusPaused = false; // fokus balik, lanjut di tempat tadi
                            techLog("audio focus balik, resume pos=" + lastPosMs);
                            resume();
                        }
                    }).build();
            audioMgr.requestAudioFocus(req);
        } catch (Exception ignored) {}
    }

    public void resume() {
        focusPaused = false;
        try {
            // gagal/mati mendadak DAN tahu di mana berhentinya → sambung dari situ
            if (current() != null && (pcmFailed || mpError)) {
                // After a hard failure the track is rebuilt from lastPosMs with a fresh reconnect
                // budget rather than restarting the dead engine.
                recoverAttempts = 0;
                techLog("resume sesudah gagal dari pos=" + lastPosMs);
                playCurrentAt(lastPosMs);
            }
            else if (usePcm && pcm != null && !playing) {
                // A successful PCM resume restarts the ticker, which stops itself whenever playing
                // turns false.
                if (pcm.resume()) {
                    playing = true; error = null; techLog("resume pcm pos=" + position());
                    startProgressTicker();
                } else {
                    // thread-nya keburu mati; tombol Play mestinya menghidupkan,
                    // bukan cuma mengubah ikonnya
                    recoverAttempts = 0; techLog("resume: thread pcm mati, recover pos=" + lastPosMs);
                    playCurrentAt(lastPosMs);
                }
            }
            else if (usePcm && pcm == null && current() != null) {
                // PCM was the active path but its engine is gone, so the track is rebuilt at
                // lastPosMs.
                recoverAttempts = 0; playCurrentAt(lastPosMs);
            }
            else if (mp != null && !playing) { mp.start(); playing = true; error = null; techLog("resume mp pos=" + position()); }
            else if (current() != null && mp == null && !usePcm) {
                // No engine prepared yet, e.g. after onCreate restored a queue: this starts the
                // restored track at lastPosMs, which is 0 then.
                recoverAttempts = 0; playCurrentAt(lastPosMs);
            }
        } catch (Exception e) {
            // jangan menyerah: sambung dari posisi terakhir kalau masih ada lagu
            techLog("resume: " + e.getMessage() + " pos=" + lastPosMs);
            // Any exception while resuming still rebuilds from the last position when a track
            // exists.
            if (current() != null) { recoverAttempts = 0; playCurrentAt(lastPosMs); }
            else error = ERR_FINAL;
        }
        notifyUi(); updateNotification();
    }

    /**
     * Saves the waveform and position before pausing; calling it while not playing changes nothing
     * but the UI and notification refresh.
     */
    public void pause() {
        saveWave();
        capturePos("pause");
        try {
            if (usePcm && pcm != null && playing) { pcm.pause(); playing = false; }
            else if (mp != null && playing) { mp.pause(); playing = false; }
        } catch (Exception e) { playing = false; }
        notifyUi(); updateNotification();
    }

    public void toggle() { if (playing) pause(); else resume(); }

    /** Volume naik pelan selama beberapa detik saat lagu baru mulai. */
    void fadeIn(final MediaPlayer pl) {
        // Same 0.1-per-120 ms ramp as fadeInPcm; it stops quietly once setVolume throws, e.g. on a
        // released player.
        final float[] v = {0f};
        final Handler h = new Handler(android.os.Looper.getMainLooper());
        h.postDelayed(new Runnable() { @Override public void run() {
            v[0] += 0.1f;
            try { pl.setVolume(Math.min(1f, v[0]), Math.min(1f, v[0])); } catch (Exception e) { return; }
            if (v[0] < 1f) h.postDelayed(this, 120);
        }}, 120);
    }

    public void next() {
        // mode acak: lompat ke lagu acak lain
        if (shuffle && queue.size() > 1) {
            // Redraws until the pick differs from index, so shuffle never replays the current
            // track; the size check guarantees another track exists.
            int r; do { r = new java.util.Random().nextInt(queue.size()); } while (r == index);
            index = r; playCurrent(); return;
        }
        // Without shuffle: next slot, else wrap to 0 with repeat-all, else radio, else stop.
        if (index + 1 < queue.size()) { index++; playCurrent(); }
        else if (repeat == 1 && !queue.isEmpty()) { index = 0; playCurrent(); }
        // sudah di lagu terakhir: kalau radio otomatis nyala, lanjutkan dengan
        // lagu-lagu sejenis alih-alih berhenti
        else if (store != null && store.pref("autoplay", true) && current() != null && !current().videoId.isEmpty()) {
            // Radio tracks are appended after the existing queue and playback jumps to the first
            // of them.
            final Track seed = current();
            loading = true; notifyUi();
            new Thread(() -> {
                try {
                    List<Track> more = Innertube.radio(seed.videoId);
                    main(() -> {
                        int first = queue.size();
                        queue.addAll(more);
                        index = first; playCurrent();
                    });
                } catch (Exception e) {
                    main(() -> { loading = false; playing = false; techLog("radio: " + e.getMessage()); error = "Radio lagu sejenis lagi tidak bisa dimuat."; notifyUi(); updateNotification(); });
                }
            }).start();
        }
        else { playing = false; notifyUi(); updateNotification(); }
    }
    public void prev() {
        // Past 3 s the current track restarts; within the first 3 s it steps back one slot, and on
        // the first track nothing happens.
        if (position() > 3000) { seek(0); return; }
        if (index > 0) { index--; playCurrent(); }
    }
    public void seek(long ms) {
        // Recording the target first means a reconnect right after a seek resumes at the new spot;
        // MediaPlayer is skipped while mpError is set.
        lastPosMs = Math.max(0, ms); // geser posisi memang disengaja
        techLog("seek ke pos=" + ms);
        try {
            if (usePcm && pcm != null) pcm.seek(ms);
            else if (mp != null && !mpError) mp.seekTo((int) ms);
        } catch (Exception ignored) {}
        notifyUi(); updateNotification();
    }

    // ---- memberi tahu UI & notifikasi ----
    void notifyUi() { updateSession(); if (listener != null) listener.onState(); }

    void updateSession() {
        // Does nothing without a current track. A speed of 1 or 0 lets the system advance the
        // lock-screen position itself between updates.
        Track t = current(); if (t == null) return;
        MediaMetadata.Builder mb = new MediaMetadata.Builder()
                .putString(MediaMetadata.METADATA_KEY_TITLE, t.title)
                .putString(MediaMetadata.METADATA_KEY_ARTIST, t.artist)
                .putString(MediaMetadata.METADATA_KEY_ALBUM, t.album)
                .putLong(MediaMetadata.METADATA_KEY_DURATION, duration());
        if (coverBmp != null) mb.putBitmap(MediaMetadata.METADATA_KEY_ALBUM_ART, coverBmp); // layar kunci
        session.setMetadata(mb.build());
        int st = playing ? PlaybackState.STATE_PLAYING : (loading ? PlaybackState.STATE_BUFFERING : PlaybackState.STATE_PAUSED);
        session.setPlaybackState(new PlaybackState.Builder()
                .setActions(PlaybackState.ACTION_PLAY | PlaybackState.ACTION_PAUSE
                        | PlaybackState.ACTION_SKIP_TO_NEXT
                        | PlaybackState.ACTION_SKIP_TO_PREVIOUS | PlaybackState.ACTION_SEEK_TO)
                .setState(st, position(), playing ? 1f : 0f).build());
    }

    PendingIntent svcIntent(String action) {
        Intent i = new Intent(this, PlayerService.class).setAction(action);
        // The action's hash is the request code, so each action gets its own PendingIntent;
        // FLAG_IMMUTABLE is required for PendingIntents on newer Android versions.
        return PendingIntent.getService(this, action.hashCode(), i, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /** Warna utama sampul untuk latar notifikasi. */
    int coverColor() { return CoverColor.fromBitmap(coverBmp); }

    /** Gradasi warna latar kartu: pekat di kiri, memudar ke kanan. */
    Bitmap cardFade(int color, int w, int h) {
        // Fills the bitmap with one horizontal gradient of the given color built from 25 stops.
        Bitmap out = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(out);
        final int stops = 25; // smoothstep: pudar penuh di 72% lebar
        int[] colors = new int[stops]; float[] at = new float[stops];
        for (int i = 0; i < stops; i++) {
            float u = i / (stops - 1f);
            at[i] = u;
            float s = Math.max(0f, Math.min(1f, u / 0.72f));
            // Alpha follows smoothstep: s = u / 0.72 clamped to 0..1, alpha = 1 - s²(3 - 2s). At u
            // = 0.36, s = 0.5 and alpha is 0.5, stored as 127; from u = 0.72 on alpha is 0.
            float v = 1f - s * s * (3f - 2f * s);
            // The computed alpha goes into the top byte, and the 0xFFFFFF mask discards the
            // color's own alpha.
            colors[i] = ((int)(v * 255) << 24) | (color & 0xFFFFFF);
        }
        Paint p = new Paint();
        p.setShader(new android.graphics.LinearGradient(0, 0, w, 0, colors, at, Shader.TileMode.CLAMP));
        canvas.drawRect(0, 0, w, h, p);
        return out;
    }

    /** Sampul bujur sangkar, sudut sisi kanan membulat. */
    Bitmap squareCover(Bitmap src, int size, float rxPx) {
        Bitmap out = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(out);
        Path p = new Path();
        float[] r = {0,0, rxPx,rxPx, rxPx,rxPx, 0,0}; // hanya sisi kanan membulat
        p.addRoundRect(new RectF(0,0,size,size), r, Path.Direction.CW);
        canvas.clipPath(p);
        // Center crop: scale by the larger ratio so the shorter side fills size. A 640×480 source
        // into 216 scales by 0.45 to 288×216 and is drawn at x = -36.
        float sc = Math.max(size / (float) src.getWidth(), size / (float) src.getHeight());
        int w = Math.round(src.getWidth() * sc), h = Math.round(src.getHeight() * sc);
        canvas.drawBitmap(Bitmap.createScaledBitmap(src, w, h, true),
                (size - w) / 2f, (size - h) / 2f, new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));
        return out;
    }

    /**
     * Gambar timeline notifikasi jadi bitmap: "Gelombang mengalir" berupa
     * lapis-lapis gelombang dari bentuk lagu asli, gaya lain berupa 90 batang.
     * Bagian yang sudah dilewati berwarna, sisanya buram.
     */
    Bitmap waveBitmap(String style, float prog, int h) {
        final int w = 720;
        Bitmap bg = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(bg);
        Paint P = new Paint(Paint.ANTI_ALIAS_FLAG);

        // Slots may still be -1; both drawing styles treat those as unknown.
        float[] peaks = wavePeaks(); // bentuk ASLI lagu → amplop suaranya

        if (style.equals("Gelombang mengalir")) {
            // amplop: rata-rata puncak per kolom, dipangkatkan 0.7
            final int n = 110; // kolom: cukup halus, dan biaya gambarnya murah
            float[] amp = new float[n];
            for (int i = 0; i < n; i++) {
                // Each of 110 columns averages up to nine nearby known peaks; an average of 0.5
                // becomes (0.8)^0.7 ≈ 0.86, and a column with no known peaks gets 0.12.
                int p = peaks.length * i / n, cnt = 0; float s = 0;
                for (int k = -4; k <= 4; k++) { int j = p + k;
                    if (j >= 0 && j < peaks.length && peaks[j] >= 0) { s += peaks[j]; cnt++; } }
                amp[i] = cnt > 0 ? Math.min(1f, (float) Math.pow(Math.max(0.05f, s / cnt) * 1.6f, 0.7f)) : 0.12f;
            }
            // Two passes of a 1-2-1 weighted average, with the ends clamped to their own values.
            for (int pass = 0; pass < 2; pass++) { // haluskan amplop
                float[] tmp = new float[n];
                for (int i = 0; i < n; i++)
                    tmp[i] = (amp[Math.max(0, i - 1)] + 2f * amp[i] + amp[Math.min(n - 1, i + 1)]) / 4f;
                amp = tmp;
            }

            // Animation phase comes from the playback position, so the shapes only move while the
            // position advances.
            double t = position() / 1000.0;
            // kecepatan gelombang ikut tempo lagu (bpm dari PCM)
            float bpmNow = pcm != null ? pcm.bpm : 0;
            // Speed follows tempo: 90 bpm gives 1, 120 bpm about 1.33, clamped to 0.5..2; below 40
            // bpm or without a PCM engine it stays 1.
            float speed = bpmNow >= 40 ? Math.max(0.5f, Math.min(2.0f, bpmNow / 90f)) : 1f;
            // 4 lapis gelombang
            int[] layer = {0xFF2D7DFF, 0xFF7A5CFF, 0xFF14919B, 0xFF3ED6C5};
            float[] heightFac = {1.0f, 0.78f, 0.6f, 0.42f};

            // Drawn twice with complementary clips, so the played part and the unplayed part get
            // different alphas from the same paths.
            for (int half = 0; half < 2; half++) { // depan & belakang progres
                c.save();
                if (half == 0) c.clipRect(prog * w, 0, w, h); // di depan progres
                else           c.clipRect(0, 0, prog * w, h); // di belakangnya
                for (int L = 0; L < 4; L++) {
                    Path path = new Path();
                    double layerMul = 2.1 + L * 0.75;
                    double tt = t * speed * (1.1 + L * 0.45) + L * 1.9;
                    // Each layer is one closed path: the top edge left to right, then the bottom
                    // edge right to left.
                    for (int side = 0; side < 2; side++) { // tepi atas maju, tepi bawah balik
                        for (int i = 0; i < n; i++) {
                            int idx = side == 0 ? i : n - 1 - i;
                            float x = w * idx / (n - 1f);
                            // norm tapers the band toward both ends, from 1 in the middle to 0.22
                            // at the edges; wob adds a moving ripple between 0.52 and 1.
                            double norm = Math.pow(Math.sin(Math.PI * idx / (n - 1f)), 0.4) * 0.78 + 0.22;
                            double wob = Math.abs(Math.sin(tt + layerMul * 2 * Math.PI * idx / (n - 1f))) * 0.48 + 0.52;
                            float envH = Math.max(1f, (float) (amp[idx] * norm * wob * h * 0.46f * heightFac[L]));
                            // Moves the band's center line up or down by at most 7% of the height
                            // times the column amplitude.
                            float y = h / 2f + (float) (Math.sin(tt * 0.8 + layerMul * 0.6 * 2 * Math.PI * idx / (n - 1f)) * h * 0.07f * amp[idx]);
                            if (side == 0) envH = -envH;
                            y += envH;
                            if (side == 0 && i == 0) path.moveTo(x, y); else path.lineTo(x, y);
                        }
                    }
                    path.close();
                    P.setStyle(Paint.Style.FILL);
                    // bagian yang sudah dilewati lebih pekat
                    int layerAlpha = half == 1 ? (105 + L * 16) : (30 + L * 7);
                    P.setColor((layerAlpha << 24) | (layer[L] & 0xFFFFFF));
                    c.drawPath(path, P);
                }
                c.restore();
            }
            // garis tengah tipis
            P.setStyle(Paint.Style.STROKE); P.setStrokeWidth(2f); P.setColor(0x663ED6C5);
            c.drawLine(0, h/2f, w, h/2f, P);
            // bagian yang sudah dilewati
            P.setColor(0xFF3ED6C5);
            c.drawLine(0, h/2f, w * prog, h/2f, P);
            return bg;
        }

        // Batang: "Garis-garis" rata bawah, gaya lain rata tengah
        boolean thin = style.equals("Garis-garis");
        // Bars sample the 160 peaks by index, e.g. bar 45 reads peak 80; an unknown peak draws a 3
        // px stub.
        final int bars = 90;
        float bw = w / (float) bars, gap = 0.22f * bw;
        for (int i = 0; i < bars; i++) {
            int pi = peaks.length * i / bars;
            float hp = peaks[pi] < 0 ? 3 : Math.max(3, peaks[pi] * (h - 4));
            // A bar counts as played when its center lies at or before the progress fraction.
            boolean past = (i + 0.5f) / bars <= prog;
            P.setColor(past ? 0xFF3ED6C5 : 0x66FFFFFF); // yang sudah lewat berwarna, sisanya buram
            float x0 = i * bw + gap, x1 = (i + 1) * bw - gap;
            if (thin) c.drawRoundRect(x0, h - hp, x1, h, 2, 2, P);
            else c.drawRoundRect(x0, (h - hp) / 2, x1, (h + hp) / 2, 2, 2, P);
        }
        return bg;
    }

    /**
     * Minutes are not wrapped into hours: 3725000 ms prints 62:05, and negative input prints 0:00.
     */
    static String fmtTime(long ms) {
        long s = Math.max(0, ms / 1000);
        return (s / 60) + ":" + String.format("%02d", s % 60);
    }

    /**
     * Bangun tampilan kartu notifikasi lewat RemoteViews: latar berwarna,
     * sampul, timeline dan tombol kendali.
     */
    RemoteViews cardView(int layout, Track t, int col, boolean expanded) {
        // buildNotification calls this twice per build, collapsed and expanded, and both calls
        // share the cached bitmaps.
        RemoteViews rv = new RemoteViews(getPackageName(), layout);
        rv.setInt(R.id.notif_bg, "setColorFilter", col);

        // bitmap latar & sampul hanya digambar ulang saat warna atau sampul berubah
        if (notifCacheColor != col || notifCacheCover != coverBmp) {
            notifCacheColor = col; notifCacheCover = coverBmp;
            fadeExp = cardFade(col, 504, 504); fadeCol = cardFade(col, 216, 216);
            coverExp = coverBmp != null ? squareCover(coverBmp, 504, 72) : null;
            coverCol = coverBmp != null ? squareCover(coverBmp, 216, 72) : null;
        }
        rv.setImageViewBitmap(R.id.notif_fade, expanded ? fadeExp : fadeCol);
        if (coverBmp != null) rv.setImageViewBitmap(R.id.notif_cover, expanded ? coverExp : coverCol);
        else rv.setImageViewResource(R.id.notif_cover, R.drawable.logo_wave);

        rv.setTextViewText(R.id.notif_title, t != null ? t.title : "Oasis");
        rv.setTextViewText(R.id.notif_artist, t != null ? t.artist : "Open Audio Streaming & Internal Songs");
        if (expanded) rv.setTextViewText(R.id.notif_app, "Oasis" + (t != null && !t.album.isEmpty() ? " · " + t.album : ""));

        long d = duration(), p = position();
        // Progress is scaled to 0..1000, e.g. 90 s of 240 s gives 375.
        rv.setProgressBar(R.id.notif_progress, 1000, d > 0 ? (int) Math.min(1000, p * 1000 / d) : 0, false);
        // gaya "Garis" pakai progress bar biasa, gaya lain digambar jadi bitmap
        if (store == null) store = new Store(this);
        String tl = store.prefS("timeline_style", "Gelombang mengalir");
        boolean wave = !tl.equals("Garis");
        rv.setViewVisibility(R.id.notif_progress, wave ? View.GONE : View.VISIBLE);
        rv.setViewVisibility(R.id.notif_wave, wave ? View.VISIBLE : View.GONE);
        // The bitmap gets the 0..1 progress fraction and is 56 px tall when expanded, 40 px when
        // collapsed.
        if (wave) rv.setImageViewBitmap(R.id.notif_wave, waveBitmap(tl, d > 0 ? (float) p / d : 0, expanded ? 56 : 40));
        if (expanded) {
            rv.setTextViewText(R.id.notif_pos, fmtTime(p));
            rv.setTextViewText(R.id.notif_dur, fmtTime(d));
        }

        // tombol putar + ganti ikon sesuai lagi-jalan-atau-jeda
        rv.setImageViewResource(R.id.btn_play, playing ? R.drawable.ic_pause : R.drawable.ic_play);
        int[] btns = {R.id.btn_prev, R.id.btn_play, R.id.btn_next};
        // The middle button's action follows the current state: pause while playing, play
        // otherwise.
        String[] acts = {"prev", playing ? "pause" : "play", "next"};
        for (int i = 0; i < 3; i++) {
            rv.setInt(btns[i], "setColorFilter", 0xFFFFFFFF);
            rv.setOnClickPendingIntent(btns[i], svcIntent(acts[i]));
        }
        if (expanded) {
            if (store == null) store = new Store(this);
            // Like and repeat controls appear only on the expanded card; both send start intents
            // handled in onStartCommand.
            boolean liked = t != null && store.isLiked(t);
            rv.setImageViewResource(R.id.btn_heart, liked ? R.drawable.ic_heart_fill : R.drawable.ic_heart);
            rv.setInt(R.id.btn_heart, "setColorFilter", liked ? 0xFFF2C078 : 0xFFFFFFFF);
            rv.setOnClickPendingIntent(R.id.btn_heart, svcIntent("like"));
            rv.setImageViewResource(R.id.btn_repeat, repeat == 2 ? R.drawable.ic_repeat_one : R.drawable.ic_repeat);
            rv.setInt(R.id.btn_repeat, "setColorFilter", repeat != 0 ? 0xFF3ED6C5 : 0xB3FFFFFF);
            rv.setOnClickPendingIntent(R.id.btn_repeat, svcIntent("repeat"));
        }
        return rv;
    }

    /**
     * Rebuilt in full on every update, including once a second from the ticker, so cardView and
     * waveBitmap each run twice per tick.
     */
    Notification buildNotification() {
        Track t = current();
        PendingIntent open = PendingIntent.getActivity(this, 0,
                new Intent(this, MainActivity.class), PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

        int col = coverColor(); // warna kartu mengikuti sampul
        // The notification is marked ongoing only while playing; priority drops to MIN when the
        // notifications preference is off.
        Notification.Builder b = new Notification.Builder(this, "oasis-play")
                .setSmallIcon(R.drawable.ic_music)
                .setContentTitle(t != null ? t.title : "Oasis")
                .setContentText(t != null ? t.artist : "Open Audio Streaming & Internal Songs")
                .setContentIntent(open).setVisibility(Notification.VISIBILITY_PUBLIC)
                .setPriority(new Store(this).pref("notifications", true) ? Notification.PRIORITY_LOW : Notification.PRIORITY_MIN)
                .setColor(col).setOngoing(playing)
                .setStyle(new Notification.DecoratedCustomViewStyle())
                .setCustomContentView(cardView(R.layout.notif_collapsed, t, col, false))
                .setCustomBigContentView(cardView(R.layout.notif_expanded, t, col, true));
        if (coverBmp != null) b.setLargeIcon(coverBmp);
        return b.build();
    }

    // ticker pembaru progres (tanpa ini bar timeline di notifikasi membeku)
    Handler progressHandler = new Handler(android.os.Looper.getMainLooper());
    /**
     * Prevents a second ticker chain from starting; the Runnable clears it whenever it stops
     * itself.
     */
    boolean tickerOn = false;
    /**
     * tickPos is the previous tick's position (-1 for none yet), stallSecs counts consecutive
     * ticks without movement, and tickCount spaces checkpoint log lines ten ticks apart.
     */
    long tickPos = -1; int stallSecs = 0, tickCount = 0;
    void startProgressTicker() {
        if (tickerOn) return;
        tickerOn = true;
        progressHandler.postDelayed(new Runnable() { @Override public void run() {
            // The chain ends when playback pauses or no track is current, and a later
            // startProgressTicker begins a new one.
            if (!playing || current() == null) { tickerOn = false; tickPos = -1; stallSecs = 0; return; }
            // jurus anti-putus: simpan posisi terakhir yang sehat TIAP detik
            long pos = position(), dur = duration();
            if (pos > 0) lastPosMs = pos;
            // checkpoint berkala: kalau proses mati tanpa pamit,
            // ini catatan terakhir yang sempat ditulis
            if (++tickCount % 10 == 0) techLog("checkpoint pos=" + pos + " dur=" + dur + " stall=" + stallSecs);
            // posisi tidak bergerak padahal sedang main = lagu tersangkut
            if (tickPos >= 0 && Math.abs(pos - tickPos) < 200
                    && (dur <= 0 || pos < dur - 2000)) {
                // Under 200 ms of movement in a second counts as stuck, except in the last 2 s of
                // a track; a position frozen at 61000 ms shows loading after three ticks and
                // reconnects after twenty.
                stallSecs++;
                if (stallSecs == 3) { loading = true; notifyUi(); }
                // 20 dtk macet: sambung ulang dengan stream segar
                if (stallSecs >= 20 && recoverAttempts < 3) { stallSecs = 0; tickPos = -1;
                    // Uses the current gen because the ticker holds no generation of its own; the
                    // chain ends here, and the PCM prepared callback starts a new one after
                    // recovery.
                    scheduleRecover(gen, "stall 20dtk"); tickerOn = false; return; }
            } else {
                // Movement clears the loading flag only when this stall had set it, i.e. after at
                // least three stuck ticks.
                if (stallSecs >= 3 && loading) { loading = false; notifyUi(); }
                stallSecs = 0;
            }
            tickPos = pos;
            // Reposting the notification each second is what moves its timeline forward.
            try { ((NotificationManager) getSystemService(NOTIFICATION_SERVICE))
                    .notify(1, buildNotification()); } catch (Exception ignored) {}
            updateSession();
            progressHandler.postDelayed(this, 1000);
        }}, 1000);
    }

    void updateNotification() {
        updateSession();
        // Before the first foreground promotion it promotes instead of notifying, which shows the
        // same notification id.
        if (!foregroundStarted) goForeground();
        else try { ((NotificationManager) getSystemService(NOTIFICATION_SERVICE))
                    .notify(1, buildNotification()); } catch (Exception ignored) {}
    }

    @Override public void onDestroy() {
        // stopForeground(true) also removes the notification before the engines and the session
        // are released.
        try { stopForeground(true); } catch (Exception ignored) {}
        if (mp != null) mp.release();
        if (pcm != null) pcm.release();
        if (eq != null) eq.release();
        if (loud != null) loud.release();
        if (session != null) session.release();
        instance = null;
        super.onDestroy();
    }
}
