/*
 * Plays fragmented-MP4 H.264 video onto a Surface, pulling the file over HTTP range requests and
 * pacing frames against an external clock. start() runs decode() on its own thread: decode()
 * fetches the file head, parses moov and sidx into an Init segment table, then starts a producer
 * thread that downloads segments, cuts samples out of moof/traf/trun and puts them in a bounded
 * queue. The decode thread feeds those samples to MediaCodec, and drain() holds each output frame
 * until the clock's position reaches it. The threads share the volatile running/released flags,
 * seekVideoUs and playGen. When targetUs() sees the audio position jump, it sets seekVideoUs; the
 * producer then clears it, bumps playGen and queues a marker, so the consumer flushes the codec
 * and drops samples from the older generation.
 */
package id.quadevik.oasis;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.view.Surface;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Video engine: HTTP range → fMP4 (init + sidx + moof/mdat) demux → MediaCodec
 * H.264 per sampel → Surface.
 *
 * PTS sampel dari tfdt + durasi/cto trun (timescale mdhd).
 *
 * A/V sync: posisi target dari engine audio (lewat {@link Clock}). Saat clock
 * pause, drain() menahan frame berikutnya → Surface diam di frame terakhir.
 */
public class VideoEngine {

    /**
     * Source of the target position; when playing() is false, drain() keeps the current output
     * buffer and waits.
     */
    public interface Clock {
        // posisi (ms) yang sedang didengar + sedang play/pause.
        long positionMs();
        boolean playing();
    }

    /**
     * Both callbacks run on the decode thread. onFirstFrame fires once, after drain() first
     * releases a frame that is not late. onError fires when decode throws while the engine is not
     * released.
     */
    public interface Cb {
        void onFirstFrame();
        void onError(String msg);
    }

    /**
     * Every loop in the producer, the fetch retries, the consumer and drain() checks both flags.
     * release() sets them, and the decode thread's finally also clears running, which stops the
     * producer as well.
     */
    volatile boolean running = false, released = false;
    public boolean isRunning() { return running && !released; }

    Clock clock = null;
    Cb cb = null;

    // state sync video<-baseline saat mulai + saat lompatan posisi audio terdeteksi
    long audioStartMs = 0, videoStartUs = 0, lastAudioMs = -1;

    /**
     * Records the clock position as both the audio and the video baseline, so targetUs() starts at
     * that position. For example, a clock at 12000 ms gives videoStartUs 12,000,000 µs.
     */
    public void start(String url, final Map<String,String> headers, long totalSize,
                      Surface surface, Clock clock, Cb cb) {
        this.clock = clock;
        this.cb = cb;
        this.running = true;
        this.released = false;
        // Clearing a pending seek lets the new producer start at the baseline instead of first
        // sending a marker.
        this.seekVideoUs = -1;
        long now = clock != null ? clock.positionMs() : 0;
        this.audioStartMs = now;
        this.videoStartUs = now * 1000L;
        this.lastAudioMs = now;

        thread = new Thread(() -> {
            try { decode(url, headers, totalSize, surface); }
            catch (Exception e) { Cb c = this.cb; if (!released && c != null) c.onError(e.getClass().getSimpleName() + ": " + e.getMessage()); }
            finally { running = false; }
        }, "oasis-video");
        thread.start();
    }

    /**
     * Only sets flags; the worker threads notice them in their loops, and decode()'s finally stops
     * and releases the codec.
     */
    public void release() { released = true; running = false; }

    Thread thread = null;
    /**
     * Each Sample carries the playGen value current when it was produced, and the consumer
     * discards any sample whose gen differs. Only the producer increments it.
     */
    volatile int playGen = 0;   // bump saat seek → sampel gen lama basi, di-drop
    // producer/consumer: producer fetch+parse+demux paralel, consumer pake codec utama.
    volatile long seekVideoUs = -1;  // >=0: minta seek ke PTS ini; producer kirim marker, consumer flush
    /**
     * Created in decode() with capacity 120, which bounds how far the producer can run ahead of
     * the codec.
     */
    ArrayBlockingQueue<Sample> queue = null;
    /**
     * Set by drain() whenever a frame is not late, even if its render was suppressed by a pending
     * seek.
     */
    volatile boolean renderedOnce = false;  // sudah ada frame yang dirender

