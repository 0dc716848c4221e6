/*
 * Plays an audio URL or local file path by decoding it to 16-bit PCM and writing that PCM to an
 * AudioTrack on a background thread. Callers control playback through volatile flags (paused,
 * released, seekToUs, volume) that the decode loops poll. decode picks a route: HTTP with an "mp4"
 * mime hint goes to an in-house fMP4 box parser fed by HTTP range requests, a local fMP4 file goes
 * through the same parser over its bytes, and everything else goes through MediaExtractor and
 * MediaCodec. In the fMP4 routes a producer thread fills a bounded sample queue that runFmp4
 * drains, and generation numbers plus marker samples let it drop stale data after a seek. Every
 * decoded buffer also passes through analyzePcm, which updates energy, bpm and the peaks loudness
 * profile; scanPeaks builds the same profile offline.
 */
package id.quadevik.oasis;

import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioTrack;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * mesin audio streaming: mendekode lewat MediaExtractor + MediaCodec
 * (atau parser fMP4 sendiri) langsung ke AudioTrack, dengan kontrol
 * pause/resume/seek/release, plus analisis tenaga, bpm, dan profil kenceng.
 */
public class PcmEngine {

    /**
     * Called from the decode thread: onPrepared after the first non-empty PCM buffer, onCompletion
     * when the decoder reports output end-of-stream, and onError with "ClassName: message" text,
     * but only while the engine is still running and not released.
     */
    public interface Cb {
        void onPrepared();
        void onCompletion();
        void onError(String msg);
    }

    /**
     * Set by start and cleared by release and by the decode thread's finally blocks; every decode,
     * producer and fetch loop polls it, so clearing it is how playback is stopped.
     */
    volatile boolean running = false;
    volatile boolean paused = false;
    volatile boolean released = false;
    /**
     * Advances to the presentation time of each PCM buffer once it has been written; seek and seek
     * markers set it straight to the target.
     */
    volatile long positionUs = 0;
    volatile long durationUs = 0;
    /**
     * -1 means no seek is pending; any value of 0 or more is taken by the extractor loop or the
     * fMP4 producer, which reset it to -1 before acting on it.
     */
    volatile long seekToUs = -1;
    volatile float volume = 1f;
    volatile float energy = 0f;   // tenaga relatif (0..1)
    volatile float bpm = 0f;      // tempo dari onset detection

    // analisis onset/bpm (dikerjakan berbarengan dgn decode)
    float prevRms = 0f, fluxAvg = 0f;
    /**
     * Timestamps of detected onsets from the last 10 seconds; analyzePcm takes the median gap
     * between them to estimate bpm.
     */
    long lastOnsetUs = -1;
    final ArrayDeque<Long> onsets = new ArrayDeque<>();

    // profil kenceng 0..1 per potongan durasi (PEAKS potongan)
    // -1 = belum terisi
    public static final int PEAKS = 160;
    /**
     * Each bucket holds the largest normalized RMS seen for PCM whose presentation time falls in
     * that slice of the duration; start resets the buckets so the profile of a previous track is
     * discarded.
     */
    final float[] peaks = new float[PEAKS];
    { Arrays.fill(peaks, -1f); }

    AudioTrack track = null;
    Thread thread = null;
    Cb cb = null;
    /**
     * Makes onPrepared fire once per start, on whichever route produces the first PCM.
     */
    volatile boolean preparedFired = false;
    String mimeHint = null;
    /**
     * 0 or less means the file length is unknown; fetchRangeOnce fills it from response headers,
     * and fetchRange uses it to accept a short read at end of file.
     */
    long contentLengthHint = 0;
    /**
     * Bumped by the fMP4 producer on each seek; every Sample carries the value current when it was
     * queued, and the consumer drops samples whose value no longer matches.
     */
    volatile int playGen = 0;
    /**
     * Created fresh by each runFmp4 call with room for 480 samples.
     */
    ArrayBlockingQueue<Sample> sampleQueue = null;

    public int audioSessionId() {
        // Copied to a local first because release can set track to null between the check and the
        // call; 0 is returned while no track exists.
        AudioTrack t = track;
        return (t != null) ? t.getAudioSessionId() : 0;
    }
    public long positionMs() { return positionUs / 1000; }
    public long durationMs() { return durationUs / 1000; }

    public void setVolume(float v) {
        // Stored as well as applied, so a track built later by decodeExtractor or runFmp4 starts
        // at this volume.
        volume = v;
        try { if (track != null) track.setVolume(v); } catch (Exception ignored) {}
    }

    public void pause() {
        // The decode loops see the flag and sleep in 60 ms steps instead of feeding the codec or
        // writing PCM.
        paused = true;
        try { if (track != null) track.pause(); } catch (Exception ignored) {}
    }
    public boolean isRunning() { return running && !released; }
    public boolean isPaused() { return paused; }
    public boolean resume() {
        // Refuses with false once playback has ended or been released, so a finished engine needs
        // start again.
        if (!running || released) return false;
        paused = false;
        try { if (track != null) track.play(); } catch (Exception ignored) {}
        return true;
    }
    /**
     * Sets positionUs at once so positionMs reports the target before the decoder catches up;
     * seek(1500) stores 1_500_000 in both fields.
     */
    public void seek(long posMs) { positionUs = seekToUs = posMs * 1000; }

    public void release() {
        // Flags are set before the track is torn down so the decode loops exit; a track the decode
        // thread creates after this point is released by that thread's finally block.
        released = true;
        running = false;
        paused = false;
        try {
            if (track != null) {
                track.pause();
                track.flush();
                track.stop();
                track.release();
            }
        } catch (Exception ignored) {}
        track = null;
    }

    public void start(String url, Map<String, String> headers, Cb callback) {
        // Delegates with no mime hint, unknown length and start at 0.
        start(url, headers, null, 0, callback);
    }

    public void start(String url, Map<String, String> headers, String mime, long contentLength, Cb callback) {
        // Delegates with start position 0.
        start(url, headers, mime, contentLength, 0, callback);
    }

    // startMs: posisi awal (milidetik) — >0 berarti dekode langsung loncat ke posisi itu
    public void start(String url, Map<String, String> headers, String mime, long contentLength,
                      long startMs, Cb callback) {
        // thread lama yang sudah disuruh berhenti (release) ditunggu dulu, biar tidak ikut jalan lagi
        // begitu flag di bawah di-reset
        Thread old = thread;
        // Only a thread already told to stop (running false) is waited for; if running is still
        // true the old thread is not joined.
        if (old != null && !running) try { old.join(); } catch (InterruptedException ignored) {}
        cb = callback;
        mimeHint = mime;
        contentLengthHint = contentLength;
        running = true;
        paused = false;
        released = false;
        preparedFired = false;
        // Negative startMs is clamped to 0; a positive one also becomes a pending seek, so the
        // first decode iteration jumps there. startMs 30000 gives positionUs and seekToUs of
        // 30_000_000.
        positionUs = Math.max(0, startMs) * 1000;
        durationUs = 0;
        seekToUs = startMs > 0 ? startMs * 1000 : -1;
        energy = 0f;
        bpm = 0f;
        prevRms = 0f; fluxAvg = 0f; lastOnsetUs = -1;
        onsets.clear();
        Arrays.fill(peaks, -1f);

        // decode runs entirely on this thread; callbacks are delivered from it or from threads it
        // starts.
        thread = new Thread(() -> decode(url, headers), "oasis-pcm");
        thread.start();
    }

    /**
     * Routes playback: HTTP with a mime hint containing "mp4" uses decodeFmp4Http, other HTTP goes
     * to the extractor, and a local path is read whole and tried as fMP4 first. An exception in
     * the fMP4 routes ends playback with onError and does not fall back to the extractor.
     */
    void decode(String url, Map<String, String> headers) {
        try {
            if (url.startsWith("http")) {
                String mime = mimeHint;
                if (mime != null && mime.contains("mp4")) {
                    decodeFmp4Http(url, headers);
                    return;
                }
            } else {
                // The whole local file is loaded into memory, both for the fMP4 check and for
                // decodeFmp4Bytes.
                byte[] data = Files.readAllBytes(new File(url).toPath());
                if (isFmp4(data) && decodeFmp4Bytes(data)) return;
            }
        } catch (Exception e) {
            // Failures that follow a release or stop are not reported, since the flags are checked
            // before calling onError.
            if (running && !released && cb != null) cb.onError(e.getClass().getSimpleName() + ": " + e.getMessage());
            running = false;
            return;
        }
        decodeExtractor(url, headers);
    }

