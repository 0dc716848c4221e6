/*
 * Layar utama: cari & putar, kendali pemutar, antrean, lirik, pengaturan, pembuat playlist dan
 * video. Semua kendali memanggil PlayerService.instance; layar digambar ulang tiap onState dan
 * tiap setengah detik selama terlihat.
 */
package id.quadevik.oasis;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

/**
 * Holds no playback state of its own. Every control reaches PlayerService.instance through svc(),
 * and render() copies the service's state into the views. The queue list is rebuilt only when its
 * rows stop matching the service's queue.
 */
public class MainActivity extends Activity {

    /** Dialog berjudul dengan satu isi; dipakai semua pemilih. */
    public static class OasisDialog extends Dialog {
        /**
         * Callers keep the returned dialog so a picked option can dismiss it.
         */
        public OasisDialog(Context c, String title, View content) {
            super(c);
            setTitle(title);
            setContentView(content);
        }
    }

    /** Menaikkan alpha tampilan ke 1 dalam langkah kecil, lalu memanggil selesai. */
    public static class SmoothFade {
        final View view;
        /**
         * Alpha is set to 0 here, so the layer is invisible from the moment it is added until
         * start() runs.
         */
        public SmoothFade(View v) { view = v; v.setAlpha(0f); }
        public void start(Runnable done) {
            // The 600 ms animation runs done through withEndAction, which is only after the fade
            // reaches full opacity.
            view.animate().alpha(1f).setDuration(600).withEndAction(done).start();
        }
    }

    /** Gambar memenuhi tampilan dengan titik fokus (0..1) tetap terlihat, bukan selalu di tengah. */
    public static class FocalImageView extends ImageView {
        /**
         * 0.35 aims to put the point 35% of the way down the image at the vertical middle of the
         * view.
         */
        public float focusY = 0.35f;
        public FocalImageView(Context c) { super(c); setScaleType(ScaleType.MATRIX); }
        /**
         * The matrix is recalculated each time layout gives new bounds. Nothing happens without a
         * drawable or with a zero-size frame.
         */
        @Override protected boolean setFrame(int l, int t, int r, int b) {
            boolean changed = super.setFrame(l, t, r, b);
            if (getDrawable() != null && r > l && b > t) {
                float dw = getDrawable().getIntrinsicWidth(), dh = getDrawable().getIntrinsicHeight();
                // The larger of the two ratios makes the image cover both width and height. For
                // example, a 1080x320 view with a 500x500 image gives max(2.16, 0.64) = 2.16, so
                // the image is drawn at 1080x1080.
                float sc = Math.max((r - l) / dw, (b - t) / dh);
                Matrix m = new Matrix();
                m.setScale(sc, sc);
                // The horizontal offset centres the image. The vertical offset puts the focus
                // point at mid-height, clamped so the image bottom never rises above the view's
                // bottom and its top never drops below the view's top. With the example above: 160
                // - 1080*0.35 = -218, max(320-1080, -218) = -218, min(0, -218) = -218, so the
                // image moves up 218 px.
                m.postTranslate(((r - l) - dw * sc) / 2f, Math.min(0, Math.max((b - t) - dh * sc, (b - t) / 2f - dh * sc * focusY)));
                setImageMatrix(m);
            }
            return changed;
        }
    }

    Store store;
    final Handler ui = new Handler(Looper.getMainLooper());
    LinearLayout hero, results, queueBox, eqBox;
    TextView now, lyricLine, status;
    Button playBtn, shuffleBtn, repeatBtn, likeBtn;
    SeekBar seek;
    EditText query;
    SurfaceView videoView;
    /**
     * Created by startVideo, released when a new video starts and in onDestroy.
     */
    VideoEngine video = null;
    /**
     * Holds the candidates from the latest lyrics search; onChoicePicked reads the picked one by
     * its index.
     */
    List<Lyrics.Candidate> lyricChoices = new ArrayList<>();
    /** Naik tiap lagu baru di hero; lapisan yang gambarnya datang terlambat dibuang. */
    int heroIndex = 0;
    /**
     * Compared by reference in render, so any different Track object counts as a new song, even
     * for the same key.
     */
    Track heroTrack = null;
    /**
     * Makes sure the saved shuffle and repeat modes are pushed to the service only once per
     * activity.
     */
    boolean attached = false;
    /**
     * One builder for the whole activity; buildPlaylist resets it before filling in new choices.
     */
    final PlaylistBuilder builder = new PlaylistBuilder();

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        store = new Store(this);
        // The service starts asynchronously, so PlayerService.instance can still be null during
        // the first renders; every control therefore checks svc() for null.
        startForegroundService(new Intent(this, PlayerService.class));
        LinearLayout root = column();