    /** Posisi target video = engine audio, plus kompensasi kalau deteksi lompatan posisi audio (seek). */
    long targetUs() {
        // The target is videoStartUs + (nowMs - audioStartMs) * 1000, clamped at 0. For example,
        // with a start at 10000 ms and the clock now at 13000 ms, the target is 13,000,000 µs.
        // Without a clock, the target stays at the start baseline.
        Clock c = clock;
        if (c == null) return videoStartUs;  // tdk ada sumber audio → fallback video-driven
        long nowMs = c.positionMs();
        // This method is called about every 30 ms while playing, so normal progress between calls
        // stays well below 2500 ms; a bigger change counts as a seek in either direction.
        if (lastAudioMs >= 0 && Math.abs(nowMs - lastAudioMs) > 2500) {
            // seek di audio → geser baseline video (dan titik acuan audionya) searah lompatan audio,
            // minta producer flush+seek ke target baru.
            long diffMs = nowMs - lastAudioMs;
            // Both baselines move by the same amount, so the returned value equals what the
            // formula would give without the shift. The detection's effect is the seek request
            // below.
            videoStartUs += diffMs * 1000L;
            audioStartMs += diffMs;
            long targetNow = Math.max(0, videoStartUs + (nowMs - audioStartMs) * 1000L);
            // A non-negative seekVideoUs makes the producer restart at this target, makes offer()
            // drop stale samples, stops drain() from waiting and aborts segment fetches.
            seekVideoUs = targetNow;
        }
        lastAudioMs = nowMs;
        return Math.max(0, videoStartUs + (nowMs - audioStartMs) * 1000L);
    }

    /** Satu sampel yang diproduksi producer → dikonsumsi decode(). */
    static class Sample {
        long ptsUs;
        byte[] data;
        /**
         * Marker samples carry the seek target in ptsUs and have null data; EOS samples also have
         * null data. key comes from the trun sample flags.
         */
        boolean key, eos, marker;
        int gen;
        Sample(long ptsUs, byte[] data, int gen) { this.ptsUs = ptsUs; this.data = data; this.gen = gen; }
    }

    // ───────── fMP4 parsing (durasi/segmen + per-sampel timing) ─────────

    static class Init {
        /**
         * timescale comes from mdhd and is the unit for sample times. durationUs comes from mvhd,
         * else from mdhd, and is replaced by the sidx total when that total is positive.
         */
        long timescale = 0, durationUs = 0;
        int width = 0, height = 0, trackId = -1;
        /**
         * First SPS and first PPS, each prefixed with the 00 00 00 01 start code (only byte 3 is
         * set; the rest stay zero from allocation).
         */
        byte[] csd0 = null, csd1 = null;
        /**
         * trex defaults; tfhd and trun entries override them per fragment.
         */
        long trexDur = 0, trexSize = 0;
        int trexFlags = 0;
        /**
         * Per sidx reference: absolute byte offset in the file, byte size, and start time in µs
         * counted from 0.
         */
        long[] segOff = null, segSize = null, segStartUs = null;
    }

    /**
     * Big-endian reads. u32 returns a signed int, so callers mask with 0xFFFFFFFFL wherever a
     * value can reach 2^31.
     */
    static int u32(byte[] d, int o) { return ((d[o]&0xFF)<<24)|((d[o+1]&0xFF)<<16)|((d[o+2]&0xFF)<<8)|(d[o+3]&0xFF); }
    static long u64(byte[] d, int o) { return ((long)u32(d,o)<<32)|(u32(d,o+4)&0xFFFFFFFFL); }
    static int u16(byte[] d, int o) { return ((d[o]&0xFF)<<8)|(d[o+1]&0xFF); }
    static String boxType(byte[] d, int o) { return new String(d, o+4, 4, StandardCharsets.ISO_8859_1); }
    /**
     * A size of 1 means a 64-bit largesize follows the type, at o+8. A size of 0 means the box
     * runs to lim.
     */
    static long boxSize(byte[] d, int o, int lim) {
        long sz = u32(d,o) & 0xFFFFFFFFL;
        if (sz == 1) sz = u64(d, o+8);
        else if (sz == 0) sz = lim - o;
        return sz;
    }
    /**
     * 16 bytes when the largesize field is present, otherwise 8 (also for size 0).
     */
    static int boxHdr(byte[] d, int o) { return (u32(d,o) == 1) ? 16 : 8; }

    /**
     * Walks the top-level boxes and stops at the first moof. Throws when no SPS, timescale or
     * width was found, which decode() catches once to retry with a larger head.
     */
    Init parseInit(byte[] d, int len) throws Exception {
        Init in = new Init();
        int p = 0;
        while (p + 8 <= len) {
            long sz = boxSize(d,p,len); if (sz < 8) break;
            String t = boxType(d,p); int h = boxHdr(d,p); int me = (int)Math.min(len, p+sz);
            if (t.equals("moov")) parseMoov(d, p+h, me, in);
            else if (t.equals("sidx")) parseSidx(d, p, (int)Math.min(len, p+sz), in);
            else if (t.equals("moof")) break;
            // A box running past the buffer ends the walk, because the next header would lie
            // outside the data.
            if (sz > len - p) break;
            p += (int)sz;
        }
        if (in.csd0 == null || in.timescale <= 0 || in.width <= 0) throw new Exception("init video fMP4 tidak lengkap");
        return in;
    }

