// Stand-in for the BASS_FX add-on (com.un4seen.bass.BASS_FX, un4seen.com), which is on no Maven
// registry: a tempo stream wraps a decoding source channel; its position, length and tags are the
// source's, and its BASS_ATTRIB_TEMPO (percent) and BASS_ATTRIB_TEMPO_FREQ attributes set how fast
// the source's position moves while the tempo stream is played (see BASS).
package com.un4seen.bass;

public class BASS_FX {
    public static int BASS_FX_TempoCreate(int chan, int flags) {
        synchronized (BASS.L) {
            BASS.update();
            BASS.Chan s = BASS.chan(chan);
            if (s == null) return 0;
            if (!s.decode()) return BASS.failInt(BASS.BASS_ERROR_DECODE);
            if (s.owner != null || s.mixer != null) return BASS.failInt(BASS.BASS_ERROR_ALREADY);
            BASS.Chan proto = new BASS.Chan(1);
            proto.rate = s.rate; proto.nch = s.nch; proto.ctype = s.ctype;
            proto.flags = flags | (s.flags & (BASS.BASS_SAMPLE_FLOAT | BASS.SAMPLE_8BITS));
            BASS.Chan c = BASS.register(proto);
            c.source = s; c.tempoFlags = flags;
            s.owner = c;
            return BASS.ok(c.handle);
        }
    }
}