    /**
     * Plays the first track whose mime starts with "audio/" through MediaCodec, writing each
     * decoded buffer to a streaming AudioTrack and handling seek and pause inside the same loop.
     */
    void decodeExtractor(String url, Map<String, String> headers) {
        MediaExtractor extractor = new MediaExtractor();
        MediaCodec codec = null;
        try {
            if (url.startsWith("http")) extractor.setDataSource(url, headers);
            else extractor.setDataSource(url);
            MediaFormat format = null;
            int trackIdx = -1;
            for (int i = 0; i < extractor.getTrackCount(); i++) {
                MediaFormat f = extractor.getTrackFormat(i);
                String m = f.getString(MediaFormat.KEY_MIME);
                if (m != null && m.startsWith("audio/")) { format = f; trackIdx = i; break; }
            }
            if (trackIdx < 0) throw new Exception("tidak ada track audio di stream");
            extractor.selectTrack(trackIdx);
            String mime = format.getString(MediaFormat.KEY_MIME);
            if (format.containsKey(MediaFormat.KEY_DURATION)) durationUs = format.getLong(MediaFormat.KEY_DURATION);
            int sampleRate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE);
            // Channel count defaults to 2, and any count other than 1 is played with a stereo
            // mask.
            int channels = format.containsKey(MediaFormat.KEY_CHANNEL_COUNT) ? format.getInteger(MediaFormat.KEY_CHANNEL_COUNT) : 2;
            int channelMask = channels == 1 ? AudioFormat.CHANNEL_OUT_MONO : AudioFormat.CHANNEL_OUT_STEREO;

            // The track buffer is at least 128 KiB even when the platform minimum is smaller.
            int minBuf = AudioTrack.getMinBufferSize(sampleRate, channelMask, AudioFormat.ENCODING_PCM_16BIT);
            track = new AudioTrack.Builder()
                    .setAudioAttributes(new AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_MEDIA)
                            .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                            .build())
                    .setAudioFormat(new AudioFormat.Builder()
                            .setSampleRate(sampleRate)
                            .setChannelMask(channelMask)
                            .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                            .build())
                    .setBufferSizeInBytes(Math.max(minBuf, 128 * 1024))
                    .setTransferMode(AudioTrack.MODE_STREAM)
                    .build();
            track.setVolume(volume);

            codec = MediaCodec.createDecoderByType(mime);
            codec.configure(format, null, null, 0);
            codec.start();
            // The track starts playing before any PCM is written; in stream mode writes then feed
            // it continuously.
            track.play();

            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            boolean sawInputEos = false, sawOutputEos = false;
            while (running && !released && !sawOutputEos) {
                // Pausing skips both input and output work, so the codec holds its state until
                // resume.
                if (paused) { Thread.sleep(60); continue; }

                // The seek target is read once and cleared before acting, so a newer seek arriving
                // meanwhile stays pending. The extractor lands on the closest sync sample,
                // codec.flush drops queued buffers, and the track flush drops already-written PCM
                // of the old position.
                long target = seekToUs;
                if (target >= 0) {
                    seekToUs = -1;
                    extractor.seekTo(target, MediaExtractor.SEEK_TO_CLOSEST_SYNC);
                    codec.flush();
                    try {
                        track.pause();
                        track.flush();
                        track.play();
                    } catch (Exception ignored) {}
                    // Resets input end-of-stream so feeding restarts even if the file had already
                    // been read to its end.
                    sawInputEos = false;
                }

                if (!sawInputEos) {
                    // Waits up to 10 ms for a free input buffer; with none free the loop moves on
                    // to the output side.
                    int inIdx = codec.dequeueInputBuffer(10_000);
                    if (inIdx >= 0) {
                        ByteBuffer inBuf = codec.getInputBuffer(inIdx);
                        int size = extractor.readSampleData(inBuf, 0);
                        // A negative size means the extractor has no more samples, so an empty
                        // buffer flagged end-of-stream is queued once.
                        if (size < 0) {
                            codec.queueInputBuffer(inIdx, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                            sawInputEos = true;
                        } else {
                            codec.queueInputBuffer(inIdx, 0, size, extractor.getSampleTime(), 0);
                            extractor.advance();
                        }
                    }
                }

                // Waits up to 10 ms for decoded output; a negative index (no output yet or a
                // format change) is ignored here.
                int outIdx = codec.dequeueOutputBuffer(info, 10_000);
                if (outIdx >= 0) {
                    if (info.size > 0) {
                        ByteBuffer outBuf = codec.getOutputBuffer(outIdx);
                        outBuf.position(info.offset);
                        outBuf.limit(info.offset + info.size);
                        byte[] pcm = new byte[info.size];
                        outBuf.get(pcm);
                        // Analysis runs on every decoded buffer before it is written, so energy,
                        // bpm and peaks track decode rather than playback.
                        analyzePcm(pcm, info.presentationTimeUs);
                        if (!preparedFired) {
                            preparedFired = true;
                            if (cb != null) cb.onPrepared();
                        }
                        int written = 0;
                        // Writing stops early when a seek becomes pending, and the rest of this
                        // buffer is discarded because it belongs to the old position.
                        while (written < pcm.length && running && !released && seekToUs < 0) {
                            if (paused) { Thread.sleep(60); continue; }
                            int w = track.write(pcm, written, pcm.length - written);
                            if (w < 0) throw new Exception("AudioTrack error " + w);
                            written += w;
                        }
                        if (seekToUs < 0) positionUs = info.presentationTimeUs; // seek tertunda: posisinya sudah target baru
                    }
                    // Output buffers go back to the codec without rendering, since the PCM has
                    // been copied out.
                    codec.releaseOutputBuffer(outIdx, false);
                    if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) sawOutputEos = true;
                }
            }