    /**
     * Reads mvhd for duration, each trak for the video track, and mvex/trex for fragment defaults.
     * A child box that does not fit inside moov ends the walk.
     */
    void parseMoov(byte[] d, int s, int e, Init in) {
        int p = s;
        while (p + 8 <= e) {
            long sz = boxSize(d,p,e); if (sz < 8 || sz > e - p) break;
            int me = (int)(p+sz);
            String t = boxType(d,p); int h = boxHdr(d,p); int bs = p + h;
            if (t.equals("mvhd")) {
                int v = d[bs] & 0xFF;
                // Timescale follows 4 bytes of version/flags plus the creation and modification
                // times, which are 4 bytes each in version 0 (offset 12) and 8 bytes each in
                // version 1 (offset 20). Duration follows it, at 16 or 24.
                long ts = (v==1) ? u32(d,bs+20) : u32(d,bs+12);
                long dur = (v==1) ? u64(d,bs+24) : (u32(d,bs+16)&0xFFFFFFFFL);
                // For example, a duration of 600000 at timescale 1000 gives 600,000,000 µs.
                if (ts > 0 && dur > 0) in.durationUs = dur * 1000000L / ts;
            } else if (t.equals("trak")) parseTrak(d, bs, me, in);
            else if (t.equals("mvex")) {
                int q = bs;
                while (q + 8 <= me) {
                    long ssz = boxSize(d,q,me); if (ssz < 8 || q+ssz > me) break;
                    if (boxType(d,q).equals("trex")) {
                        int tb = q + boxHdr(d,q) + 4; // skip version/flags
                        // While no video track is known (trackId -1), every trex overwrites the
                        // defaults, so the last one wins.
                        if (in.trackId < 0 || u32(d,tb) == in.trackId) {
                            // Inside trex, version/flags are skipped; then come track_ID,
                            // default_sample_description_index, and the default duration, size and
                            // flags at +8, +12 and +16.
                            in.trexDur = u32(d,tb+8)&0xFFFFFFFFL;
                            in.trexSize = u32(d,tb+12)&0xFFFFFFFFL;
                            in.trexFlags = u32(d,tb+16);
                        }
                    }
                    q += (int)ssz;
                }
            }
            p = me;
        }
    }

    /**
     * A first pass finds the tkhd track ID and the hdlr handler type. Only a "vide" track is
     * walked again by walkVideo; if several tracks are video, the last one processed sets trackId.
     */
    void parseTrak(byte[] d, int s, int e, Init in) {
        int p = s; boolean isVideo = false;
        int trackId = -1;
        while (p + 8 <= e) {
            long sz = boxSize(d,p,e); if (sz < 8 || sz > e - p) break;
            int me = (int)(p+sz);
            String t = boxType(d,p); int h = boxHdr(d,p); int bs = p + h;
            if (t.equals("tkhd")) {
                int v = d[bs] & 0xFF;
                // track_ID follows version/flags and the two times: 4+4+4=12 bytes in version 0,
                // 4+8+8=20 in version 1.
                int off = (v==1) ? 12+8 : 12;
                trackId = u32(d,bs+off);
            }
            if (t.equals("mdia")) {
                int q = bs;
                while (q + 8 < me) {
                    long ssz = boxSize(d,q,me); if (ssz < 8 || ssz > me - q) break;
                    if (boxType(d,q).equals("hdlr")) {
                        int ht = q + boxHdr(d,q) + 8; // version/flags+pre_defined
                        isVideo = new String(d, ht, 4, StandardCharsets.ISO_8859_1).equals("vide");
                    }
                    q += (int)ssz;
                }
            }
            p = me;
        }
        if (!isVideo) return;
        in.trackId = trackId;
        walkVideo(d, s, e, in);
    }

    /**
     * Recurses through mdia, minf and stbl to reach mdhd and stsd; other boxes are skipped by
     * size.
     */
    void walkVideo(byte[] d, int s, int e, Init in) {
        int p = s;
        while (p + 8 <= e) {
            long sz = boxSize(d,p,e); if (sz < 8 || sz > e - p) break;
            int me = (int)(p+sz);
            String t = boxType(d,p); int h = boxHdr(d,p); int bs = p + h;
            if (t.equals("mdia")||t.equals("minf")||t.equals("stbl")) walkVideo(d, bs, me, in);
            else if (t.equals("mdhd")) {
                int v = d[bs] & 0xFF;
                in.timescale = (v==1) ? u32(d,bs+20) : u32(d,bs+12);
                long dur = (v==1) ? u64(d,bs+24) : (u32(d,bs+16)&0xFFFFFFFFL);
                // mdhd uses the same time-field offsets as mvhd. Its duration fills durationUs
                // only if mvhd gave none.
                if (in.timescale > 0 && dur > 0 && in.durationUs <= 0) in.durationUs = dur * 1000000L / in.timescale;
            } else if (t.equals("stsd")) {
                // entry_count follows version/flags; the entries start 8 bytes into the stsd body.
                int cnt = u32(d,bs+4);
                int q = bs + 8;
                for (int i = 0; i < cnt && q + 8 <= me; i++) {
                    long ssz = boxSize(d,q,me); if (ssz < 8 || ssz > me - q) break;
                    if (boxType(d,q).equals("avc1")) {
                        // avc1 sample entry: width @+32, height @+34
                        in.width = u16(d, q+32); in.height = u16(d, q+34);
                        // child box setelah 78B field sample entry; cari avcC di antaranya
                        int inner = q + 86; // 8 hdr + 78
                        // Scans the child boxes of the avc1 entry and stops at the first size that
                        // does not fit the entry. Boxes other than avcC are skipped.
                        while (inner + 8 < q + ssz) {
                            long isz = boxSize(d,inner,(int)(q+ssz)); if (isz < 8 || isz > q + ssz - inner) break;
                            if (boxType(d,inner).equals("avcC"))
                                parseAvcC(d, boxHdr(d,inner)+inner, (int)(inner+isz), in);
                            inner += (int)isz;
                        }
                    }
                    q += (int)ssz;
                }
            }
            p = me;
        }
    }

