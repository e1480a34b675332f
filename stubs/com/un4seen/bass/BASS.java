// Stand-in for the BASS audio library (com.un4seen.bass.BASS, un4seen.com), which is on no Maven
// registry. It is an engine and an output device that play no sound: streams are opened from files
// whose format it reads from their own header (PCM/float WAV, Ogg Opus, Ogg Vorbis, FLAC), a playing
// channel's byte position moves with wall time at its tempo/frequency, syncs fire on a background
// thread when positions are passed, slides and attributes are kept, DSP callbacks get silent
// buffers, and tags are read from the file. Anything else fails with BASS_ERROR_FORMAT.
package com.un4seen.bass;

import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class BASS {
    // error codes
    public static final int BASS_OK = 0, BASS_ERROR_FILEOPEN = 2, BASS_ERROR_HANDLE = 5, BASS_ERROR_FORMAT = 6,
            BASS_ERROR_POSITION = 7, BASS_ERROR_INIT = 8, BASS_ERROR_START = 9, BASS_ERROR_ALREADY = 14,
            BASS_ERROR_ILLTYPE = 19, BASS_ERROR_ILLPARAM = 20, BASS_ERROR_DEVICE = 23, BASS_ERROR_NOPLAY = 24,
            BASS_ERROR_NOTAVAIL = 37, BASS_ERROR_DECODE = 38;
    // flags
    public static final int BASS_SAMPLE_FLOAT = 256, BASS_ASYNCFILE = 0x40000000;
    static final int SAMPLE_8BITS = 1, STREAM_DECODE = 0x200000, STREAM_AUTOFREE = 0x40000;
    public static final int STREAMFILE_BUFFERPUSH = 2;
    static final int STREAMFILE_NOBUFFER = 0;
    public static final int BASS_FILEPOS_CONNECTED = 4;
    static final int FILEPOS_CURRENT = 0, FILEPOS_DOWNLOAD = 1, FILEPOS_END = 2, FILEPOS_START = 3, FILEPOS_SIZE = 8;
    public static final int BASS_ACTIVE_PLAYING = 1, BASS_ACTIVE_STALLED = 2;
    static final int ACTIVE_STOPPED = 0, ACTIVE_PAUSED = 3, ACTIVE_PAUSED_DEVICE = 4;
    public static final int BASS_ATTRIB_VOL = 2, BASS_ATTRIB_PAN = 3;
    static final int ATTRIB_FREQ = 1, SLIDE_LOG = 0x1000000;
    public static final int BASS_POS_BYTE = 0;
    public static final int BASS_DATA_FFT512 = 0x80000001;
    public static final int BASS_SYNC_POS = 0, BASS_SYNC_END = 2, BASS_SYNC_META = 4, BASS_SYNC_SLIDE = 5,
            BASS_SYNC_OGG_CHANGE = 12, BASS_SYNC_ONETIME = 0x80000000;
    public static final int BASS_CTYPE_STREAM_OGG = 0x10002, BASS_CTYPE_STREAM_MP1 = 0x10003,
            BASS_CTYPE_STREAM_MP2 = 0x10004, BASS_CTYPE_STREAM_MP3 = 0x10005, BASS_CTYPE_STREAM_WAV = 0x40000;
    static final int CTYPE_WAV_PCM = 0x50001, CTYPE_WAV_FLOAT = 0x50003, CTYPE_OPUS = 0x11200,
            CTYPE_MIXER = 0x10800, CTYPE_TEMPO = 0x1f200;
    public static final int BASS_TAG_ID3 = 0, BASS_TAG_ID3V2 = 1, BASS_TAG_OGG = 2, BASS_TAG_META = 5,
            BASS_TAG_APE = 6, BASS_TAG_MP4 = 7;

    public interface SYNCPROC { void SYNCPROC(int handle, int channel, int data, Object user); }
    public interface DSPPROC { void DSPPROC(int handle, int channel, ByteBuffer buffer, int length, Object user); }
    public interface BASS_FILEPROCS {
        void FILECLOSEPROC(Object user);
        long FILELENPROC(Object user);
        int FILEREADPROC(ByteBuffer buffer, int length, Object user);
        boolean FILESEEKPROC(long offset, Object user);
    }
    /**
     * Has no fields, so BASS_GetInfo fills in nothing, whereas the real structure reports details
     * of the output device.
     */
    public static class BASS_INFO { }
    /**
     * Carries only the type, which is all BASS_ChannelGetInfo sets; the real structure also
     * reports rate, channel count, flags and more.
     */
    public static class BASS_CHANNELINFO { public int ctype; }
    public static class TAG_ID3 { public String title, artist, album, comment; }
    public static class Asset {
        final AssetManager manager; final String file;
        public Asset(AssetManager manager, String file) { this.manager = manager; this.file = file; }
    }

    // ---- engine state: one lock, per-thread error code, one update thread ----
    static final Object L = new Object();
    static final ThreadLocal<Integer> error = ThreadLocal.withInitial(() -> 0);
    static final Map<Integer, Chan> chans = new LinkedHashMap<>();
    static final Map<Integer, Integer> config = new HashMap<>();
    static final Map<Integer, Object> configPtr = new HashMap<>();
    static final Map<String, Integer> plugins = new HashMap<>();
    static final ArrayDeque<Runnable> events = new ArrayDeque<>();
    static boolean inited, outputPaused;
    static int lastHandle = 0x10000;
    static long lastTick = System.nanoTime();
    static Thread timer;

    static final class Sync { int handle, type; long param; SYNCPROC proc; Object user; volatile boolean cancelled; }
    static final class Dsp { int handle, priority; DSPPROC proc; Object user; volatile boolean removed; }
    static final class Slide { float from, to; long start, nanos; }

    static final class Chan {
        final int handle, kind; // 0 file stream, 1 tempo stream, 2 mixer
        int rate, nch, flags, ctype, state = ACTIVE_STOPPED, tempoFlags, mixFlags;
        long length = -1, fileLen = -1, fileRead, fileStart;
        double pos;
        Chan source, owner, mixer;
        boolean mixPaused, push, pushEnded;
        final List<Chan> inputs = new ArrayList<>();
        final Map<Integer, Float> attrs = new HashMap<>();
        final Map<Integer, Slide> slides = new HashMap<>();
        final List<Sync> syncs = new ArrayList<>();
        final List<Dsp> dsps = new ArrayList<>();
        final Map<Integer, Object> tags = new HashMap<>();
        BASS_FILEPROCS procs; Object user;
        long preSkip; long lastGranule = -1; byte[] carry = new byte[0]; boolean oggPush;
        int envType; long[] envPos; double envAt;

        Chan(int kind) { this.kind = kind; handle = 0; }
        Chan(Chan c, int handle) { this.kind = c.kind; this.handle = handle; }
        int bps() { return (flags & BASS_SAMPLE_FLOAT) != 0 ? 4 : (flags & SAMPLE_8BITS) != 0 ? 1 : 2; }
        double byteRate() { return (double) rate * nch * bps(); }
        boolean decode() { return (flags & STREAM_DECODE) != 0; }
        Chan base() { return kind == 1 ? source.base() : this; }
    }

    static boolean fail(int code) { error.set(code); return false; }
    static int failInt(int code) { error.set(code); return 0; }
    static long failLong(int code) { error.set(code); return -1; }
    static <T> T ok(T v) { error.set(BASS_OK); return v; }

    static Chan chan(int h) {
        Chan c = chans.get(h);
        if (c == null) error.set(BASS_ERROR_HANDLE);
        return c;
    }

    static Chan register(Chan proto) {
        Chan c = new Chan(proto, ++lastHandle);
        c.rate = proto.rate; c.nch = proto.nch; c.flags = proto.flags; c.ctype = proto.ctype; c.length = proto.length;
        c.fileLen = proto.fileLen; c.fileRead = proto.fileRead; c.fileStart = proto.fileStart; c.push = proto.push;
        c.tags.putAll(proto.tags); c.procs = proto.procs; c.user = proto.user; c.preSkip = proto.preSkip;
        c.lastGranule = proto.lastGranule; c.oggPush = proto.oggPush;
        chans.put(c.handle, c);
        startTimer();
        return c;
    }

    static void startTimer() {
        if (timer != null) return;
        timer = new Thread(() -> {
            while (true) {
                List<Runnable> todo;
                synchronized (L) { update(); todo = new ArrayList<>(events); events.clear(); }
                for (Runnable r : todo) {
                    try { r.run(); } catch (Throwable t) { t.printStackTrace(); }
                }
                try { Thread.sleep(20); } catch (InterruptedException e) { return; }
            }
        }, "BASS update");
        timer.setDaemon(true);
        timer.start();
    }

    // ---- time ----
    static float attr(Chan c, int a) {
        Slide s = c.slides.get(a);
        if (s != null) return s.from + (s.to - s.from) * Math.min(1f, (System.nanoTime() - s.start) / (float) s.nanos);
        Float v = c.attrs.get(a);
        return v != null ? v : a == BASS_ATTRIB_VOL ? 1f : a == ATTRIB_FREQ ? c.rate : 0f;
    }

    static double pos(Chan c) { return c.kind == 1 ? pos(c.source) : c.pos; }

    static boolean atEnd(Chan c) {
        if (c.kind == 2) return false;
        Chan b = c.base();
        return b.length >= 0 && b.pos >= b.length;
    }

    static void update() {
        long now = System.nanoTime();
        double secs = (now - lastTick) / 1e9;
        lastTick = now;
        for (Chan c : new ArrayList<>(chans.values())) {
            for (Iterator<Map.Entry<Integer, Slide>> it = c.slides.entrySet().iterator(); it.hasNext(); ) {
                Map.Entry<Integer, Slide> e = it.next();
                if (now - e.getValue().start < e.getValue().nanos) continue;
                it.remove();
                c.attrs.put(e.getKey(), e.getValue().to);
                fireType(c, BASS_SYNC_SLIDE, e.getKey());
            }
        }
        if (!inited || outputPaused) return;
        for (Chan c : new ArrayList<>(chans.values()))
            if (chans.containsKey(c.handle) && c.state == BASS_ACTIVE_PLAYING && !c.decode() && c.mixer == null && c.owner == null)
                advance(c, secs);
    }

    static void advance(Chan c, double secs) {
        if (secs <= 0) return;
        double before = pos(c);
        boolean wasEnd = atEnd(c);
        if (c.kind == 0) {
            double f = c.attrs.containsKey(ATTRIB_FREQ) && attr(c, ATTRIB_FREQ) > 0 ? attr(c, ATTRIB_FREQ) / c.rate : 1;
            // Position grows with wall time times the byte rate and the frequency ratio, not with
            // data decoded and sent to a device as in BASS, and no audio is produced.
            double p = c.pos + secs * f * c.byteRate();
            c.pos = c.length >= 0 ? Math.min(p, c.length) : p;
        } else if (c.kind == 1) {
            double f = 1 + attr(c, 0x10000) / 100.0;
            float freq = attr(c, 0x10002);
            if (freq > 0) f *= freq / c.rate;
            advance(c.source, secs * Math.max(0, f));
        } else {
            c.pos += secs * c.byteRate();
            for (Chan in : new ArrayList<>(c.inputs)) {
                if (in.mixPaused) continue;
                advance(in, secs);
                if (in.envPos != null) {
                    double at = in.envAt;
                    in.envAt += secs * c.byteRate();
                    long last = in.envPos[in.envPos.length - 1];
                    if (at < last && in.envAt >= last && (in.envType & 0x10000) == 0) fireType(in, 0x10200, in.envType);
                }
                if ((in.mixFlags & STREAM_AUTOFREE) != 0 && atEnd(in)) {
                    List<Chan> closed = new ArrayList<>();
                    free(in, closed);
                    events.add(() -> close(closed));
                }
            }
        }
        if (!c.dsps.isEmpty()) {
            // DSP callbacks get a zeroed buffer of at most one second of frames on the update
            // thread, whereas BASS passes the decoded sample data for the callback to change.
            int n = (int) Math.min((long) (secs * c.rate), c.rate) * c.nch * c.bps();
            List<Dsp> list = new ArrayList<>(c.dsps);
            if (n > 0) events.add(() -> {
                ByteBuffer b = ByteBuffer.allocateDirect(n);
                for (Dsp d : list) if (!d.removed) { b.rewind(); d.proc.DSPPROC(d.handle, c.handle, b, n, d.user); }
            });
        }
        double after = pos(c);
        boolean ended = !wasEnd && atEnd(c);
        for (Sync s : new ArrayList<>(c.syncs)) {
            int t = s.type & 0xffffff;
            if (t == BASS_SYNC_POS && before < s.param && after >= s.param) fire(c, s, 0);
            else if (t == BASS_SYNC_END && ended) fire(c, s, 0);
        }
        // A stream created with the autofree flag is only stopped when it ends, not freed as BASS
        // frees it; here only mixer inputs carrying that flag are freed.
        if (ended && !c.decode()) c.state = ACTIVE_STOPPED;
    }

    static void fireType(Chan c, int type, int data) {
        for (Sync s : new ArrayList<>(c.syncs)) if ((s.type & 0xffffff) == type) fire(c, s, data);
    }

    static void fire(Chan c, Sync s, int data) {
        if ((s.type & BASS_SYNC_ONETIME) != 0) c.syncs.remove(s);
        events.add(() -> { if (!s.cancelled) s.proc.SYNCPROC(s.handle, c.handle, data, s.user); });
    }

    static void free(Chan c, List<Chan> closed) {
        if (chans.remove(c.handle) == null) return;
        for (Sync s : c.syncs) s.cancelled = true;
        for (Dsp d : c.dsps) d.removed = true;
        if (c.mixer != null) c.mixer.inputs.remove(c);
        for (Chan in : c.inputs) in.mixer = null;
        if (c.procs != null) closed.add(c);
        if (c.kind == 1) {
            c.source.owner = null;
            if ((c.tempoFlags & 0x10000) != 0) free(c.source, closed);
        }
    }

    static void close(List<Chan> closed) {
        for (Chan c : closed) c.procs.FILECLOSEPROC(c.user);
    }

    // ---- file reading ----
    abstract static class Src {
        long len = -1, at;
        byte[] back = new byte[0];
        abstract int read(byte[] b, int off, int n) throws IOException;
        boolean seek(long p) throws IOException { return false; }
        void close() { }
        void unread(byte[] b) { back = b; at -= b.length; }

        byte[] readN(long want) throws IOException {
            int n = (int) Math.max(0, Math.min(want, 64 << 20));
            byte[] b = new byte[n];
            int got = Math.min(n, back.length);
            System.arraycopy(back, 0, b, 0, got);
            back = Arrays.copyOfRange(back, got, back.length);
            while (got < n) {
                int r = read(b, got, n - got);
                if (r <= 0) break;
                got += r;
            }
            at += got;
            return got == n ? b : Arrays.copyOf(b, got);
        }

        void skip(long n) throws IOException {
            if (back.length == 0 && seek(at + n)) at += n;
            else while (n > 0) { int k = readN(Math.min(n, 65536)).length; if (k == 0) break; n -= k; }
        }
    }

    static final class FileSrc extends Src {
        final RandomAccessFile raf; final long off;
        FileSrc(File f, long off, long length) throws IOException {
            raf = new RandomAccessFile(f, "r"); this.off = off;
            len = length > 0 ? length : raf.length() - off;
            raf.seek(off);
        }
        int read(byte[] b, int o, int n) throws IOException {
            long left = len - (raf.getFilePointer() - off);
            return left <= 0 ? -1 : raf.read(b, o, (int) Math.min(n, left));
        }
        boolean seek(long p) throws IOException { raf.seek(off + p); return true; }
        void close() { try { raf.close(); } catch (IOException ignored) { } }
    }

    static final class AssetSrc extends Src {
        final Asset a; final long off; InputStream in; long inAt;
        AssetSrc(Asset a, long off, long length) throws IOException {
            this.a = a; this.off = off;
            long total;
            try (AssetFileDescriptor fd = a.manager.openFd(a.file)) { total = fd.getLength(); }
            catch (IOException e) {
                total = 0;
                try (InputStream s = a.manager.open(a.file)) { byte[] b = new byte[65536]; int k; while ((k = s.read(b)) > 0) total += k; }
            }
            len = length > 0 ? length : total - off;
            seek(0);
        }
        int read(byte[] b, int o, int n) throws IOException {
            int r = in.read(b, o, (int) Math.min(n, len - inAt));
            if (r > 0) inAt += r;
            return r;
        }
        boolean seek(long p) throws IOException {
            if (in == null || p < inAt) { close(); in = a.manager.open(a.file); inAt = -off; }
            while (inAt < p) { long k = in.skip(p - inAt); if (k <= 0) { if (in.read() < 0) break; k = 1; } inAt += k; }
            return true;
        }
        void close() { try { if (in != null) in.close(); } catch (IOException ignored) { } }
    }

    static final class ProcSrc extends Src {
        final BASS_FILEPROCS p; final Object user; final boolean seekable; long total;
        ProcSrc(BASS_FILEPROCS p, Object user, boolean seekable) { this.p = p; this.user = user; this.seekable = seekable; len = p.FILELENPROC(user); }
        int read(byte[] b, int o, int n) {
            ByteBuffer bb = ByteBuffer.allocateDirect(n);
            int r = p.FILEREADPROC(bb, n, user);
            if (r > 0) { for (int i = 0; i < r; i++) b[o + i] = bb.get(i); total += r; }
            return r;
        }
        boolean seek(long off) { return seekable && p.FILESEEKPROC(off, user); }
    }

    static int u16(byte[] b, int o) { return (b[o] & 255) | (b[o + 1] & 255) << 8; }
    static long u32(byte[] b, int o) { return (u16(b, o) | (long) u16(b, o + 2) << 16) & 0xffffffffL; }
    static long be32(byte[] b, int o) { return ((b[o] & 255L) << 24) | (b[o + 1] & 255) << 16 | (b[o + 2] & 255) << 8 | (b[o + 3] & 255); }
    static String ascii(byte[] b, int o, int n) { return b.length >= o + n ? new String(b, o, n, StandardCharsets.ISO_8859_1) : ""; }
    static byte[] cat(byte[] a, byte[] b) { byte[] r = Arrays.copyOf(a, a.length + b.length); System.arraycopy(b, 0, r, a.length, b.length); return r; }

    /** Reads the format and tags into c; returns 0 or an error code. */
    static int parse(Chan c, Src s, int flags) throws IOException {
        c.flags = flags;
        c.fileLen = s.len;
        byte[] h = s.readN(10);
        if (ascii(h, 0, 3).equals("ID3")) {
            long size = ((h[6] & 127L) << 21 | (h[7] & 127) << 14 | (h[8] & 127) << 7 | (h[9] & 127)) + 10 + ((h[5] & 0x10) != 0 ? 10 : 0);
            c.tags.put(BASS_TAG_ID3V2, cat(h, s.readN(size - 10)));
            h = s.readN(10);
        }
        c.fileStart = s.at - h.length;
        h = cat(h, s.readN(2));
        s.unread(h);
        int r;
        // Only WAV, Ogg Opus, Ogg Vorbis and FLAC are recognised, with Opus and FLAC needing no
        // plugin; MP3, MP2, MP1 and AIFF, which BASS opens natively, fail with BASS_ERROR_FORMAT.
        if (ascii(h, 0, 4).equals("RIFF") && ascii(h, 8, 4).equals("WAVE")) { s.skip(12); r = wav(c, s); }
        else if (ascii(h, 0, 4).equals("OggS")) r = ogg(c, s);
        else if (ascii(h, 0, 4).equals("fLaC")) { s.skip(4); r = flac(c, s); }
        else r = BASS_ERROR_FORMAT;
        if (r == 0 && (s instanceof FileSrc || s instanceof AssetSrc) && s.len >= 128 && s.seek(s.len - 128)) {
            s.back = new byte[0];
            byte[] t = s.readN(128);
            if (ascii(t, 0, 3).equals("TAG")) {
                TAG_ID3 id3 = new TAG_ID3();
                id3.title = latin(t, 3, 30); id3.artist = latin(t, 33, 30); id3.album = latin(t, 63, 30); id3.comment = latin(t, 97, 30);
                c.tags.put(BASS_TAG_ID3, id3);
            }
        }
        return r;
    }

    static String latin(byte[] b, int o, int n) {
        int e = o;
        while (e < o + n && b[e] != 0) e++;
        return new String(b, o, e - o, StandardCharsets.ISO_8859_1);
    }

    static int wav(Chan c, Src s) throws IOException {
        int fmt = -1, ch = 0, rate = 0, align = 0, bits = 0;
        long dataOff = -1, dataLen = 0;
        while (true) {
            byte[] ck = s.readN(8);
            if (ck.length < 8) break;
            String id = ascii(ck, 0, 4);
            long size = u32(ck, 4);
            if (id.equals("fmt ") && size >= 16) {
                byte[] f = s.readN(size);
                if (f.length < 16) break;
                fmt = u16(f, 0); ch = u16(f, 2); rate = (int) u32(f, 4); align = u16(f, 12); bits = u16(f, 14);
                if (fmt == 0xfffe && f.length >= 26) fmt = u16(f, 24);
            } else if (id.equals("data")) {
                dataOff = s.at; dataLen = size;
                if (size == 0xffffffffL || !s.seek(s.at + size + (size & 1))) break;
                s.at += size + (size & 1);
                continue;
            } else if (id.equalsIgnoreCase("id3 ")) c.tags.put(BASS_TAG_ID3V2, s.readN(size));
            else s.skip(size);
            if ((size & 1) != 0) s.skip(1);
        }
        boolean okFmt = (fmt == 1 && (bits == 8 || bits == 16 || bits == 24 || bits == 32)) || (fmt == 3 && (bits == 32 || bits == 64));
        if (!okFmt || ch <= 0 || rate <= 0 || align <= 0 || dataOff < 0) return BASS_ERROR_FORMAT;
        if (s.len > 0 && (dataLen == 0xffffffffL || dataOff + dataLen > s.len)) dataLen = Math.max(0, s.len - dataOff);
        c.rate = rate; c.nch = ch;
        c.ctype = fmt == 3 ? CTYPE_WAV_FLOAT : CTYPE_WAV_PCM;
        c.length = dataLen / align * ch * c.bps();
        return 0;
    }

    static int ogg(Chan c, Src s) throws IOException {
        List<byte[]> packets = new ArrayList<>();
        ByteArrayOutputStream cur = new ByteArrayOutputStream();
        while (packets.size() < 2 && cur.size() < (16 << 20)) {
            byte[] hd = s.readN(27);
            if (hd.length < 27 || !ascii(hd, 0, 4).equals("OggS")) break;
            byte[] lace = s.readN(hd[26] & 255);
            int total = 0;
            for (byte l : lace) total += l & 255;
            byte[] body = s.readN(total);
            long g = u32(hd, 6) | u32(hd, 10) << 32;
            if (g != -1) c.lastGranule = g;
            int p = 0;
            for (byte l : lace) {
                int n = Math.min(l & 255, body.length - p);
                cur.write(body, p, n); p += n;
                if ((l & 255) < 255) { packets.add(cur.toByteArray()); cur.reset(); }
            }
            if (body.length < total) break;
        }
        if (packets.isEmpty()) return BASS_ERROR_FORMAT;
        byte[] head = packets.get(0), tags = packets.size() > 1 ? packets.get(1) : new byte[0];
        int commentsAt;
        if (ascii(head, 0, 8).equals("OpusHead") && head.length >= 19) {
            c.nch = head[9] & 255; c.preSkip = u16(head, 10); c.rate = 48000; c.ctype = CTYPE_OPUS;
            commentsAt = ascii(tags, 0, 8).equals("OpusTags") ? 8 : -1;
        } else if (head.length >= 16 && head[0] == 1 && ascii(head, 1, 6).equals("vorbis")) {
            c.nch = head[11] & 255; c.rate = (int) u32(head, 12); c.ctype = BASS_CTYPE_STREAM_OGG;
            commentsAt = tags.length > 7 && tags[0] == 3 && ascii(tags, 1, 6).equals("vorbis") ? 7 : -1;
        } else return BASS_ERROR_FORMAT;
        if (c.nch <= 0 || c.rate <= 0) return BASS_ERROR_FORMAT;
        if (commentsAt >= 0) comments(c, tags, commentsAt);
        if (s.len > 0 && s.seek(Math.max(0, s.len - 131072))) {
            s.back = new byte[0];
            s.at = Math.max(0, s.len - 131072);
            byte[] t = s.readN(s.len - s.at);
            for (int i = t.length - 27; i >= 0; i--) {
                if (t[i] != 'O' || !ascii(t, i, 4).equals("OggS") || t[i + 4] != 0) continue;
                long g = u32(t, i + 6) | u32(t, i + 10) << 32;
                if (g != -1) { c.lastGranule = g; break; }
            }
            c.length = Math.max(0, c.lastGranule - c.preSkip) * c.nch * c.bps();
        } else c.oggPush = true;
        return 0;
    }

    static void comments(Chan c, byte[] b, int o) {
        try {
            o += 4 + (int) u32(b, o);
            long n = u32(b, o); o += 4;
            List<String> list = new ArrayList<>();
            for (long i = 0; i < n && o + 4 <= b.length; i++) {
                int len = (int) u32(b, o); o += 4;
                if (len < 0 || o + len > b.length) break;
                list.add(new String(b, o, len, StandardCharsets.UTF_8)); o += len;
            }
            c.tags.put(BASS_TAG_OGG, list.toArray(new String[0]));
        } catch (RuntimeException ignored) { }
    }

    static int flac(Chan c, Src s) throws IOException {
        List<byte[]> pictures = new ArrayList<>();
        boolean info = false;
        while (true) {
            byte[] bh = s.readN(4);
            if (bh.length < 4) break;
            int type = bh[0] & 127;
            long size = be32(bh, 0) & 0xffffff;
            if (type == 0 && size >= 18) {
                byte[] b = s.readN(size);
                if (b.length < 18) break;
                c.rate = (b[10] & 255) << 12 | (b[11] & 255) << 4 | (b[12] & 255) >> 4;
                c.nch = ((b[12] >> 1) & 7) + 1;
                long total = (b[13] & 15L) << 32 | be32(b, 14);
                info = true;
                if (total > 0) c.length = total * c.nch * c.bps();
            } else if (type == 4) comments(c, s.readN(size), 0);
            else if (type == 6) {
                byte[] b = s.readN(size);
                try {
                    int o = 4; o += 4 + (int) be32(b, o); o += 4 + (int) be32(b, o); o += 16;
                    int n = (int) be32(b, o);
                    pictures.add(Arrays.copyOfRange(b, o + 4, o + 4 + n));
                } catch (RuntimeException ignored) { }
            } else s.skip(size);
            if ((bh[0] & 128) != 0) break;
        }
        if (!info || c.rate <= 0) return BASS_ERROR_FORMAT;
        c.ctype = BASSFLAC.BASS_CTYPE_STREAM_FLAC;
        if (!pictures.isEmpty()) c.tags.put(BASSFLAC.BASS_TAG_FLAC_PICTURE, pictures);
        return 0;
    }

    /**
     * Only the header is read before the source is closed, so no sample data is read later and the
     * async-file flag changes nothing, unlike BASS, which keeps reading the file or callbacks
     * while the stream plays.
     */
    static int create(Chan proto, Src s, int flags) {
        int r;
        synchronized (L) { if (!inited) { s.close(); return failInt(BASS_ERROR_INIT); } }
        try { r = parse(proto, s, flags); }
        catch (IOException | RuntimeException e) { r = BASS_ERROR_FORMAT; }
        finally { s.close(); }
        if (s instanceof ProcSrc) proto.fileRead = ((ProcSrc) s).total;
        if (r != 0) {
            if (proto.procs != null) proto.procs.FILECLOSEPROC(proto.user);
            return failInt(r);
        }
        synchronized (L) { return ok(register(proto).handle); }
    }

    // ---- BASS functions ----
    public static int BASS_GetVersion() { return 0x02041100; }

    /**
     * Stores any option and value without checking them, whereas BASS rejects unknown options or
     * bad values with BASS_ERROR_ILLPARAM and acts on the ones it knows.
     */
    public static boolean BASS_SetConfig(int option, int value) {
        synchronized (L) { config.put(option, value); return ok(true); }
    }

    public static boolean BASS_SetConfigPtr(int option, Object value) {
        synchronized (L) { configPtr.put(option, value); return ok(true); }
    }

    /**
     * Apart from one fixed answer and one default, an option gives -1 with BASS_ERROR_ILLPARAM
     * until BASS_SetConfig has stored it, whereas BASS reports its current setting for every
     * option it knows.
     */
    public static int BASS_GetConfig(int option) {
        synchronized (L) {
            if (option == 54) return ok(1);
            Integer v = config.get(option);
            if (v == null && option == 0) v = 500;
            if (v == null) { error.set(BASS_ERROR_ILLPARAM); return -1; }
            return ok(v);
        }
    }

    /**
     * Loads nothing and hands a new handle to any name, even one naming no file, where BASS fails
     * with BASS_ERROR_FILEOPEN or BASS_ERROR_FORMAT.
     */
    public static int BASS_PluginLoad(String file, int flags) {
        synchronized (L) {
            if (plugins.containsKey(file)) return failInt(BASS_ERROR_ALREADY);
            plugins.put(file, ++lastHandle);
            return ok(lastHandle);
        }
    }

    /**
     * The freq and flags arguments are ignored, and only devices -1 to 1 pass whatever outputs
     * exist, whereas BASS uses freq as the output rate.
     */
    public static boolean BASS_Init(int device, int freq, int flags) {
        synchronized (L) {
            if (device < -1 || device > 1) return fail(BASS_ERROR_DEVICE);
            if (inited) return fail(BASS_ERROR_ALREADY);
            update();
            inited = true; outputPaused = false;
            startTimer();
            return ok(true);
        }
    }

    public static int BASS_ErrorGetCode() { return error.get(); }

    public static boolean BASS_GetInfo(BASS_INFO info) {
        synchronized (L) { return inited ? ok(true) : fail(BASS_ERROR_INIT); }
    }

    public static boolean BASS_Free() {
        List<Chan> closed = new ArrayList<>();
        synchronized (L) {
            if (!inited) return fail(BASS_ERROR_INIT);
            for (Chan c : new ArrayList<>(chans.values())) free(c, closed);
            inited = false;
        }
        close(closed);
        return ok(true);
    }

    public static boolean BASS_Start() {
        synchronized (L) { if (!inited) return fail(BASS_ERROR_INIT); update(); outputPaused = false; return ok(true); }
    }

    public static boolean BASS_Pause() {
        synchronized (L) { if (!inited) return fail(BASS_ERROR_INIT); update(); outputPaused = true; return ok(true); }
    }

    public static int BASS_StreamCreateFile(String file, long offset, long length, int flags) {
        Chan proto = new Chan(0);
        Src s;
        try { s = new FileSrc(new File(file), offset, length); } catch (IOException e) { return failInt(BASS_ERROR_FILEOPEN); }
        return create(proto, s, flags);
    }

    public static int BASS_StreamCreateFile(Asset asset, long offset, long length, int flags) {
        Chan proto = new Chan(0);
        Src s;
        try { s = new AssetSrc(asset, offset, length); } catch (IOException e) { return failInt(BASS_ERROR_FILEOPEN); }
        return create(proto, s, flags);
    }

    public static int BASS_StreamCreateFileUser(int system, int flags, BASS_FILEPROCS procs, Object user) {
        synchronized (L) { if (!inited) return failInt(BASS_ERROR_INIT); }
        Chan proto = new Chan(0);
        proto.procs = procs; proto.user = user; proto.push = system == STREAMFILE_BUFFERPUSH;
        return create(proto, new ProcSrc(procs, user, system == STREAMFILE_NOBUFFER), flags);
    }

    /**
     * Pushed bytes are only counted, never decoded as BASS would; for Ogg, page granules are
     * scanned so the length can be set once the end is pushed.
     */
    public static int BASS_StreamPutFileData(int handle, ByteBuffer buffer, int length) {
        synchronized (L) {
            update();
            Chan c = chan(handle);
            if (c == null) return -1;
            if (!c.push || c.pushEnded) { error.set(BASS_ERROR_NOTAVAIL); return -1; }
            if (length <= 0) {
                c.pushEnded = true;
                if (c.oggPush && c.lastGranule >= 0) c.length = Math.max(0, c.lastGranule - c.preSkip) * c.nch * c.bps();
                return ok(0);
            }
            if (c.oggPush) {
                byte[] d = new byte[length];
                for (int i = 0; i < length; i++) d[i] = buffer.get(buffer.position() + i);
                d = cat(c.carry, d);
                for (int i = 0; i + 14 <= d.length; i++)
                    if (d[i] == 'O' && ascii(d, i, 4).equals("OggS") && d[i + 4] == 0) {
                        long g = u32(d, i + 6) | u32(d, i + 10) << 32;
                        if (g != -1) c.lastGranule = g;
                    }
                c.carry = Arrays.copyOfRange(d, Math.max(0, d.length - 13), d.length);
            }
            c.fileRead += length;
            return ok(length);
        }
    }

    public static long BASS_StreamGetFilePosition(int handle, int mode) {
        synchronized (L) {
            update();
            Chan c = chan(handle);
            if (c == null || c.kind != 0) return failLong(c == null ? BASS_ERROR_HANDLE : BASS_ERROR_NOTAVAIL);
            switch (mode) {
                // Estimated from playback progress, not the real read position BASS reports: with
                // fileStart 100, fileLen 1100 and pos at half of length, this gives 100 + 1000 ×
                // 0.5 = 600.
                case FILEPOS_CURRENT: return ok(c.procs != null ? c.fileRead : c.length > 0 && c.fileLen > 0 ? c.fileStart + (long) ((c.fileLen - c.fileStart) * Math.min(1, c.pos / c.length)) : c.fileStart);
                case FILEPOS_DOWNLOAD: return ok(c.push ? c.fileRead : c.fileLen);
                case FILEPOS_END: case FILEPOS_SIZE: return ok(c.fileLen);
                case FILEPOS_START: return ok(c.fileStart);
                case BASS_FILEPOS_CONNECTED: if (c.push) return ok(c.pushEnded ? 0L : 1L);
                default: return failLong(BASS_ERROR_NOTAVAIL);
            }
        }
    }

    public static boolean BASS_StreamFree(int handle) {
        List<Chan> closed = new ArrayList<>();
        synchronized (L) {
            update();
            Chan c = chan(handle);
            if (c == null) return false;
            free(c, closed);
        }
        close(closed);
        return ok(true);
    }

    public static int BASS_ChannelIsActive(int handle) {
        synchronized (L) {
            update();
            Chan c = chan(handle);
            if (c == null) return ACTIVE_STOPPED;
            error.set(BASS_OK);
            if (c.mixer != null) return c.mixPaused ? ACTIVE_PAUSED : atEnd(c) ? ACTIVE_STOPPED : BASS_ACTIVE_PLAYING;
            if (c.decode()) return atEnd(c) ? ACTIVE_STOPPED : BASS_ACTIVE_PLAYING;
            return c.state == BASS_ACTIVE_PLAYING && outputPaused ? ACTIVE_PAUSED_DEVICE : c.state;
        }
    }

    public static boolean BASS_ChannelPlay(int handle, boolean restart) {
        synchronized (L) {
            update();
            Chan c = chan(handle);
            if (c == null) return false;
            if (c.mixer != null) { c.mixPaused = false; return ok(true); }
            if (c.decode()) return fail(BASS_ERROR_DECODE);
            if (!inited) return fail(BASS_ERROR_INIT);
            if (outputPaused) return fail(BASS_ERROR_START);
            if (restart || atEnd(c)) c.base().pos = 0;
            c.state = BASS_ACTIVE_PLAYING;
            return ok(true);
        }
    }

    public static boolean BASS_ChannelPause(int handle) {
        synchronized (L) {
            update();
            Chan c = chan(handle);
            if (c == null) return false;
            if (c.mixer != null) {
                if (c.mixPaused) return fail(BASS_ERROR_ALREADY);
                c.mixPaused = true;
                return ok(true);
            }
            if (c.decode()) return fail(BASS_ERROR_DECODE);
            if (c.state == ACTIVE_PAUSED) return fail(BASS_ERROR_ALREADY);
            if (c.state != BASS_ACTIVE_PLAYING) return fail(BASS_ERROR_NOPLAY);
            c.state = ACTIVE_PAUSED;
            return ok(true);
        }
    }

    public static boolean BASS_ChannelStop(int handle) {
        synchronized (L) {
            update();
            Chan c = chan(handle);
            if (c == null) return false;
            if (c.mixer != null) { c.mixPaused = true; return ok(true); }
            if (c.decode()) return fail(BASS_ERROR_DECODE);
            c.state = ACTIVE_STOPPED;
            return ok(true);
        }
    }

    public static boolean BASS_ChannelSetAttribute(int handle, int attrib, float value) {
        synchronized (L) {
            update();
            Chan c = chan(handle);
            if (c == null) return false;
            // Any attribute outside the tempo range is stored without a check, whereas BASS
            // rejects attributes it does not know with BASS_ERROR_ILLTYPE.
            if (attrib >= 0x10000 && attrib < 0x10100 && c.kind != 1) return fail(BASS_ERROR_ILLTYPE);
            c.slides.remove(attrib);
            c.attrs.put(attrib, value);
            return ok(true);
        }
    }

    public static boolean BASS_ChannelSlideAttribute(int handle, int attrib, float value, int time) {
        synchronized (L) {
            update();
            Chan c = chan(handle);
            if (c == null) return false;
            // The log flag is dropped, so every slide is linear, unlike BASS, which slides
            // logarithmically when that flag is set.
            int a = attrib & ~SLIDE_LOG;
            if (a >= 0x10000 && a < 0x10100 && c.kind != 1) return fail(BASS_ERROR_ILLTYPE);
            if (time <= 0) {
                c.slides.remove(a);
                c.attrs.put(a, value);
                fireType(c, BASS_SYNC_SLIDE, a);
                return ok(true);
            }
            Slide s = new Slide();
            s.from = attr(c, a); s.to = value; s.start = System.nanoTime(); s.nanos = time * 1_000_000L;
            c.slides.put(a, s);
            return ok(true);
        }
    }

    public static long BASS_ChannelSeconds2Bytes(int handle, double pos) {
        synchronized (L) {
            Chan c = chan(handle);
            if (c == null) return -1;
            return ok((long) (pos * c.rate) * c.nch * c.bps());
        }
    }

    public static double BASS_ChannelBytes2Seconds(int handle, long pos) {
        synchronized (L) {
            Chan c = chan(handle);
            if (c == null) return -1;
            return ok(pos / c.byteRate());
        }
    }

    public static long BASS_ChannelGetLength(int handle, int mode) {
        synchronized (L) {
            update();
            Chan c = chan(handle);
            if (c == null) return -1;
            if (mode != BASS_POS_BYTE || c.kind == 2 || c.base().length < 0) return failLong(BASS_ERROR_NOTAVAIL);
            return ok(c.base().length);
        }
    }

    static boolean setPosition(Chan c, long pos, int mode) {
        // Flag bits above the low byte, such as relative or decode-to, are ignored, whereas BASS
        // acts on them.
        if ((mode & 0xff) != BASS_POS_BYTE) return fail(BASS_ERROR_NOTAVAIL);
        Chan b = c.base();
        if (pos < 0 || (b.kind != 2 && b.length >= 0 && pos > b.length)) return fail(BASS_ERROR_POSITION);
        int frame = b.nch * b.bps();
        b.pos = pos / frame * frame;
        return ok(true);
    }

    public static boolean BASS_ChannelSetPosition(int handle, long pos, int mode) {
        synchronized (L) {
            update();
            Chan c = chan(handle);
            return c != null && setPosition(c, pos, mode);
        }
    }

    public static int BASS_ChannelSetDSP(int handle, DSPPROC proc, Object user, int priority) {
        synchronized (L) {
            update();
            Chan c = chan(handle);
            if (c == null) return 0;
            Dsp d = new Dsp();
            d.handle = ++lastHandle; d.proc = proc; d.user = user; d.priority = priority;
            int i = 0;
            while (i < c.dsps.size() && c.dsps.get(i).priority >= priority) i++;
            c.dsps.add(i, d);
            return ok(d.handle);
        }
    }

    public static boolean BASS_ChannelRemoveDSP(int handle, int dsp) {
        synchronized (L) {
            update();
            Chan c = chan(handle);
            if (c == null) return false;
            for (Dsp d : c.dsps) if (d.handle == dsp) { d.removed = true; c.dsps.remove(d); return ok(true); }
            return fail(BASS_ERROR_HANDLE);
        }
    }

    static int setSync(Chan c, int type, long param, SYNCPROC proc, Object user) {
        Sync s = new Sync();
        s.handle = ++lastHandle; s.type = type; s.param = param; s.proc = proc; s.user = user;
        c.syncs.add(s);
        return ok(s.handle);
    }

    static boolean removeSync(Chan c, int sync) {
        for (Sync s : c.syncs) if (s.handle == sync) { s.cancelled = true; c.syncs.remove(s); return ok(true); }
        return fail(BASS_ERROR_HANDLE);
    }

    /**
     * Any type is stored, but meta and Ogg-change syncs never fire here, since no stream data is
     * decoded.
     */
    public static int BASS_ChannelSetSync(int handle, int type, long param, SYNCPROC proc, Object user) {
        synchronized (L) {
            update();
            Chan c = chan(handle);
            return c == null ? 0 : setSync(c, type, param, proc, user);
        }
    }

    public static boolean BASS_ChannelRemoveSync(int handle, int sync) {
        synchronized (L) {
            Chan c = chan(handle);
            return c != null && removeSync(c, sync);
        }
    }

    public static boolean BASS_ChannelGetInfo(int handle, BASS_CHANNELINFO info) {
        synchronized (L) {
            Chan c = chan(handle);
            if (c == null) return false;
            info.ctype = c.kind == 2 ? CTYPE_MIXER : c.kind == 1 ? CTYPE_TEMPO : c.ctype;
            return ok(true);
        }
    }

    @SuppressWarnings("unchecked")
    public static Object BASS_ChannelGetTags(int handle, int tags) {
        synchronized (L) {
            Chan c = chan(handle);
            if (c == null) return null;
            Object t = c.base().tags.get(tags >= BASSFLAC.BASS_TAG_FLAC_PICTURE && tags < 0x13000 ? BASSFLAC.BASS_TAG_FLAC_PICTURE : tags);
            if (t instanceof byte[]) return ok(ByteBuffer.wrap((byte[]) t));
            if (t instanceof String[]) return ok(((String[]) t).clone());
            if (t instanceof List) {
                List<byte[]> pics = (List<byte[]>) t;
                int i = tags - BASSFLAC.BASS_TAG_FLAC_PICTURE;
                if (i < pics.size()) {
                    BASSFLAC.TAG_FLAC_PICTURE p = new BASSFLAC.TAG_FLAC_PICTURE();
                    p.length = pics.get(i).length; p.data = ByteBuffer.wrap(pics.get(i));
                    return ok(p);
                }
                t = null;
            }
            if (t == null) error.set(BASS_ERROR_NOTAVAIL);
            return t == null ? null : ok(t);
        }
    }

    /** Silence, or an all-zero FFT, of the size the length/flags ask for. */
    static int getData(Chan c, ByteBuffer buffer, int length) {
        int n;
        if ((length & 0x80000000) != 0) {
            n = (128 << Math.min(length & 7, 7)) * 4;
            if ((length & 0x10) != 0) n *= c.nch;
            if ((length & 0x80) != 0) n *= 2;
        } else if (length == 0) return ok(0);
        else n = length & 0x0fffffff;
        n = Math.min(n, buffer.capacity());
        // Always zeros, whereas BASS returns decoded sample data or FFT values, and a read here
        // does not move a decoding channel's position as a BASS read does.
        for (int i = 0; i < n; i++) buffer.put(i, (byte) 0);
        return ok(n);
    }
}