            // Completion is reported only when the decoder emitted end-of-stream, not when the
            // loop ended through release or stop.
            if (sawOutputEos && running && !released && cb != null) cb.onCompletion();
        } catch (Exception e) {
            if (running && !released && cb != null) cb.onError(e.getClass().getSimpleName() + ": " + e.getMessage());
        } finally {
            // Cleared in every case so isRunning reports false and a later start does not wait on
            // this thread.
            running = false;
            if (codec != null) {
                try { codec.stop(); codec.release(); } catch (Exception ignored) {}
            }
            try { extractor.release(); } catch (Exception ignored) {}
            if (released) release(); // track yang baru dibuat sesudah release
        }
    }

    // --- fMP4 (AAC): box ftyp/moov/sidx/moof diparsing sendiri, sampel tiap moof diumpan ke MediaCodec ---

    static int u32(byte[] b, int o) {
        // Reads a big-endian 32-bit value as a signed int; callers mask with 0xffffffffL when they
        // need it unsigned. Bytes 00 00 01 00 give 256.
        return ((b[o] & 0xff) << 24) | ((b[o + 1] & 0xff) << 16) | ((b[o + 2] & 0xff) << 8) | (b[o + 3] & 0xff);
    }
    /**
     * The low half is masked so its sign bit does not spill into the high 32 bits.
     */
    static long u64(byte[] b, int o) {
        return (((long) u32(b, o)) << 32) | (u32(b, o + 4) & 0xffffffffL);
    }
    static int u16(byte[] b, int o) { return ((b[o] & 0xff) << 8) | (b[o + 1] & 0xff); }
    /**
     * ISO-8859-1 maps each byte to exactly one char, so the four type bytes after the size field
     * become a four-letter string.
     */
    static String boxType(byte[] b, int o) { return new String(b, o + 4, 4, StandardCharsets.ISO_8859_1); }

    /**
     * Follows the ISO base media box rules: a 32-bit size of 1 means a 64-bit size follows the
     * type at o+8, and 0 means the box runs to limit. A size field of 0x00000018 gives 24.
     */
    static long boxSize(byte[] b, int o, int limit) {
        long s = u32(b, o) & 0xffffffffL;
        if (s == 1) s = u64(b, o + 8);
        else if (s == 0) s = limit - o;
        return s;
    }

    /**
     * The header is 16 bytes when the 64-bit size is present and 8 bytes otherwise.
     */
    static int boxHeader(byte[] b, int o) {
        return ((u32(b, o) & 0xffffffffL) == 1) ? 16 : 8;
    }

    /**
     * True only if the data starts with ftyp and a moof box appears before any mdat among the
     * top-level boxes within the first 1 MiB; an mdat first means a plain MP4.
     */
    boolean isFmp4(byte[] data) {
        if (data.length < 12 || !boxType(data, 0).equals("ftyp")) return false;
        int pos = 0, limit = Math.min(data.length, 1 << 20);
        while (pos + 8 <= limit) {
            long sz = boxSize(data, pos, data.length);
            if (sz < 8) break;
            if (boxType(data, pos).equals("moof")) return true;
            if (boxType(data, pos).equals("mdat")) return false;
            // The step is capped at the bytes remaining, so an oversized box ends the walk instead
            // of jumping past the array.
            pos += Math.min(sz, data.length - pos);
        }
        return false;
    }

    /**
     * Collects what the fMP4 route needs from the init segment: decoder config bytes for csd-0,
     * audio timescale and format, trex defaults for trun samples, and an optional sidx segment
     * map. The 44100 Hz and 2-channel defaults stay when no mp4a entry is parsed.
     */
    static class Fmp4Init {
        long timescale = 0, durationUs = 0;
        int sampleRate = 44100, channels = 2, trackId = -1;
        byte[] asc = null;
        long trexDur = 0, trexSize = 0;
        // peta sidx untuk seek cepat: offset byte (absolut), ukuran, dan mulai micro-detik tiap segmen.
        long[] segOff = null, segSize = null, segStartUs = null;
        long firstMoof = -1; // offset byte moof pertama
    }

    /**
     * Walks top-level boxes until the first moof, handing moov and sidx to their parsers. Only
     * mdat may extend past limit, because limit can be the end of a partial head download. Missing
     * decoder config or timescale throws, which makes decodeFmp4Http retry with a larger head.
     */
    Fmp4Init parseInit(byte[] data, int limit) throws Exception {
        Fmp4Init init = new Fmp4Init();
        int pos = 0;
        while (pos + 8 <= limit) {
            long size = boxSize(data, pos, limit);
            if (size < 8 || pos + size > limit && !boxType(data, pos).equals("mdat")) break;
            String type = boxType(data, pos);
            int hdr = boxHeader(data, pos);
            if (type.equals("moov")) parseMoov(data, pos + hdr, (int) Math.min(limit, pos + size), init);
            else if (type.equals("sidx")) parseSidx(data, pos, (int) Math.min(limit, pos + size), init);
            else if (type.equals("moof")) { init.firstMoof = pos; break; }
            pos += (int) size;
        }
        if (init.asc == null || init.timescale <= 0) throw new Exception("init fMP4 tidak lengkap (asc/timescale)");
        return init;
    }

    /**
     * Reads movie duration from mvhd, the audio track from trak, and trex defaults from mvex.
     * Because trex is matched against init.trackId, a trak that comes earlier in moov decides
     * which trex applies.
     */
    void parseMoov(byte[] d, int start, int end, Fmp4Init init) {
        int pos = start;
        while (pos + 8 <= end) {
            long size = boxSize(d, pos, end);
            if (size < 8 || pos + size > end) break;
            String type = boxType(d, pos);
            int body = pos + boxHeader(d, pos);
            int bodyEnd = (int) (pos + size);
            if (type.equals("mvhd")) {
                // Offsets count from the body start, past 4 bytes of version and flags. Version 0
                // has 4-byte creation and modification times, so timescale is at 12 and duration
                // at 16; version 1 uses 8-byte times, placing them at 20 and 24.
                int ver = d[body] & 0xff;
                long movieTimescale = u32(d, body + (ver == 1 ? 20 : 12));
                long dur = ver == 1 ? u64(d, body + 24) : (u32(d, body + 16) & 0xffffffffL);
                // Converted to microseconds: duration 441000 at timescale 44100 gives 10_000_000.
                if (movieTimescale > 0 && dur > 0) init.durationUs = dur * 1_000_000L / movieTimescale;
            } else if (type.equals("trak")) {
                parseTrak(d, body, bodyEnd, init);
            } else if (type.equals("mvex")) {
                int q = body;
                while (q + 8 <= bodyEnd) {
                    long s2 = boxSize(d, q, bodyEnd);
                    if (s2 < 8 || q + s2 > bodyEnd) break;
                    if (boxType(d, q).equals("trex")) {
                        // Skips version and flags; trex then holds track id, sample description
                        // index, default duration at +8 and default size at +12.
                        int tb = q + boxHeader(d, q) + 4;
                        // A trex is taken when no audio track is known yet or its track id
                        // matches.
                        if (init.trackId < 0 || u32(d, tb) == init.trackId) {
                            init.trexDur = u32(d, tb + 8) & 0xffffffffL;
                            init.trexSize = u32(d, tb + 12) & 0xffffffffL;
                        }
                    }
                    q += (int) s2;
                }
            }
            pos += (int) size;
        }
    }

    /**
     * Reads the track id from tkhd and the handler type from hdlr, and only for a sound track
     * records the id and walks its boxes for format, timescale and config. Each audio trak
     * overwrites init, so with several the last one wins.
     */
    void parseTrak(byte[] d, int start, int end, Fmp4Init init) {
        int trackId = -1;
        boolean isAudio = false;
        int p = start;
        while (p + 8 <= end) {
            long s = boxSize(d, p, end);
            if (s < 8 || p + s > end) break;
            String type = boxType(d, p);
            int body = p + boxHeader(d, p);
            if (type.equals("tkhd")) {
                int ver = d[body] & 0xff;
                // Track id sits where mvhd keeps its timescale: offset 12 in version 0, 20 in
                // version 1.
                trackId = u32(d, body + (ver == 1 ? 20 : 12));
            }
            if (type.equals("mdia")) {
                int q = body, mEnd = (int) (p + s);
                while (q + 8 < mEnd) {
                    long s2 = boxSize(d, q, mEnd);
                    if (s2 < 8 || q + s2 > mEnd) break;
                    if (boxType(d, q).equals("hdlr")) {
                        // The handler type is read 8 bytes into the hdlr body, after version/flags
                        // and pre_defined; both checks read that same field.
                        String ht = boxType(d, q + boxHeader(d, q) + 4);
                        isAudio = ht.equals("soun") || new String(d, q + boxHeader(d, q) + 8, 4, StandardCharsets.ISO_8859_1).equals("soun");
                    }
                    q += (int) s2;
                }
            }
            p += (int) s;
        }
        if (!isAudio) return;
        init.trackId = trackId;
        // cari stsd/mp4a/esds buat ASC + timescale + durasi (pakai ulang mekanisme walk buat nemu mdhd juga)
        walkAudio(d, start, end, init);
    }

    /**
     * Recurses through mdia, minf and stbl to reach mdhd and stsd. mdhd always sets timescale, but
     * sets durationUs only when mvhd gave none.
     */
    void walkAudio(byte[] d, int start, int end, Fmp4Init init) {
        int p = start;
        while (p + 8 <= end) {
            long s = boxSize(d, p, end);
            if (s < 8 || p + s > end) break;
            String type = boxType(d, p);
            int body = p + boxHeader(d, p);
            int bodyEnd = (int) (p + s);
            if (type.equals("mdia") || type.equals("minf") || type.equals("stbl")) {
                walkAudio(d, body, bodyEnd, init);
            } else if (type.equals("mdhd")) {
                int ver = d[body] & 0xff;
                init.timescale = u32(d, body + (ver == 1 ? 20 : 12));
                long dur = ver == 1 ? u64(d, body + 24) : (u32(d, body + 16) & 0xffffffffL);
                if (init.timescale > 0 && dur > 0 && init.durationUs <= 0) init.durationUs = dur * 1_000_000L / init.timescale;
            } else if (type.equals("stsd")) {
                // The entry count follows version and flags, and the sample entries start 8 bytes
                // into the body.
                int entryCount = u32(d, body + 4);
                int q = body + 8;
                for (int i = 0; i < entryCount && q + 8 <= bodyEnd; i++) {
                    long s2 = boxSize(d, q, bodyEnd);
                    if (s2 < 8 || q + s2 > bodyEnd) break;
                    String entryType = boxType(d, q);
                    if (entryType.equals("mp4a")) {
                        // Fixed mp4a layout after an 8-byte header: channel count at +24, and
                        // sample rate as 16.16 fixed point at +32, so the shift keeps the integer
                        // part. 0xAC440000 >>> 16 gives 44100.
                        init.channels = u16(d, q + 24);
                        init.sampleRate = u32(d, q + 32) >>> 16;
                        // Child boxes start after the 8-byte header and 28 bytes of audio sample
                        // entry fields.
                        int r = q + 8 + 28;
                        while (r + 8 < q + s2) {
                            long s3 = boxSize(d, r, (int) (q + s2));
                            if (s3 < 8 || r + s3 > q + s2) break;
                            // The esds body begins with 4 bytes of version and flags, skipped
                            // before scanning descriptors.
                            if (boxType(d, r).equals("esds")) init.asc = parseEsds(d, r + boxHeader(d, r) + 4, (int) (r + s3));
                            r += (int) s3;
                        }
                    }
                    q += (int) s2;
                }
            }
            p += (int) s;
        }
    }

    byte[] parseEsds(byte[] d, int start, int end) {
        // scan descriptor OD/ES/DCD tanpa parser ketat — cari DecoderSpecificInfo (tag 0x05)
        int[] pos = {start};
        // A one-element array serves as a cursor that the recursive findAsc moves forward.
        return findAsc(d, pos, end);
    }

    /**
     * Scans MPEG-4 descriptors from pos[0] to end, descending into ES_Descriptor and
     * DecoderConfigDescriptor, and returns the payload of the first DecoderSpecificInfo or null.
     */
    byte[] findAsc(byte[] d, int[] pos, int end) {
        while (pos[0] < end) {
            int tag = d[pos[0]++] & 0xff;
            int size = 0, b;
            // The size is stored in 7-bit groups, each with 0x80 set while more follow: 0x80 0x80
            // 0x80 0x22 decodes to 34. Running out of bytes mid-size returns null.
            do {
                if (pos[0] >= end) return null;
                b = d[pos[0]++] & 0xff;
                size = (size << 7) | (b & 0x7f);
            } while ((b & 0x80) != 0);
            // Clamped so a size that overstates the remaining bytes cannot read past end.
            int dataEnd = Math.min(end, pos[0] + size);
            // Trailing zero bytes are dropped from the payload, but at least two bytes are always
            // kept.
            if (tag == 0x05) {
                int len = dataEnd - pos[0];
                while (len > 2 && d[pos[0] + len - 1] == 0) len--;
                byte[] out = new byte[len];
                System.arraycopy(d, pos[0], out, 0, len);
                return out;
            }
            if (tag == 0x03) { // ES_Descriptor: lewati header (3 byte sebelum nested)
                pos[0] += 3;
                byte[] r = findAsc(d, pos, dataEnd);
                if (r != null) return r;
            } else if (tag == 0x04) { // DecoderConfigDescriptor: lewati 13 byte ObjType+stream info
                pos[0] += 13;
                byte[] r = findAsc(d, pos, dataEnd);
                if (r != null) return r;
            }
            // The cursor skips the whole descriptor, so unrelated tags and fruitless nested
            // searches move on to the next sibling.
            pos[0] = dataEnd;
        }
        return null;
    }

    /**
     * Builds the segment map from a sidx box starting at start, where end is the box end or the
     * download limit. Offsets are absolute, counted from the byte after sidx, and start times
     * accumulate from 0.
     */
    void parseSidx(byte[] d, int start, int end, Fmp4Init init) {
        int body = start + boxHeader(d, start);
        int ver = d[body] & 0xff;
        // Timescale follows version/flags and the 4-byte reference id.
        long timescale = u32(d, body + 8) & 0xffffffffL;
        long earliestOffset;
        int p = body + 12;
        // The value kept in earliestOffset is the field after the presentation time, the byte
        // distance from the end of sidx to the first segment; both fields are 8 bytes in version 1
        // and 4 bytes in version 0.
        if (ver == 1) { earliestOffset = u64(d, p + 8); p += 16; }
        else { earliestOffset = u32(d, p + 4) & 0xffffffffL; p += 8; }
        p += 2; // reserved
        int refCount = u16(d, p); p += 2;
        // The arrays are sized from the reference count even if the loop stops early on a
        // truncated box, leaving the remaining entries at 0.
        init.segOff = new long[refCount];
        init.segSize = new long[refCount];
        init.segStartUs = new long[refCount];
        long off = end + earliestOffset;
        long startUs = 0;
        for (int i = 0; i < refCount && p + 12 <= end; i++) {
            // The top bit is the reference type, so masking keeps the 31-bit referenced size.
            long refSize = u32(d, p) & 0x7fffffffL;
            p += 4;
            long dur = u32(d, p) & 0xffffffffL;
            // Moves past the duration and the 4-byte SAP field to the next 12-byte reference.
            p += 8;
            init.segOff[i] = off;
            init.segSize[i] = refSize;
            init.segStartUs[i] = startUs;
            off += refSize;
            // With references of 5000 and 6000 bytes after a sidx ending at 100, the offsets are
            // 100 and 5100; durations of 441000 at timescale 44100 give start times 0 and
            // 10_000_000.
            if (timescale > 0) startUs += dur * 1_000_000L / timescale;
        }
        // When the references sum to a positive duration, that sum replaces the mvhd or mdhd
        // duration.
        if (startUs > 0) init.durationUs = startUs;
    }

    // potong tiap moof di segmen jadi sampel AAC mentah lalu dorong ke queue (lihat runFmp4).
    // false kalau dorongan terputus (ada seek tertunda atau engine berhenti).
    boolean enqueueSegment(byte[] data, long baseOffset, Fmp4Init init,
                           ArrayBlockingQueue<Sample> queue, int gen, long minPtsUs) throws Exception {
        // Walks the top-level boxes of one downloaded segment; only moof boxes are handled, since
        // their trun entries locate sample bytes inside the same array. baseOffset is the file
        // offset of data[0].
        int pos = 0;
        while (pos + 8 <= data.length) {
            long sz = boxSize(data, pos, data.length);
            if (sz < 8 || pos + sz > data.length) break;
            if (boxType(data, pos).equals("moof")) {
                if (!enqueueMoof(data, pos, (int) sz, baseOffset, init, queue, gen, minPtsUs)) return false;
            }
            pos += (int) sz;
        }
        return true;
    }

    /**
     * Walks the children of a moof and hands each traf on with the moof start, which sample
     * offsets default to. Returns false as soon as a traf is interrupted.
     */
    boolean enqueueMoof(byte[] d, int start, int size, long baseOffset, Fmp4Init init,
                        ArrayBlockingQueue<Sample> queue, int gen, long minPtsUs) throws Exception {
        int end = start + size;
        int p = start + 8;
        while (p + 8 <= end) {
            long s = boxSize(d, p, end);
            if (s < 8 || p + s > end) break;
            if (boxType(d, p).equals("traf")) {
                if (!enqueueTraf(d, p, (int) s, start, baseOffset, init, queue, gen, minPtsUs)) return false;
            }
            p += (int) s;
        }
        return true;
    }

    /**
     * Turns one traf into Samples. tfhd gives track id, optional absolute base offset and
     * per-fragment defaults, tfdt gives the start decode time, and trun boxes are collected first
     * and parsed last so child order does not matter.
     */
    boolean enqueueTraf(byte[] d, int start, int size, int moofStart, long baseOffset, Fmp4Init init,
                        ArrayBlockingQueue<Sample> queue, int gen, long minPtsUs) throws Exception {
        int end = start + size;
        long defDur = init.trexDur, defSize = init.trexSize;
        long decodeTime = -1;
        long dataBase = moofStart;
        List<int[]> runs = new ArrayList<>(); // {offset trun, ukuran trun}

        int p = start + 8;
        int tfhdTrackId = -1;
        long baseDataOffsetForTfhd = -1;
        while (p + 8 <= end) {
            long s = boxSize(d, p, end);
            if (s < 8 || p + s > end) break;
            String type = boxType(d, p);
            int body = p + boxHeader(d, p);
            if (type.equals("tfhd")) {
                // tfhd flags: 0x1 adds a 64-bit base data offset, 0x2 a sample description index
                // that is skipped, 0x8 a default duration, 0x10 a default size.
                int flags = u32(d, body) & 0xffffff;
                int b = body + 4;
                tfhdTrackId = u32(d, b); b += 4;
                if ((flags & 0x1) != 0) { baseDataOffsetForTfhd = u64(d, b); b += 8; }
                if ((flags & 0x2) != 0) b += 4;
                if ((flags & 0x8) != 0) { defDur = u32(d, b) & 0xffffffffL; b += 4; }
                if ((flags & 0x10) != 0) { defSize = u32(d, b) & 0xffffffffL; b += 4; }
            } else if (type.equals("tfdt")) {
                int ver = d[body] & 0xff;
                decodeTime = ver == 1 ? u64(d, body + 4) : (u32(d, body + 4) & 0xffffffffL);
            } else if (type.equals("trun")) {
                runs.add(new int[] {p, (int) s});
            }
            p += (int) s;
        }
        // A traf for another track is skipped with true so the rest of the segment is still
        // processed.
        if (init.trackId >= 0 && tfhdTrackId >= 0 && tfhdTrackId != init.trackId) return true; // bukan track audio
        if (decodeTime < 0) decodeTime = 0;
        // An absolute base offset is turned into an index into d by subtracting the file offset of
        // d's first byte.
        if (baseDataOffsetForTfhd >= 0) dataBase = baseDataOffsetForTfhd - baseOffset;

        long dataPos = -1;
        for (int[] run : runs) {
            int b = run[0] + boxHeader(d, run[0]);
            int flags = u32(d, b) & 0xffffff; b += 4;
            int count = u32(d, b); b += 4;
            long trunDataOffset = -1;
            // trun flags: 0x1 adds a data offset from dataBase, and 0x4 a first-sample flags field
            // that is skipped. A run without a data offset continues from where the previous run's
            // bytes ended.
            if ((flags & 0x1) != 0) { trunDataOffset = u32(d, b); b += 4; }
            if ((flags & 0x4) != 0) b += 4;
            if (trunDataOffset >= 0) dataPos = dataBase + trunDataOffset;
            for (int s = 0; s < count; s++) {
                long dur = defDur, ssize = defSize;
                // Optional per-sample fields in order: 0x100 duration, 0x200 size, 0x400 flags,
                // 0x800 composition offset; missing duration and size fall back to the defaults.
                if ((flags & 0x100) != 0) { dur = u32(d, b) & 0xffffffffL; b += 4; }
                if ((flags & 0x200) != 0) { ssize = u32(d, b) & 0xffffffffL; b += 4; }
                if ((flags & 0x400) != 0) b += 4;
                if ((flags & 0x800) != 0) b += 4;
                // decodeTime is in track timescale; 88200 at timescale 44100 gives 2_000_000 us.
                // parseInit has made sure timescale is positive.
                long ptsUs = decodeTime * 1_000_000L / init.timescale;
                // Samples are copied only when their bytes lie inside d and their time is at or
                // after minPtsUs, so after a seek the start of a segment before the target is
                // dropped; decode time still advances for skipped samples.
                if (dataPos >= 0 && ssize > 0 && dataPos + ssize <= d.length && ptsUs >= minPtsUs) {
                    byte[] sampleBytes = new byte[(int) ssize];
                    System.arraycopy(d, (int) dataPos, sampleBytes, 0, sampleBytes.length);
                    // Stops the whole walk when the queue refuses, which happens on a pending seek
                    // or shutdown.
                    if (!offerSample(queue, new Sample(ptsUs, sampleBytes, gen))) return false;
                }
                if (dataPos >= 0) dataPos += ssize;
                decodeTime += dur;
            }
        }
        return true;
    }

    // sampel mentah untuk diumpan ke MediaCodec — lihat enqueueSegment
    static class Sample {
        /**
         * A marker has null data and carries the seek target in ptsUs; an eos sample also has null
         * data. gen is the playGen value when the sample was made.
         */
        long ptsUs; byte[] data; boolean eos; boolean marker; int gen;
        Sample(long ptsUs, byte[] data, int gen) { this.ptsUs = ptsUs; this.data = data; this.gen = gen; }
    }

    // dorong sampel ke queue produser; false kalau berhenti atau ada seek tertunda
    boolean offerSample(ArrayBlockingQueue<Sample> queue, Sample s) throws Exception {
        // Offers in 100 ms slices so the flags are rechecked while the queue is full; a pending
        // seek makes it give up on ordinary samples so the producer can turn back to the seek.
        while (running && !released) {
            if (seekToUs >= 0 && !s.marker) return false;
            if (queue.offer(s, 100, TimeUnit.MILLISECONDS)) return true;
        }
        return false;
    }

    // sama seperti offerSample tapi tanpa pintu keluar seekToUs — dipakai buat sampel sinyal marker/eos
    boolean offerSampleForce(ArrayBlockingQueue<Sample> queue, Sample s) throws Exception {
        // Used for markers and end-of-stream, which have to arrive even while a seek is pending;
        // it gives up only when the engine stops.
        while (running && !released) {
            if (queue.offer(s, 100, TimeUnit.MILLISECONDS)) return true;
        }
        return false;
    }

    // ambil byte [start..end] lewat HTTP Range, dengan retry + backoff
    byte[] fetchRange(String url, Map<String, String> headers, long start, long end) throws Exception {
        // Delegates with seek abort off, so a pending seek does not interrupt this fetch.
        return fetchRange(url, headers, start, end, false);
    }

    /**
     * end is inclusive: 0..262143 requests 262144 bytes. Bytes already received are kept, and each
     * retry resumes at start plus that count. There are up to seven attempts, with waits of 500,
     * 1000, 2000, 4000, 8000 and 8000 ms after the first six failures; the last error is thrown.
     */
    byte[] fetchRange(String url, Map<String, String> headers, long start, long end, boolean allowSeekAbort) throws Exception {
        long want = end - start + 1;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        Exception lastErr = null;
        long[] backoffMs = {500, 1000, 2000, 4000, 8000, 8000};
        for (int attempt = 0; attempt <= backoffMs.length; attempt++) {
            if (released || !running) throw new Exception("fetch dibatalkan");
            if (allowSeekAbort && seekToUs >= 0) throw new Exception("fetch seek");
            try {
                long cur = start + buf.size();
                byte[] part = fetchRangeOnce(url, headers, cur, end, want - buf.size());
                buf.write(part);
                // pendek di ujung berkas itu wajar, bukan kepotong
                if (buf.size() >= want || contentLengthHint > 0 && start + buf.size() >= contentLengthHint) return buf.toByteArray();
                throw new Exception("range kepotong " + buf.size() + "/" + want);
            } catch (Exception e) {
                lastErr = e;
                String msg = lastErr.getMessage();
                // Matches the "HTTP 403" text built by fetchRangeOnce; that status is thrown at
                // once without retrying.
                if (msg != null && msg.contains("HTTP 403")) throw lastErr;
                if (released || !running) throw lastErr;
                if (allowSeekAbort && seekToUs >= 0) throw lastErr;
                if (attempt < backoffMs.length) {
                    // The wait is spent in 100 ms sleeps so release, stop or an allowed seek can
                    // cut it short.
                    long deadline = System.currentTimeMillis() + backoffMs[attempt];
                    while (System.currentTimeMillis() < deadline) {
                        if (released || !running) throw lastErr;
                        if (allowSeekAbort && seekToUs >= 0) throw lastErr;
                        Thread.sleep(100);
                    }
                }
            }
        }
        throw lastErr;
    }

    /**
     * Performs one ranged GET and reads at most want bytes in 64 KiB chunks, stopping early at end
     * of stream. The Range header is set after the caller's headers, so it replaces any Range they
     * contain.
     */
    byte[] fetchRangeOnce(String url, Map<String, String> headers, long start, long end, long want) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setConnectTimeout(10000);
        conn.setReadTimeout(20000);
        if (headers != null) for (Map.Entry<String, String> e : headers.entrySet()) conn.setRequestProperty(e.getKey(), e.getValue());
        conn.setRequestProperty("Range", "bytes=" + start + "-" + end);
        int code = conn.getResponseCode();
        try {
            // A 206 is required, except that a full 200 response is accepted when the range starts
            // at 0. Any other status throws with "HTTP <code>" in the message, which fetchRange
            // inspects.
            if (code != 206 && !(code == 200 && start == 0)) throw new Exception("HTTP " + code + " range " + start);
            // panjang berkas belum diketahui: ambil dari Content-Range "bytes a-b/total" (atau Content-Length jawaban 200)
            String cr = conn.getHeaderField("Content-Range");
            // The length is learned once: from Content-Length on a 200, or from the total after
            // the slash in a "bytes a-b/total" Content-Range; any other form leaves 0.
            if (contentLengthHint <= 0) contentLengthHint = code == 200 ? conn.getContentLengthLong()
                    : cr != null && cr.matches("bytes \\d+-\\d+/\\d+") ? Long.parseLong(cr.substring(cr.indexOf('/') + 1)) : 0;
            InputStream in = conn.getInputStream();
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            byte[] chunk = new byte[65536];
            while (buf.size() < want) {
                int n = in.read(chunk, 0, (int) Math.min(chunk.length, want - buf.size()));
                if (n <= 0) break;
                buf.write(chunk, 0, n);
            }
            in.close();
            return buf.toByteArray();
        } finally {
            conn.disconnect();
        }
    }

    /**
     * Plays fMP4 over HTTP. It downloads the head, parses moov and sidx, and then fetches one sidx
     * segment per request from a producer while runFmp4 decodes. Without a sidx the whole file is
     * downloaded first.
     */
    void decodeFmp4Http(String url, Map<String, String> headers) throws Exception {
        // ambil init (moov) + coba sidx dulu
        int initRange = 256 * 1024;
        // The head covers the first 256 KiB, or the whole file when it is known to be smaller: a
        // 100_000-byte file requests 0..99_999.
        byte[] head = fetchRange(url, headers, 0, contentLengthHint > 0 ? Math.min(contentLengthHint, initRange) - 1 : initRange - 1);
        Fmp4Init init;
        try {
            init = parseInit(head, head.length);
        } catch (Exception e) {
            // A failed init parse (for example moov ending beyond 256 KiB) is retried once with
            // the first 1 MiB; a second failure propagates to decode's onError.
            head = fetchRange(url, headers, 0, contentLengthHint > 0 ? Math.min(contentLengthHint, 1 << 20) - 1 : (1 << 20) - 1);
            init = parseInit(head, head.length);
        }
        if (init.segOff == null || init.segOff.length == 0) {
            // gak ada sidx — unduh seluruh file lalu decode via parsing moof biasa
            ByteArrayOutputStream all = new ByteArrayOutputStream();
            all.write(head);
            long got = head.length;
            while (contentLengthHint <= 0 || got < contentLengthHint) {
                // Downloads in 1 MiB steps, each ending at the known length when one is set.
                long end = contentLengthHint > 0 ? Math.min(contentLengthHint, got + (1 << 20)) - 1 : got + (1 << 20) - 1;
                byte[] part = fetchRange(url, headers, got, end);
                if (part.length == 0) break;
                all.write(part);
                got += part.length;
                // A part shorter than requested is taken as the end of the file, which is how the
                // loop ends when the length is unknown.
                if (part.length < end - (got - part.length) + 1) break;
            }
            // bukan fMP4 (moov + mdat biasa): serahkan ke MediaExtractor
            if (!decodeFmp4Bytes(all.toByteArray())) decodeExtractor(url, headers);
            return;
        }

        final byte[] headBytes = head;
        final Fmp4Init readyInit = init;
        // The sidx duration, when present, is what positionMs and the analysis buckets use.
        durationUs = init.durationUs;
        runFmp4(init, () -> {
            ArrayBlockingQueue<Sample> queue = sampleQueue;
            int seg = 0;
            long skipBeforeUs = 0;
            while (running && !released && seg < readyInit.segOff.length) {
                // A pending seek is handled at the top of the loop: a new generation makes queued
                // and in-flight samples stale, the queue is emptied, and a marker tells the
                // consumer to flush. Playback then restarts at the last segment whose start time
                // is not after the target.
                long target = seekToUs;
                if (target >= 0) {
                    seekToUs = -1;
                    playGen++;
                    queue.clear();
                    Sample marker = new Sample(target, null, playGen);
                    marker.marker = true;
                    if (!offerSampleForce(queue, marker)) return;
                    int ns = 0;
                    while (ns + 1 < readyInit.segOff.length && readyInit.segStartUs[ns + 1] <= target) ns++;
                    seg = ns;
                    skipBeforeUs = target;
                    continue;
                }
                long off = readyInit.segOff[seg], ssize = readyInit.segSize[seg];
                byte[] part;
                try {
                    // Segments already inside the downloaded head are copied from it instead of
                    // fetched again.
                    if (off + ssize <= headBytes.length) {
                        part = new byte[(int) ssize];
                        System.arraycopy(headBytes, (int) off, part, 0, part.length);
                    } else {
                        part = fetchRange(url, headers, off, off + ssize - 1, true);
                    }
                } catch (Exception e) {
                    // A fetch aborted by a new seek is not an error; the loop goes back to handle
                    // the seek.
                    if (seekToUs >= 0 && running && !released) continue;
                    throw e;
                }
                // An interrupted segment keeps seg unchanged; the loop top then handles the seek
                // or ends because the engine stopped.
                if (!enqueueSegment(part, off, readyInit, queue, playGen, skipBeforeUs)) {
                    skipBeforeUs = 0;
                    continue;
                }
                skipBeforeUs = 0;
                seg++;
            }
            // Sent with the current generation so the consumer accepts it only if no seek happened
            // after it.
            Sample eos = new Sample(0, null, playGen);
            eos.eos = true;
            offerSampleForce(queue, eos);
        });
    }

    /**
     * Plays an fMP4 held fully in memory: returns false at once when the bytes are not fragmented,
     * otherwise blocks in runFmp4 until playback ends and returns true. Init parsing looks only at
     * the first 2 MiB.
     */
    boolean decodeFmp4Bytes(byte[] data) throws Exception {
        if (!isFmp4(data)) return false;
        Fmp4Init init = parseInit(data, Math.min(data.length, 2 * 1048576));
        durationUs = init.durationUs;
        runFmp4(init, () -> {
            ArrayBlockingQueue<Sample> queue = sampleQueue;
            long skipBeforeUs = 0;
            while (running && !released) {
                long target = seekToUs;
                // Since all bytes are present, a seek just restarts the moof walk from the file
                // start with samples before the target skipped.
                if (target >= 0) {
                    seekToUs = -1;
                    playGen++;
                    queue.clear();
                    Sample marker = new Sample(target, null, playGen);
                    marker.marker = true;
                    if (!offerSampleForce(queue, marker)) return;
                    skipBeforeUs = target;
                }
                int pos = 0;
                boolean complete = true;
                while (pos + 8 <= data.length && complete) {
                    long sz = boxSize(data, pos, data.length);
                    if (sz < 8 || pos + sz > data.length) break;
                    if (boxType(data, pos).equals("moof")) {
                        // baseOffset is 0 because data starts at the start of the file.
                        complete = enqueueMoof(data, pos, (int) sz, 0, init, queue, playGen, skipBeforeUs);
                    }
                    pos += (int) sz;
                }
                // An interrupted walk (a seek or a stop) repeats the outer loop, which handles the
                // seek or exits.
                if (complete) break;
            }
            Sample eos = new Sample(0, null, playGen);
            eos.eos = true;
            offerSampleForce(queue, eos);
        });
        return true;
    }

    // produser sampel untuk runFmp4
    interface Producer { void run() throws Exception; }

    // konsumen: thread produser mengisi sampleQueue, thread ini mengumpan MediaCodec
    // dan menulis hasil PCM ke AudioTrack
    void runFmp4(Fmp4Init init, Producer producer) throws Exception {
        // Decodes the fMP4 route. A producer thread fills the queue while this thread feeds AAC
        // samples built with the init's config bytes to MediaCodec and writes PCM through
        // drainCodec. playGen starts at 0 here because the producer only increments it.
        sampleQueue = new ArrayBlockingQueue<>(480);
        playGen = 0;
        MediaCodec codec = null;
        final Exception[] pendingError = {null};
        Thread producerThread = new Thread(() -> {
            try {
                producer.run();
                // seek sesudah semua sampel + eos masuk queue: produser jalan lagi dari posisi baru
                while (running && !released) {
                    if (seekToUs >= 0) producer.run(); else Thread.sleep(60);
                }
            } catch (Exception e) {
                // The error is stored for the consumer, and an end-of-stream sample is forced in
                // so the consumer stops waiting for data.
                pendingError[0] = e;
                Sample eos = new Sample(0, null, playGen);
                eos.eos = true;
                try { offerSampleForce(sampleQueue, eos); } catch (Exception ignored) {}
            }
        }, "oasis-fmp4-prod");
        producerThread.start();

        try {
            int channelMask = init.channels == 1 ? AudioFormat.CHANNEL_OUT_MONO : AudioFormat.CHANNEL_OUT_STEREO;
            int minBuf = AudioTrack.getMinBufferSize(init.sampleRate, channelMask, AudioFormat.ENCODING_PCM_16BIT);
            track = new AudioTrack.Builder()
                    .setAudioAttributes(new AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_MEDIA)
                            .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                            .build())
                    .setAudioFormat(new AudioFormat.Builder()
                            .setSampleRate(init.sampleRate)
                            .setChannelMask(channelMask)
                            .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                            .build())
                    .setBufferSizeInBytes(Math.max(minBuf, 128 * 1024))
                    .setTransferMode(AudioTrack.MODE_STREAM)
                    .build();
            track.setVolume(volume);
            MediaFormat format = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, init.sampleRate, init.channels == 1 ? 1 : 2);
            // The init's config bytes become csd-0; a missing config already made parseInit throw.
            format.setByteBuffer("csd-0", ByteBuffer.wrap(init.asc));
            format.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, 65536);

            codec = MediaCodec.createDecoderByType(MediaFormat.MIMETYPE_AUDIO_AAC);
            codec.configure(format, null, null, 0);
            codec.start();
            track.play();

            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            boolean sawOutputEos = false;
            boolean sawInputEos = false;
            while (running && !released && !sawOutputEos) {
                if (paused) { Thread.sleep(60); continue; }

                // Polling with a 100 ms timeout lets the loop recheck the flags and keep draining
                // output while the queue is empty.
                Sample s = sampleQueue.poll(100, TimeUnit.MILLISECONDS);
                if (s != null) {
                    if (s.marker) {
                        // A marker flushes codec input and output and the track's buffered PCM,
                        // restarts the track unless paused, and sets position to the seek target.
                        try {
                            codec.flush();
                            track.pause();
                            track.flush();
                            if (!paused) track.play();
                        } catch (Exception ignored) {}
                        positionUs = s.ptsUs;
                        continue;
                    } else if (s.eos) {
                        // End-of-stream counts only for the current generation with no seek
                        // pending; an older one means a seek restarted the producer.
                        if (s.gen == playGen && seekToUs < 0) sawInputEos = true;
                    } else if (s.gen == playGen) {
                        boolean fed = false;
                        // Retries until an input buffer frees up, draining output between attempts
                        // so the codec can release input buffers. Samples from an older generation
                        // are dropped without being fed.
                        while (!fed && running && !released && s.gen == playGen && seekToUs < 0) {
                            if (paused) { Thread.sleep(60); continue; }
                            int inIdx = codec.dequeueInputBuffer(10_000);
                            if (inIdx >= 0) {
                                ByteBuffer inBuf = codec.getInputBuffer(inIdx);
                                inBuf.clear();
                                inBuf.put(s.data);
                                codec.queueInputBuffer(inIdx, 0, s.data.length, s.ptsUs, 0);
                                fed = true;
                            }
                            if (drainCodec(codec, info)) sawOutputEos = true;
                        }
                        if (s.gen == playGen && seekToUs < 0) positionUs = s.ptsUs;
                    }
                }

                // Input end-of-stream is queued once as an empty buffer stamped with the duration,
                // on the first iteration that finds a free input buffer.
                if (sawInputEos && !sawOutputEos) {
                    int inIdx = codec.dequeueInputBuffer(10_000);
                    if (inIdx >= 0) {
                        codec.queueInputBuffer(inIdx, 0, 0, durationUs, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                        sawInputEos = false;
                    }
                }
                if (drainCodec(codec, info)) sawOutputEos = true;
            }

            // A producer error before any PCM was produced is thrown so decode reports it through
            // onError.
            if (pendingError[0] != null && !preparedFired) throw pendingError[0];
            if (sawOutputEos && running && !released) {
                // An error after audio has started is reported only when the decoder reaches
                // end-of-stream, in place of onCompletion.
                if (pendingError[0] != null && cb != null) cb.onError("fMP4: " + pendingError[0].getMessage());
                else if (cb != null) cb.onCompletion();
            }
        } finally {
            // Clearing running makes the producer's offer and sleep loops exit within about 100
            // ms, so the join below returns.
            running = false;
            try { producerThread.join(); } catch (InterruptedException ignored) {}
            if (codec != null) {
                try { codec.stop(); codec.release(); } catch (Exception ignored) {}
            }
            if (released) release(); // track yang baru dibuat sesudah release
        }
    }

    /**
     * Pulls every output buffer ready right now (timeout 0) and writes its PCM to the track; any
     * negative index ends the drain. Returns true if an end-of-stream buffer was seen.
     */
    boolean drainCodec(MediaCodec codec, MediaCodec.BufferInfo info) throws Exception {
        boolean eos = false;
        while (true) {
            int outIdx = codec.dequeueOutputBuffer(info, 0);
            if (outIdx >= 0) {
                if (info.size > 0) {
                    ByteBuffer outBuf = codec.getOutputBuffer(outIdx);
                    outBuf.position(info.offset);
                    outBuf.limit(info.offset + info.size);
                    byte[] pcm = new byte[info.size];
                    outBuf.get(pcm);
                    analyzePcm(pcm, info.presentationTimeUs);
                    if (!preparedFired) {
                        preparedFired = true;
                        if (cb != null) cb.onPrepared();
                    }
                    // The generation is captured so a seek during a blocking write stops writing
                    // PCM that belongs to the old position.
                    int myGen = playGen;
                    int written = 0;
                    while (written < pcm.length && running && !released && playGen == myGen && seekToUs < 0) {
                        if (paused) { Thread.sleep(60); continue; }
                        // Read into a local because release can set track to null between writes;
                        // without a track the write loop simply ends.
                        AudioTrack t = track;
                        if (t == null) break;
                        int w = t.write(pcm, written, pcm.length - written);
                        if (w < 0) throw new Exception("AudioTrack error " + w);
                        written += w;
                    }
                    if (playGen == myGen && seekToUs < 0) positionUs = info.presentationTimeUs;
                }
                codec.releaseOutputBuffer(outIdx, false);
                if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) eos = true;
            } else {
                return eos;
            }
        }
    }

    // hitung profil kenceng (PEAKS potongan) satu berkas lewat MediaExtractor terpisah
    public static float[] scanPeaks(String url) {
        // Decodes a file as fast as the codec allows, without an AudioTrack, to fill a
        // PEAKS-bucket loudness profile. Returns null when there is no audio track, the duration
        // is missing or not positive, or any step throws. Buckets never reached stay -1.
        MediaExtractor ext = new MediaExtractor();
        MediaCodec codec = null;
        try {
            ext.setDataSource(url);
            MediaFormat format = null;
            int trackIdx = -1;
            for (int i = 0; i < ext.getTrackCount(); i++) {
                MediaFormat f = ext.getTrackFormat(i);
                String m = f.getString(MediaFormat.KEY_MIME);
                if (m != null && m.startsWith("audio/")) { format = f; trackIdx = i; break; }
            }
            if (trackIdx < 0 || !format.containsKey(MediaFormat.KEY_DURATION)) return null;
            long total = format.getLong(MediaFormat.KEY_DURATION);
            if (total <= 0) return null;
            ext.selectTrack(trackIdx);
            codec = MediaCodec.createDecoderByType(format.getString(MediaFormat.KEY_MIME));
            codec.configure(format, null, null, 0);
            codec.start();
            float[] peaks = new float[PEAKS];
            Arrays.fill(peaks, -1f);
            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            boolean inEos = false, outEos = false;
            while (!outEos) {
                if (!inEos) {
                    int inIdx = codec.dequeueInputBuffer(10_000);
                    if (inIdx >= 0) {
                        ByteBuffer inBuf = codec.getInputBuffer(inIdx);
                        int size = ext.readSampleData(inBuf, 0);
                        if (size < 0) {
                            codec.queueInputBuffer(inIdx, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                            inEos = true;
                        } else {
                            codec.queueInputBuffer(inIdx, 0, size, ext.getSampleTime(), 0);
                            ext.advance();
                        }
                    }
                }
                int outIdx = codec.dequeueOutputBuffer(info, 10_000);
                if (outIdx >= 0) {
                    if (info.size > 0) {
                        ByteBuffer outBuf = codec.getOutputBuffer(outIdx);
                        outBuf.position(info.offset);
                        outBuf.limit(info.offset + info.size);
                        byte[] pcm = new byte[info.size];
                        outBuf.get(pcm);
                        // Samples are little-endian 16-bit, and channels are mixed into one RMS.
                        // At most about 1024 values are read per buffer: 8192 bytes give 4096
                        // samples, stride 4, and 1024 values.
                        int sampleCount = pcm.length / 2;
                        int stride = Math.max(1, sampleCount / 1024);
                        double sum = 0; int n = 0;
                        for (int i = 0; i < sampleCount; i += stride) {
                            int lo = pcm[i * 2] & 0xff;
                            short s = (short) (lo | (pcm[i * 2 + 1] << 8));
                            double v = s / 32768.0;
                            sum += v * v; n++;
                        }
                        float rms = (float) Math.sqrt(sum / Math.max(1, n));
                        // The bucket is pts times PEAKS over the duration, clamped to the last
                        // bucket: 50 s into a 200 s file lands in bucket 40.
                        int b = (int) Math.min(PEAKS - 1, Math.max(0, info.presentationTimeUs) * PEAKS / total);
                        // RMS is scaled so 0.42 and above maps to 1, and each bucket keeps its
                        // loudest buffer.
                        float v = Math.min(1f, rms / 0.42f);
                        if (v > peaks[b]) peaks[b] = v;
                    }
                    codec.releaseOutputBuffer(outIdx, false);
                    if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) outEos = true;
                }
            }
            return peaks;
        } catch (Exception e) {
            return null;
        } finally {
            if (codec != null) { try { codec.stop(); codec.release(); } catch (Exception ignored) {} }
            try { ext.release(); } catch (Exception ignored) {}
        }
    }

    /**
     * Updates the loudness profile, the smoothed energy and the bpm estimate from one decoded
     * buffer, using the same sampled RMS as scanPeaks. Buffers under 256 samples (512 bytes) are
     * ignored entirely.
     */
    void analyzePcm(byte[] pcm, long ptsUs) {
        int samples = pcm.length / 2;
        if (samples < 256) return;
        int stride = Math.max(1, samples / 1024);
        double sum = 0; int n = 0;
        for (int i = 0; i < samples; i += stride) {
            int lo = pcm[i * 2] & 0xff;
            short s = (short) (lo | (pcm[i * 2 + 1] << 8));
            double v = s / 32768.0;
            sum += v * v; n++;
        }
        float rms = (float) Math.sqrt(sum / Math.max(1, n));

        // Peaks are only recorded when a duration is known; in the fMP4 routes that is the sidx,
        // mvhd or mdhd duration.
        if (durationUs > 0 && ptsUs >= 0) {
            int b = (int) Math.min(PEAKS - 1, ptsUs * PEAKS / durationUs);
            float v = Math.min(1f, rms / 0.42f);
            if (v > peaks[b]) peaks[b] = v;
        }

        // tenaga haluskan
        energy += (Math.min(1f, rms / 0.35f) - energy) * 0.08f;

        // onset: flux positif dari lonjakan sesaat di atas rata-rata bergerak
        float flux = Math.max(0, rms - prevRms);
        // Energy moves 8% toward min(1, rms / 0.35) per buffer: from 0 with rms 0.35 it becomes
        // 0.08. Flux is the rise in RMS since the previous buffer, with falls counted as 0.
        prevRms = rms;
        // The flux average moves 5% per buffer; an onset needs a rise of at least 0.02 and more
        // than 2.2 times that average.
        fluxAvg += (flux - fluxAvg) * 0.05f;
        if (flux > Math.max(0.02f, fluxAvg * 2.2f)) {
            if (lastOnsetUs < 0 || ptsUs - lastOnsetUs > 240_000) { // jarak minimal ~250 BPM
                lastOnsetUs = ptsUs;
                // Onsets older than 10 s before the newest one are dropped, so the estimate
                // follows recent tempo. Onset history is reset by start only, not by seek.
                onsets.addLast(ptsUs);
                while (!onsets.isEmpty() && ptsUs - onsets.peekFirst() > 10_000_000) onsets.pollFirst();
                // At least five onsets, giving four gaps, are needed. The median is the element at
                // index length/2, the upper middle for an even count: gaps 0.48, 0.5, 0.5, 0.52 s
                // give 0.5 s, which is 120 BPM.
                if (onsets.size() >= 5) {
                    Long[] arr = onsets.toArray(new Long[0]);
                    long[] gaps = new long[arr.length - 1];
                    for (int i = 1; i < arr.length; i++) gaps[i - 1] = arr[i] - arr[i - 1];
                    Arrays.sort(gaps);
                    double median = gaps[gaps.length / 2] / 1_000_000.0;
                    if (median > 0.2) {
                        // Folded into 60..180 by doubling or halving: 50 becomes 100 and 200
                        // becomes 100. The estimate then moves 25% toward the candidate.
                        double candBpm = 60.0 / median;
                        // lipat ke rentang nyaman 60..180 (oktaf)
                        while (candBpm < 60) candBpm *= 2;
                        while (candBpm > 180) candBpm /= 2;
                        // haluskan perubahan
                        bpm += (float)(candBpm - bpm) * 0.25f;
                        // Starting from 0, one step toward 120 only gives 30, so any result below
                        // 40 is replaced by the candidate outright.
                        if (bpm < 40) bpm = (float) candBpm;
                    }
                }
            }
        }
    }
}