    /**
     * Only the first SPS and first PPS are kept; later ones are passed over by their length
     * prefix. For example, a numSPS byte of 0xE1 masks to 1 SPS.
     */
    void parseAvcC(byte[] d, int s, int e, Init in) {
        // avcC: [0]=ver [1]=profile [2]=compat [3]=level [4]=lengthSizeMinus1
        // [5]=numSPS(&0x1F)  lalu tiap SPS: len(2) + bytes ; lalu [n]=numPPS; lalu PPS
        int p = s + 5, cnt = d[p++] & 0x1F;
        for (int i = 0; i < cnt; i++) {
            if (p + 2 > e) break;
            int l = u16(d,p); p += 2;
            // Copies only when the whole NAL unit lies inside the box.
            if (in.csd0 == null && p + l <= e) {
                in.csd0 = new byte[4 + l]; in.csd0[3] = 1;
                System.arraycopy(d, p, in.csd0, 4, l);
            }
            p += l;
        }
        // If no PPS count byte remains, csd1 stays null and decode() sets no csd-1.
        if (p >= e) return;
        cnt = d[p++] & 0xFF;
        for (int i = 0; i < cnt; i++) {
            if (p + 2 > e) break;
            int l = u16(d,p); p += 2;
            if (in.csd1 == null && p + l <= e) {
                in.csd1 = new byte[4 + l]; in.csd1[3] = 1;
                System.arraycopy(d, p, in.csd1, 4, l);
            }
            p += l;
        }
    }

    void parseSidx(byte[] d, int s, int e, Init in) {
        // Body layout: version/flags (4), reference_ID (4), timescale at +8. In version 0,
        // first_offset is at +16 and the count block at +20; version 1 widens both time fields to
        // 8 bytes, moving them to +20 and +28. The count block is 2 reserved bytes then
        // reference_count.
        int p = s + boxHdr(d,s);
        int ver = d[p] & 0xFF; // 1+3 flags
        // reference_ID(4), timescale(4); lalu ver0:earliest_pts(4) first_offset(4) | ver1:(8)+(8)
        long timescale = u32(d,p+8)&0xFFFFFFFFL;
        long firstOffset; // first_offset: jarak dari akhir sidx ke referensi pertama
        if (ver == 1) { firstOffset = u64(d,p+20); p += 28; }
        else { firstOffset = u32(d,p+16)&0xFFFFFFFFL; p += 20; }
        int count = u16(d,p+2); p += 4;
        in.segOff = new long[count]; in.segSize = new long[count]; in.segStartUs = new long[count];
        // The init buffer starts at file byte 0, so e is also a file offset. For example, a sidx
        // ending at 1200 with first_offset 0 puts segment 0 at byte 1200; a segSize of 50000 puts
        // segment 1 at 51200.
        long off = e + firstOffset; // byte awal moof ref 0, relatif ke file
        long pts = 0;
        for (int i = 0; i < count; i++) {
            if (p + 12 > e) break;
            long refRaw = u32(d,p) & 0xFFFFFFFFL;  // bit31 = 1 kalau ref ke leaf sidx (bukan media)
            long segDur = u32(d,p+4) & 0xFFFFFFFFL;
            // The mask drops the top reference_type bit, leaving the 31-bit referenced_size.
            in.segOff[i] = off; in.segSize[i] = refRaw & 0x7FFFFFFFL; in.segStartUs[i] = pts;
            off += in.segSize[i];
            // For example, a subsegment duration of 90000 at timescale 90000 adds 1,000,000 µs.
            if (timescale > 0) pts += segDur * 1000000L / timescale;
            p += 12;
        }
        if (pts > 0) in.durationUs = pts;
    }

    // ───────── demux segmen + decode H.264 per sampel ─────────