        hero = new LinearLayout(this);
        hero.setOrientation(LinearLayout.VERTICAL);
        hero.setBackgroundColor(CoverColor.dark(CoverColor.FALLBACK));
        root.addView(hero, new LinearLayout.LayoutParams(-1, 320));
        now = text("Oasis"); root.addView(now);
        status = text(""); root.addView(status);
        lyricLine = text(""); root.addView(lyricLine);

        // With a maximum of 1000, progress stands for thousandths of the song's duration.
        seek = new SeekBar(this); seek.setMax(1000); root.addView(seek);
        seek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onProgressChanged(SeekBar sb, int p, boolean user) {}
            public void onStartTrackingTouch(SeekBar sb) {}
            public void onStopTrackingTouch(SeekBar sb) {
                // Seeking happens only when the thumb is released. For example, progress 500 on a
                // 240000 ms song seeks to 120000 ms.
                PlayerService s = svc(); if (s != null) s.seek(s.duration() * sb.getProgress() / 1000);
            }
        });
        LinearLayout ctl = row(); root.addView(ctl);
        ctl.addView(button("⏮", v -> { PlayerService s = svc(); if (s != null) s.prev(); }));
        playBtn = button("▶", v -> { PlayerService s = svc(); if (s != null) s.toggle(); }); ctl.addView(playBtn);
        ctl.addView(button("⏭", v -> { PlayerService s = svc(); if (s != null) s.next(); }));
        shuffleBtn = button("Acak", v -> {
            PlayerService s = svc(); if (s == null) return;
            // Shuffle is flipped on the service directly and saved under "shuffle", which svc()
            // reads back on a later start.
            s.shuffle = !s.shuffle; store.setPref("shuffle", s.shuffle); render();
        }); ctl.addView(shuffleBtn);
        // ulang & suka lewat jalur yang sama dengan tombol notifikasi
        repeatBtn = button("Ulang", v -> serviceAction("repeat")); ctl.addView(repeatBtn);
        likeBtn = button("♡", v -> serviceAction("like")); ctl.addView(likeBtn);

        LinearLayout ctl2 = row(); root.addView(ctl2);
        ctl2.addView(button("Lirik", v -> pickLyrics()));
        ctl2.addView(button("Video", v -> startVideo()));
        ctl2.addView(button("Ekualiser", v -> showEqualizer()));
        ctl2.addView(button("Bersihkan", v -> { PlayerService s = svc(); if (s != null) s.clearQueueUpcoming(); }));
        // The video surface has zero height until startVideo gives it 360 px.
        videoView = new SurfaceView(this); root.addView(videoView, new LinearLayout.LayoutParams(-1, 0));
        eqBox = column(); root.addView(eqBox);

        LinearLayout searchRow = row(); root.addView(searchRow);
        query = new EditText(this); query.setHint("Cari lagu");
        searchRow.addView(query, new LinearLayout.LayoutParams(0, -2, 1f));
        searchRow.addView(button("Cari", v -> search(query.getText().toString())));
        results = column(); root.addView(results);
        root.addView(text("Antrean"));
        queueBox = column(); root.addView(queueBox);

        root.addView(text("Tidur otomatis"));
        // Values are minutes, with 0 for off and -1 for end of song; onChoicePicked turns them
        // into service calls.
        TextView sleep = setting(root, "sleep", "Timer", new String[]{"0", "15", "30", "60", "-1"},
                new String[]{"Mati", "15 mnt", "30 mnt", "60 mnt", "Akhir lagu"}, "0");
        // The timer row shows Mati each time the screen is created, whatever setting() found.
        // Picks for this key go to the service and are not written to prefs.
        sleep.setText("Mati");

        root.addView(text("Pengaturan"));
        // labels is null here, so each value is shown as its own label.
        setting(root, "timeline_style", "Timeline notifikasi", new String[]{"Gelombang mengalir", "Garis-garis", "Batang", "Garis"}, null, "Gelombang mengalir");
        // Each entry is key, title and default. A "true" or "false" default makes setting() read
        // the key as a boolean pref and makes onChoicePicked store it as one.
        String[][] flags = {{"eq_on", "Ekualiser", "false"}, {"normalize", "Normalisasi volume", "false"},
                {"crossfade", "Crossfade", "false"}, {"hide_explicit", "Lewati lagu eksplisit", "false"},
                {"autoplay", "Radio otomatis", "true"}, {"notifications", "Notifikasi", "true"}};
        for (String[] f : flags) setting(root, f[0], f[1], new String[]{"true", "false"}, new String[]{"Nyala", "Mati"}, f[2]);

        root.addView(text("Pembuat playlist"));
        setting(root, "pb_mood", "Suasana", PlaylistBuilder.MOODS, null, "");
        setting(root, "pb_genre", "Genre", PlaylistBuilder.GENRES, null, "");
        setting(root, "pb_energi", "Energi", PlaylistBuilder.ENERGIS, null, "Sedang");
        setting(root, "pb_bahasa", "Bahasa", PlaylistBuilder.BAHASAS, null, "Campur");
        setting(root, "pb_era", "Era", PlaylistBuilder.ERAS, null, "Bebas");
        // Picker values must be strings, so the counts are converted here; buildPlaylist parses
        // the chosen one back with Integer.parseInt.
        String[] counts = new String[PlaylistBuilder.COUNTS.length];
        for (int i = 0; i < counts.length; i++) counts[i] = String.valueOf(PlaylistBuilder.COUNTS[i]);
        setting(root, "pb_count", "Jumlah lagu", counts, null, "10");
        final EditText seedText = new EditText(this); seedText.setHint("Lagu patokan (boleh kosong)");
        root.addView(seedText);
        root.addView(button("Buat playlist", v -> buildPlaylist(seedText.getText().toString())));

        ScrollView sv = new ScrollView(this);
        sv.addView(root);
        setContentView(sv);
        tick();
    }

    /**
     * Redraws, then posts itself again after 500 ms on the main handler; the loop ends only when
     * onDestroy removes the handler's callbacks.
     */
    void tick() {
        render();
        ui.postDelayed(this::tick, 500);
    }

    @Override protected void onDestroy() {
        // Removing every callback stops the tick loop and any status or render posts still
        // waiting.
        ui.removeCallbacksAndMessages(null);
        if (video != null) video.release();
        PlayerService s = PlayerService.instance;
        // Clearing the listener stops the service from posting renders to this destroyed activity.
        if (s != null) s.listener = null;
        super.onDestroy();
    }

    /** Layanan yang sedang hidup; pertama kali ditemukan, mode acak & ulang yang diingat dipasang. */
    PlayerService svc() {
        PlayerService s = PlayerService.instance;
        if (s == null) return null;
        s.listener = () -> ui.post(this::render);
        if (s.store == null) s.store = new Store(s);
        if (!attached) { attached = true; s.shuffle = store.pref("shuffle", false); s.repeat = store.prefI("repeat", 0); }
        return s;
    }

    /**
     * Calls onStartCommand directly on the running instance with the action string; if the service
     * is not up yet, nothing happens.
     */
    void serviceAction(String action) {
        PlayerService s = svc();
        if (s != null) s.onStartCommand(new Intent(action), 0, 0);
    }

    /**
     * Small view factories. Sizes are raw pixels, and the -1 and -2 in layout params elsewhere are
     * MATCH_PARENT and WRAP_CONTENT.
     */
    LinearLayout column() { LinearLayout l = new LinearLayout(this); l.setOrientation(LinearLayout.VERTICAL); return l; }
    LinearLayout row() { LinearLayout l = new LinearLayout(this); l.setOrientation(LinearLayout.HORIZONTAL); return l; }
    TextView text(String s) { TextView t = new TextView(this); t.setText(s); t.setPadding(16, 8, 16, 8); return t; }
    Button button(String s, View.OnClickListener l) { Button b = new Button(this); b.setText(s); b.setOnClickListener(l); return b; }

    /** Satu baris pengaturan: judul dan nilai sekarang; ketuk untuk memilih. labels null = sama dengan nilai. */
    TextView setting(LinearLayout parent, String key, String title, String[] values, String[] labels, String def) {
        final String[] ls = labels != null ? labels : values;
        LinearLayout r = row();
        r.addView(text(title), new LinearLayout.LayoutParams(0, -2, 1f));
        final TextView val = text("");
        // The pref key travels as the value view's tag, which is how onChoicePicked knows which
        // setting was changed.
        val.setTag(key);
        // A default of "true" or "false" marks a boolean pref; anything else is a string pref. For
        // example, eq_on with default "false" reads getBoolean, gives "false" and shows Mati. A
        // stored value that matches no option leaves the label empty.
        String cur = def.equals("true") || def.equals("false") ? String.valueOf(store.pref(key, Boolean.parseBoolean(def)))
                : store.prefS(key, def);
        for (int i = 0; i < values.length; i++) if (values[i].equals(cur)) val.setText(ls[i]);
        r.addView(val);
        // Tapping anywhere on the row opens the picker for it.
        r.setOnClickListener(v -> showChoicePicker(title, values, ls, val));
        parent.addView(r);
        return val;
    }

    void showChoicePicker(String title, String[] values, String[] labels, TextView tv) {
        // A one-slot array lets the option listeners, which are made before the dialog exists,
        // reach the dialog once it is stored after the loop.
        final OasisDialog[] dialogs = new OasisDialog[1];
        LinearLayout box = column();
        for (int i = 0; i < values.length; i++) {
            TextView o = text(labels[i]);
            o.setOnClickListener(new ChoicePickerClickListener(this, values[i], labels[i], tv, dialogs));
            box.addView(o);
        }
        dialogs[0] = new OasisDialog(this, title, box);
        dialogs[0].show();
    }

    /** Pilihan dari showChoicePicker; tag tampilan nilai menyebut apa yang dipilih. */
    public void onChoicePicked(String value, String label, TextView tv,
                               OasisDialog[] dialogs, View view) {
        // The tag of the value view picks the branch; the change is handled even when the service
        // is not running, and only the service calls are skipped.
        String key = (String) tv.getTag();
        PlayerService s = svc();
        if (key.equals("sleep")) {
            if (s != null) {
                // For example, "15" calls setSleepMinutes(15), "0" clears the timer and "-1"
                // sleeps at the end of the song.
                int m = Integer.parseInt(value);
                if (m < 0) s.setSleepEndOfSong(); else if (m == 0) s.clearSleep(); else s.setSleepMinutes(m);
            }
        } else if (key.equals("lyrics")) {
            // Here the value is an index into lyricChoices; the choice is saved under the current
            // track's key and its lyrics are shown at once.
            Lyrics.Candidate c = lyricChoices.get(Integer.parseInt(value));
            if (s != null && s.current() != null) { store.setLyricMapping(s.current(), c.id); s.lyrics = c.lyrics; }
        } else if (value.equals("true") || value.equals("false")) {
            store.setPref(key, Boolean.parseBoolean(value));
            // Boolean settings can switch audio effects, so the effects are reapplied before the
            // notification is refreshed.
            if (s != null) { s.applyEffects(); s.updateNotification(); }
        } else {
            store.setPrefS(key, value);
            if (s != null) s.updateNotification();
        }
        // The label changes even when the service is absent, and render then reflects any new
        // service state.
        tv.setText(label);
        if (dialogs[0] != null) dialogs[0].dismiss();
        render();
    }

    /**
     * Posting to the main handler lets background threads call this.
     */
    void status(String msg) { ui.post(() -> status.setText(msg)); }

    void search(String query) {
        status("Mencari…");
        // The network call runs on its own thread; results and errors return to the screen through
        // ui.post.
        new Thread(() -> {
            try {
                List<Track> found = Innertube.search(query);
                ui.post(() -> { showResults(found); status.setText(found.size() + " lagu"); });
            } catch (Exception e) { status("Pencarian gagal: " + e.getMessage()); }
        }).start();
    }

    /** Ketuk untuk memutar daftar mulai lagu itu; tekan lama untuk menambah ke antrean. */
    void showResults(final List<Track> list) {
        results.removeAllViews();
        for (int i = 0; i < list.size(); i++) {
            final int at = i; final Track t = list.get(i);
            // Duration is stored in seconds, and fmtTime is given milliseconds.
            TextView tv = text(t.title + " — " + t.artist + " (" + PlayerService.fmtTime(t.durationSec * 1000) + ")");
            // Tapping plays the whole result list as the queue, starting from the tapped position.
            tv.setOnClickListener(v -> { PlayerService s = svc(); if (s != null) s.playQueue(list, at); });
            tv.setOnLongClickListener(v -> { PlayerService s = svc(); if (s != null) s.addToQueue(t); return true; });
            results.addView(tv);
        }
    }

    /**
     * Runs every 500 ms from tick and again on each service change through the listener.
     */
    void render() {
        PlayerService s = svc();
        if (s == null) return;
        Track t = s.current();
        // Only one state line is shown, in this order of priority: error, then loading, then an
        // active sleep timer.
        String state = s.error != null ? s.error : s.loading ? "Memuat…" : s.sleepAtMs > 0 || s.sleepEndOfSong ? "Tidur: " + s.sleepLabel() : "";
        now.setText((t == null ? "Oasis" : t.title + " — " + t.artist) + (state.isEmpty() ? "" : "\n" + state));
        playBtn.setText(s.playing ? "⏸" : "▶");
        shuffleBtn.setText(s.shuffle ? "Acak ✓" : "Acak");
        // Repeat 0 is off, 1 repeats all (✓) and 2 repeats one song.
        repeatBtn.setText(s.repeat == 2 ? "Ulang 1" : s.repeat == 1 ? "Ulang ✓" : "Ulang");
        likeBtn.setText(t != null && store.isLiked(t) ? "♥" : "♡");
        long d = s.duration(), p = s.position();
        // A zero duration gives progress 0 and avoids dividing by zero. For example, 90000 of
        // 180000 ms gives 500.
        seek.setProgress(d > 0 ? (int) (p * 1000 / d) : 0);
        String line = "";
        // Shows the last line, in list order, whose time has passed. With lines at 0, 5000 and
        // 9000 ms and a position of 7000 ms, the 5000 ms line is shown.
        if (s.lyrics != null) for (Lyrics.Line l : s.lyrics.lines) if (l.ms <= p) line = l.text;
        lyricLine.setText(line);
        // A null track updates heroTrack but leaves the old cover in place.
        if (t != heroTrack) { heroTrack = t; if (t != null) heroLayer(t); }
        // queueDirty runs only when the row count matches, so every getChildAt(i) it reads exists.
        if (queueBox.getChildCount() != s.queue.size() || queueDirty(s)) showQueue(s);
    }

    /**
     * Each row's tag is the track key plus whether it is the current row, for example
     * "abc123true"; a move, a removal or a change of current song changes some tag.
     */
    boolean queueDirty(PlayerService s) {
        for (int i = 0; i < s.queue.size(); i++)
            if (!((LinearLayout) queueBox.getChildAt(i)).getTag().equals(s.queue.get(i).key() + (i == s.index))) return true;
        return false;
    }

    /** Tiap baris antrean: ketuk untuk memutar, ↑ untuk menaikkan, ⏭ untuk diputar berikutnya, ✕ untuk membuang. */
    void showQueue(final PlayerService s) {
        queueBox.removeAllViews();
        for (int i = 0; i < s.queue.size(); i++) {
            final int at = i; Track t = s.queue.get(i);
            LinearLayout r = row();
            r.setTag(t.key() + (i == s.index));
            TextView tv = text((i == s.index ? "▶ " : "") + t.title);
            // at is fixed when the row is built; the rows are rebuilt on the next render after the
            // queue changes.
            tv.setOnClickListener(v -> { s.index = at; s.playCurrent(); });
            r.addView(tv, new LinearLayout.LayoutParams(0, -2, 1f));
            r.addView(button("↑", v -> s.moveQueue(at, at - 1)));
            // The track is read before removal because removeQueue shifts the later entries.
            r.addView(button("⏭", v -> { Track m = s.queue.get(at); s.removeQueue(at); s.playNext(m); }));
            r.addView(button("✕", v -> s.removeQueue(at)));
            queueBox.addView(r);
        }
    }

    /** Sampul lagu baru jadi lapisan di atas yang lama lalu memudar masuk. */
    void heroLayer(Track t) {
        // Incrementing first makes this load the newest one; onHeroBitmap drops any earlier load
        // that finishes later.
        final int i = ++heroIndex;
        FrameLayout layer = new FrameLayout(this);
        FocalImageView view = new FocalImageView(this);
        layer.addView(view, new FrameLayout.LayoutParams(-1, -1));
        SmoothFade fade = new SmoothFade(layer);
        loadBitmap(t.cover, new HeroLayerCallback(this, i, layer, fade, hero, view));
    }

    /**
     * Fetches on a new thread with 6 s and 8 s timeouts. Any failure leaves the bitmap null, and
     * done runs on the main thread in both cases.
     */
    void loadBitmap(String url, Consumer<Bitmap> done) {
        new Thread(() -> {
            Bitmap b = null;
            try {
                java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL(url).openConnection();
                c.setConnectTimeout(6000); c.setReadTimeout(8000);
                b = android.graphics.BitmapFactory.decodeStream(c.getInputStream());
            } catch (Exception ignored) {}
            final Bitmap bmp = b;
            ui.post(() -> done.accept(bmp));
        }).start();
    }

    public void onHeroBitmap(int index, FrameLayout layer, SmoothFade fade,
                             LinearLayout container, FocalImageView view, Bitmap bitmap) {
        // Loads that are stale or failed leave the hero as it was.
        if (index != heroIndex || bitmap == null) return;
        view.setImageBitmap(bitmap);
        container.addView(layer, new LinearLayout.LayoutParams(-1, -1));
        // The container's background takes a darkened colour from the cover, so the colour behind
        // the fading layer matches the new picture.
        container.setBackgroundColor(CoverColor.dark(CoverColor.fromBitmap(bitmap)));
        // lapisan lama dilepas setelah yang baru penuh
        fade.start(() -> { while (container.getChildCount() > 1) container.removeViewAt(0); });
    }

    void pickLyrics() {
        PlayerService s = svc();
        final Track t = s != null ? s.current() : null;
        if (t == null) return;
        status("Mencari lirik…");
        new Thread(() -> {
            try {
                // Only the first artist before a comma is searched, so "Nala Biru, Sora" searches
                // for "Nala Biru".
                List<Lyrics.Candidate> c = Lyrics.searchCandidates(Lyrics.clean(t.title), t.artist.split(",")[0].trim());
                ui.post(() -> {
                    lyricChoices = c;
                    String[] values = new String[c.size()], labels = new String[c.size()];
                    for (int i = 0; i < c.size(); i++) {
                        // Values are positions in c as strings, which the lyrics branch of
                        // onChoicePicked parses back.
                        values[i] = String.valueOf(i);
                        labels[i] = c.get(i).track + " — " + c.get(i).artist + (c.get(i).synced ? " ⏱" : "") + "\n" + c.get(i).preview;
                    }
                    status.setText(c.size() + " lirik");
                    // A detached TextView tagged "lyrics" sends the pick to the lyrics branch; the
                    // label set on it is never shown.
                    TextView tag = new TextView(this); tag.setTag("lyrics");
                    showChoicePicker("Pilih lirik", values, labels, tag);
                });
            } catch (Exception e) { status("Lirik gagal: " + e.getMessage()); }
        }).start();
    }

    /**
     * The band list is rebuilt on each tap and needs the service's equalizer, which is only
     * available once a song is playing.
     */
    void showEqualizer() {
        eqBox.removeAllViews();
        PlayerService s = svc();
        final android.media.audiofx.Equalizer eq = s != null ? s.equalizer() : null;
        if (eq == null) { eqBox.addView(text("Putar lagu dulu")); return; }
        final short[] range = eq.getBandLevelRange();
        for (short b = 0; b < eq.getNumberOfBands(); b++) {
            final short band = b;
            // getCenterFreq returns milliHertz, so dividing by 1000 gives Hz.
            eqBox.addView(text((eq.getCenterFreq(b) / 1000) + " Hz"));
            SeekBar sb = new SeekBar(this);
            // SeekBar runs from 0, so levels are shifted by the range minimum. With a range of
            // -1500..1500, the maximum is 3000; a stored 300 shows as 1800 and is saved back as
            // 1800 - 1500 = 300.
            sb.setMax(range[1] - range[0]);
            sb.setProgress(store.prefI("eq_band_" + b, 0) - range[0]);
            sb.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                public void onProgressChanged(SeekBar x, int p, boolean user) {}
                public void onStartTrackingTouch(SeekBar x) {}
                public void onStopTrackingTouch(SeekBar x) {
                    store.setPrefI("eq_band_" + band, x.getProgress() + range[0]);
                    PlayerService ps = svc(); if (ps != null) ps.applyEffects();
                }
            });
            eqBox.addView(sb);
        }
    }

    /**
     * Reads each choice from prefs with the same defaults as its settings row, at the moment of
     * the tap.
     */
    void buildPlaylist(String seed) {
        builder.reset();
        builder.mood = store.prefS("pb_mood", ""); builder.genre = store.prefS("pb_genre", "");
        builder.energi = store.prefS("pb_energi", "Sedang"); builder.bahasa = store.prefS("pb_bahasa", "Campur");
        builder.era = store.prefS("pb_era", "Bebas"); builder.count = Integer.parseInt(store.prefS("pb_count", "10"));
        builder.seedText = seed;
        status("Menyusun playlist…");
        new Thread(() -> {
            try {
                List<Innertube.Category> moods = new ArrayList<>();
                // If the mood list fails to load, the build still goes ahead with an empty list.
                try { moods = Innertube.moods("ID"); } catch (Exception ignored) {}
                PlaylistBuilder.Result r = builder.generate(moods, "ID", null);
                ui.post(() -> {
                    showResults(r.tracks);
                    // Shows the builder's name, tracks found against tracks requested, and the
                    // skipped count.
                    status.setText(builder.defaultName() + ": " + r.tracks.size() + "/" + r.requested + " lagu, " + r.skipped + " dilewati");
                    PlayerService s = svc();
                    // An empty result is shown but does not replace the playing queue.
                    if (s != null && !r.tracks.isEmpty()) s.playQueue(r.tracks, 0);
                });
            } catch (Exception e) { status("Playlist gagal: " + e.getMessage()); }
        }).start();
    }

    /** Video lagu yang berjalan, diselaraskan dengan posisi suara. */
    void startVideo() {
        final PlayerService s = svc();
        final Track t = s != null ? s.current() : null;
        // Local tracks have an empty videoId and get no video.
        if (t == null || t.videoId.isEmpty()) return;
        // An older engine is released before a new one starts, so only one decodes into the
        // surface.
        if (video != null) video.release();
        videoView.setLayoutParams(new LinearLayout.LayoutParams(-1, 360));
        new Thread(() -> {
            try {
                Innertube.Stream st = Innertube.videoStream(t.videoId);
                ui.post(() -> {
                    video = new VideoEngine();
                    // The clock reads the service's position and play state, which is how the
                    // video follows seeks and pauses in the audio.
                    video.start(st.url, new java.util.HashMap<>(), st.contentLength, videoView.getHolder().getSurface(),
                            new VideoEngine.Clock() {
                                public long positionMs() { return s.position(); }
                                public boolean playing() { return s.playing; }
                            },
                            new VideoEngine.Cb() {
                                // status() posts to the main thread, so these callbacks can come
                                // from the engine's threads.
                                public void onFirstFrame() { status("Video jalan"); }
                                public void onError(String msg) { status("Video gagal: " + msg); }
                            });
                });
            } catch (Exception e) { status("Video gagal: " + e.getMessage()); }
        }).start();
    }
}