    // producer: masukin sampel ke queue; false kalau berhenti atau ada seek pending (sampel basi dibuang).
    boolean offer(Sample s) throws Exception {
        // Waits in 100 ms slices so release and new seeks are noticed. A false result propagates
        // up through the enqueue methods, so the producer does not advance past the segment.
        while (running && !released) {
            if (seekVideoUs >= 0 && !s.marker) return false;  // seek keburu → buang sisa sampel segmen basi, biar marker flush+seek segera diproses
            if (queue.offer(s, 100, TimeUnit.MILLISECONDS)) return true;
        }
        return false;
    }
    // paksa masuk queue (dipakai marker seek/EOS). consumer harus terus poll biar nggak deadlock.
    boolean offerForce(Sample s) throws Exception {
        // Unlike offer(), ignores a pending seek and gives up only when the engine stops.
        while (running && !released) {
            if (queue.offer(s, 100, TimeUnit.MILLISECONDS)) return true;
        }
        return false;
    }
    /**
     * Hands each top-level moof in a downloaded segment to enqueueMoof. Returns false as soon as a
     * sample could not be queued.
     */
    boolean enqueueSegment(byte[] seg, long segOff, Init in, int gen, long segBaseUs) throws Exception {
        int p = 0;
        while (p + 8 <= seg.length) {
            long sz = boxSize(seg,p,seg.length); if (sz < 8 || p+sz > seg.length) break;
            String t = boxType(seg,p);
            if (t.equals("moof")) { if (!enqueueMoof(seg, p, (int)sz, segOff, in, gen, segBaseUs)) return false; }
            p += (int)sz;
        }
        return true;
    }

    /**
     * Visits each traf after the 8-byte moof header and passes the moof start as the default base
     * for data offsets.
     */
    boolean enqueueMoof(byte[] d, int s, int msize, long segOff, Init in, int gen, long segBaseUs) throws Exception {
        int p = s + 8, me = s + msize;
        while (p + 8 <= me) {
            long sz = boxSize(d,p,me); if (sz < 8 || p+sz > me) break;
            if (boxType(d,p).equals("traf"))
                if (!enqueueTraf(d, p, (int)sz, s, segOff, in, gen, segBaseUs)) return false;
            p += (int)sz;
        }
        return true;
    }

    /**
     * First collects tfhd, tfdt and the trun positions, so their order inside traf does not
     * matter. Then walks every trun entry, copying each sample out of the segment with its PTS and
     * sync flag.
     */
    boolean enqueueTraf(byte[] d, int s, int tlen, int moofStart, long segOff, Init in, int gen, long segBaseUs) throws Exception {
        int p = s + 8, te = s + tlen;
        long dur = in.trexDur, size = in.trexSize; int flags = in.trexFlags;
        long baseDataOffset = -1, baseDecodeTime = -1;
        List<int[]> truns = new ArrayList<>();
        int tfTrackId = -1;
        while (p + 8 <= te) {
            long sz = boxSize(d,p,te); if (sz < 8 || p+sz > te) break;
            String t = boxType(d,p); int bs = p + boxHdr(d,p);
            if (t.equals("tfhd")) {
                // tfhd optional fields appear in flag order: 0x1 base-data-offset (8 bytes), 0x2
                // sample-description-index, 0x8 duration, 0x10 size, 0x20 flags. q advances only
                // past fields that are present.
                int tfFlags = u32(d,bs) & 0xFFFFFF;
                tfTrackId = u32(d,bs+4);
                int q = bs + 8;
                if ((tfFlags & 0x1) != 0) { baseDataOffset = u64(d,q); q += 8; }
                if ((tfFlags & 0x2) != 0) q += 4; // sample description index
                if ((tfFlags & 0x8) != 0) { dur = u32(d,q)&0xFFFFFFFFL; q += 4; }
                if ((tfFlags & 0x10) != 0) { size = u32(d,q)&0xFFFFFFFFL; q += 4; }
                if ((tfFlags & 0x20) != 0) { flags = u32(d,q); q += 4; }
            } else if (t.equals("tfdt")) {
                int ver = d[bs] & 0xFF;
                baseDecodeTime = (ver==1) ? u64(d,bs+4) : (u32(d,bs+4)&0xFFFFFFFFL);
            } else if (t.equals("trun")) {
                truns.add(new int[]{ p, (int)sz });
            }
            p += (int)sz;
        }
        // proses hanya trak video
        if (in.trackId >= 0 && tfTrackId >= 0 && tfTrackId != in.trackId) return true;
        if (baseDecodeTime < 0) baseDecodeTime = 0; // tanpa tfdt: fallback 0
        // kalau tfhd pakai base-data-offset eksplisit, rebase relatif ke awal segmen
        long baseOffRel = (baseDataOffset >= 0) ? (baseDataOffset - segOff) : moofStart;
        long dataStartRel = -1;
        long dt = baseDecodeTime;
        for (int[] tr : truns) {
            int q = tr[0] + boxHdr(d, tr[0]);
            int tver = d[q] & 0xFF;
            // trun flags: 0x1 data_offset and 0x4 first_sample_flags come once per run; 0x100
            // duration, 0x200 size, 0x400 flags and 0x800 composition offset come per sample.
            int tfl = u32(d,q) & 0xFFFFFF; q += 4;
            int sc = u32(d,q); q += 4;
            long dataOffset = -1; if ((tfl & 0x1) != 0) { dataOffset = u32(d,q); q += 4; } // offset negatif dianggap tidak ada
            int firstFlags = -1; if ((tfl & 0x4) != 0) { firstFlags = u32(d,q); q += 4; }
            // data offset relatif ke base (awal moof atau base-data-offset); tanpa offset → lanjut dari run sebelumnya
            if (dataOffset >= 0) dataStartRel = baseOffRel + dataOffset;
            for (int i = 0; i < sc; i++) {
                long durI = dur, szI = size; int flI = flags; long cto = 0;
                if ((tfl & 0x100) != 0) { durI = u32(d,q)&0xFFFFFFFFL; q += 4; }
                if ((tfl & 0x200) != 0) { szI = u32(d,q)&0xFFFFFFFFL; q += 4; }
                if ((tfl & 0x400) != 0) { flI = u32(d,q); q += 4; }
                // In version 1 the composition offset is signed, and the int from u32
                // sign-extends. In version 0 it is masked to unsigned.
                if ((tfl & 0x800) != 0) { cto = (tver==1) ? u32(d,q) : (u32(d,q)&0xFFFFFFFFL); q += 4; }
                int useFlags = (i==0 && firstFlags >= 0) ? firstFlags : flI;
                // For example, dt 180000 plus cto 6000 at timescale 90000 gives 2,066,666 µs,
                // truncated. parseInit guarantees timescale is positive.
                long ptsUs = (dt + cto) * 1000000L / in.timescale;
                // A sample that falls outside the buffer is skipped, but the data position and dt
                // still advance, so later samples stay aligned.
                if (dataStartRel >= 0 && szI > 0 && dataStartRel + szI <= d.length) {
                    byte[] smp = new byte[(int)szI];
                    System.arraycopy(d, (int)dataStartRel, smp, 0, (int)szI);
                    Sample sample = new Sample(ptsUs, smp, gen);
                    sample.key = (useFlags & 0x10000) == 0; // sample_is_non_sync_sample kosong = sync
                    // Abandoning mid-run leaves the segment unfinished; the producer then handles
                    // the seek or stops.
                    if (!offer(sample)) return false;
                }
                if (dataStartRel >= 0) dataStartRel += szI;
                dt += durI;
            }
        }
        return true;
    }

    // Download range dgn retry (maks 5 percobaan, backoff 0.5–4 dt); HTTP 403 langsung gagal.
    // abortOnSeek: batal begitu ada seek pending.
    byte[] fetchRange(String url, final Map<String,String> headers, long start, long end, boolean abortOnSeek) throws Exception {
        // Partial responses are joined by resuming at start + bytes already held. For example, for
        // range 0-999 that first returns 600 bytes, the next request asks for bytes=600-999, i.e.
        // 400 bytes.
        final long total = end - start + 1;
        ByteArrayOutputStream got = new ByteArrayOutputStream();
        long[] waitsMs = { 500L, 1000L, 2000L, 4000L };
        int attempt = 0;
        int maxAttempts = 4;
        Exception last = null;
        while (true) {
            if (released || !running) throw new Exception("fetch dibatalkan");
            if (abortOnSeek && seekVideoUs >= 0) throw new Exception("fetch seek");  // fetch target lama → ke producer loop biar handle seek-nya (jangan buang waktu retry)
            try {
                byte[] part = fetchOnce(url, headers, start + got.size(), end, total - got.size());
                got.write(part);
                if (got.size() >= total) return got.toByteArray();
                // A short read is thrown into the catch below, so it uses one retry and waits its
                // backoff like any other failure.
                throw new Exception("range kepotong " + got.size() + "/" + total);  // pendek → budget retry, lanjut nyambung
            } catch (Exception e) {
                last = e;
                // Detected from the message text that fetchOnce builds for a non-range status.
                boolean is403 = e.getMessage() != null && e.getMessage().contains("HTTP 403");
                if (is403) throw e;  // link mati → retry gak guna
                if (released || !running) throw e;
                if (abortOnSeek && seekVideoUs >= 0) throw e;  // target lama basi → fetch baru & retry sia-sia
                if (attempt >= maxAttempts) throw e;  // budget habis → lempar
                long w = waitsMs[Math.min(attempt, waitsMs.length-1)];
                long until = System.currentTimeMillis() + w;
                // Sleeps in 100 ms slices so release or a seek cuts the backoff short.
                while (System.currentTimeMillis() < until) {
                    if (released || !running) throw e;
                    if (abortOnSeek && seekVideoUs >= 0) throw e;  // target lama basi → langsung fetch baru, sisa tunggu sia-sia
                    Thread.sleep(100);
                }
            }
            attempt++;
        }
    }
    /**
     * A 200 response is accepted only when start is 0, because the full body then still begins at
     * the requested byte. Reading stops after take bytes, and the result can be shorter if the
     * stream ends early.
     */
    byte[] fetchOnce(String url, Map<String,String> headers, long start, long end, long take) throws Exception {
        HttpURLConnection cn = (HttpURLConnection) new URL(url).openConnection();
        cn.setConnectTimeout(10000); cn.setReadTimeout(20000);
        if (headers != null) for (Map.Entry<String,String> h : headers.entrySet()) cn.setRequestProperty(h.getKey(), h.getValue());
        cn.setRequestProperty("Range", "bytes=" + start + "-" + end);
        try {
            int code = cn.getResponseCode();
            if (code != 206 && !(code == 200 && start == 0)) throw new Exception("HTTP " + code + " range " + start);
            InputStream in = cn.getInputStream();
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            byte[] buf = new byte[65536]; int n;
            while (bos.size() < take && (n = in.read(buf, 0, (int)Math.min(buf.length, take - bos.size()))) > 0) bos.write(buf, 0, n);
            in.close();
            return bos.toByteArray();
        } finally { cn.disconnect(); }
    }

    void decode(String url, final Map<String,String> headers, long totalSize, Surface surface) throws Exception {
        // init head: mulai 512KB naik ke 1MB kalau parse gagal (moov besar)
        long head = Math.min(totalSize > 0 ? totalSize : 1<<20, 512*1024L);
        byte[] initData = fetchRange(url, headers, 0, head-1, false);
        Init in;
        try { in = parseInit(initData, initData.length); }
        catch (Exception e) {
            initData = fetchRange(url, headers, 0, Math.min(totalSize > 0 ? totalSize : 1<<20, 1<<20)-1, false);
            in = parseInit(initData, initData.length);
        }
        // Segment positions come only from sidx, so without it there is nothing to fetch.
        if (in.segOff == null || in.segOff.length == 0) throw new Exception("video tanpa sidx, tidak didukung");

        MediaCodec codec = null;
        // ── PRODUCER: fetch+parse+demux di thread terpisah → queue; consumer (bawah) ngirim ke codec. ──
        queue = new ArrayBlockingQueue<>(120);
        playGen = 0;
        final Init initInfo = in;
        // Segments that lie entirely inside the head bytes are copied from them instead of fetched
        // again.
        final byte[] headBytes = initData;
        // Shared with the consumer, which rethrows it only before the first frame; after that, the
        // EOS sent with it just ends playback.
        final Exception[] producerError = new Exception[1];
        new Thread(() -> {
            try {
                long lastTargetUs = targetUs();
                int startSeg = 0;
                // Picks the last segment whose start is at or before the target. For example, with
                // starts {0, 2e6, 4e6} and a target of 3.5e6, it picks segment 1.
                for (int s = 0; s+1 < initInfo.segOff.length && initInfo.segStartUs[s+1] <= lastTargetUs; s++) startSeg = s+1;
                for (int seg = startSeg; running && !released && seg < initInfo.segOff.length; ) {
                    if (seekVideoUs >= 0) {  // seek → buang queue lama, kirim marker, scan ke segmen target baru
                        // Order matters: bumping playGen and clearing the queue before the marker
                        // ensures the consumer sees the marker before any new-generation sample,
                        // and it aborts any older sample it is still feeding.
                        long target = seekVideoUs; seekVideoUs = -1;
                        playGen++;
                        queue.clear();
                        if (!offerForce(new Sample(target, null, playGen) {{ marker = true; }})) return;  // marker → flush di consumer
                        int nseg = 0;
                        for (int s = 0; s+1 < initInfo.segOff.length && initInfo.segStartUs[s+1] <= target; s++) nseg = s+1;
                        seg = nseg; continue;
                    }
                    long so = initInfo.segOff[seg], ss = initInfo.segSize[seg];
                    byte[] segBytes;
                    try {
                        if (so + ss <= headBytes.length) { segBytes = new byte[(int)ss]; System.arraycopy(headBytes, (int)so, segBytes, 0, (int)ss); }
                        else segBytes = fetchRange(url, headers, so, so+ss-1, true);
                    } catch (Exception e) {
                        // Going back to the loop top processes the pending seek instead of failing
                        // playback.
                        if (seekVideoUs >= 0 && running && !released) { continue; }  // fetch gagal gara2 seek → retry target baru, bukan abort
                        throw e;
                    }
                    // Advances only when the whole segment was queued. Otherwise the loop top sees
                    // the seek or the stop.
                    if (enqueueSegment(segBytes, so, initInfo, playGen, 0L)) seg++;  // cuma maju kalau segmen tuntas masuk queue
                }
                // Also reached when the loop ends because of a stop; offerForce then returns false
                // immediately.
                Sample eos = new Sample(0, null, playGen); eos.eos = true;
                offerForce(eos);  // EOS: paksa masuk
            } catch (Exception e) { producerError[0] = e; try { Sample eos = new Sample(0, null, playGen); eos.eos = true; offerForce(eos); } catch (Exception ignore) {} }
        }, "oasis-video-prod").start();
        try {
            // Width, height and csd come from avc1/avcC. Samples larger than the 1 MiB input size
            // throw below if the input buffer is smaller.
            MediaFormat vf = MediaFormat.createVideoFormat("video/avc", in.width, in.height);
            vf.setByteBuffer("csd-0", ByteBuffer.wrap(in.csd0));
            if (in.csd1 != null) vf.setByteBuffer("csd-1", ByteBuffer.wrap(in.csd1));
            vf.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, 1048576);
            codec = MediaCodec.createDecoderByType("video/avc");
            codec.configure(vf, surface, null, 0);
            codec.start();

            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            // Frames earlier than 200 ms before the starting target are decoded but released
            // unrendered, so the Surface starts near the target.
            long minRenderUs = targetUs() - 200000;
            boolean eosSent = false, eosDone = false, firstFrameSent = false;
            while (running && !released && !eosDone) {
                long target = targetUs();

                // ambil sampel dari producer (poll 30ms)
                Sample s = queue.poll(30, TimeUnit.MILLISECONDS);
                // The 30 ms poll timeout keeps drain and the clock check running while the queue
                // is empty.
                if (s != null) {
                    if (s.marker) {
                        // Flush drops everything the codec holds from the old position. Resetting
                        // eosSent discards an EOS that was not yet sent.
                        try { codec.flush(); } catch (Exception ignore) {}
                        minRenderUs = s.ptsUs - 200000;
                        eosSent = false;
                        continue;
                    }
                    // An EOS from a stale generation, or one arriving during a pending seek, is
                    // ignored.
                    if (s.eos) { if (s.gen == playGen && seekVideoUs < 0) eosSent = true; }
                    else if (s.gen == playGen) {
                        boolean sent = false;
                        // Retries until an input buffer frees up, draining output between tries so
                        // the codec can release input. Gives up on the sample once a seek arrives
                        // or the generation changes.
                        while (!sent && running && !released && s.gen == playGen && seekVideoUs < 0) {
                            int ii = codec.dequeueInputBuffer(10000);
                            if (ii >= 0) {
                                ByteBuffer ib = codec.getInputBuffer(ii); ib.clear();
                                if (s.data.length <= ib.capacity()) ib.put(s.data);
                                else throw new Exception("sample video kegedean");
                                codec.queueInputBuffer(ii, 0, s.data.length, s.ptsUs, s.key ? MediaCodec.BUFFER_FLAG_KEY_FRAME : 0);
                                sent = true;
                            }
                            if (drain(codec, info, minRenderUs)) eosDone = true;
                            if (!firstFrameSent && renderedOnce) { if (cb != null) cb.onFirstFrame(); firstFrameSent = true; }
                        }
                    }
                }

                if (eosSent && !eosDone) {
                    int ii = codec.dequeueInputBuffer(10000);
                    // The EOS buffer is stamped with durationUs; eosDone is set once drain sees
                    // the EOS flag on output.
                    if (ii >= 0) { codec.queueInputBuffer(ii, 0, 0, in.durationUs, MediaCodec.BUFFER_FLAG_END_OF_STREAM); eosSent = false; }
                }
                // Draining on every pass, even without new input, lets waiting frames be released
                // on time.
                if (drain(codec, info, minRenderUs)) eosDone = true;
                if (!firstFrameSent && renderedOnce) { if (cb != null) cb.onFirstFrame(); firstFrameSent = true; }
                // error producer sebelum frame pertama → lempar ke onError
                if (producerError[0] != null && !firstFrameSent) throw producerError[0];
            }
        } finally {
            // Clearing running also stops the producer thread and any fetch it is retrying.
            running = false;
            if (codec != null) { try { codec.stop(); codec.release(); } catch (Exception ignored) {} }
        }
    }

    /**
     * Takes output without waiting. Each frame at or after minRenderUs is held until it is at most
     * 40 ms ahead of the target, with sleeps of 5 to 60 ms. For example, at pts 5,000,000 and
     * target 4,900,000 the frame is 100 ms ahead, so it sleeps 60 ms. While the clock is paused it
     * keeps holding the buffer, so the Surface shows the last frame.
     */
    boolean drain(MediaCodec codec, MediaCodec.BufferInfo info, long minRenderUs) throws Exception {
        while (true) {
            int oi = codec.dequeueOutputBuffer(info, 0);
            // Negative codes, including try-again and format or buffer changes, end this pass.
            if (oi < 0) return false;
            boolean eos = (info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0;
            if (info.size > 0 && info.presentationTimeUs >= minRenderUs) {
                while (running && !released) {
                    if (seekVideoUs >= 0) break;  // seek baru turun di producer → pasti flush; jangan block di sini menunggu target BASI
                    long t = targetUs();
                    if (clock != null && !clock.playing()) { Thread.sleep(60); continue; } // pause: tunggu bermain
                    if (info.presentationTimeUs <= t + 40000) break;
                    Thread.sleep(Math.min(60, Math.max(5, (info.presentationTimeUs - t)/1000)));
                }
                long t2 = targetUs();
                // nggak dirender kalau udah kelewat jauh; juga nggak kalau ada seek pending
                boolean late = info.presentationTimeUs < t2 - 500000;
                boolean render = !late && seekVideoUs < 0;
                codec.releaseOutputBuffer(oi, render);
                if (!late) renderedOnce = true;
            } else codec.releaseOutputBuffer(oi, false);
            // Reports EOS so the consumer loop can end.
            if (eos) return true;
        }
    }

}
