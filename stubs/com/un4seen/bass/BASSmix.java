// Stand-in for the BASSmix add-on (com.un4seen.bass.BASSmix, un4seen.com), which is on no Maven
// registry: a mixer stream whose decoding source channels move with it while it plays (see BASS);
// source positions, syncs, envelopes and (silent) data pass through to the source.
package com.un4seen.bass;

import java.nio.ByteBuffer;

public class BASSmix {
    static final int MIXER_CHAN_BUFFER = 0x2000, MIXER_CHAN_PAUSE = 0x20000;

    public static class BASS_MIXER_NODE {
        public long pos;
        public float value;
    }

    public static int BASS_Mixer_StreamCreate(int freq, int chans, int flags) {
        synchronized (BASS.L) {
            if (!BASS.inited) return BASS.failInt(BASS.BASS_ERROR_INIT);
            if (freq <= 0 || chans <= 0) return BASS.failInt(BASS.BASS_ERROR_ILLPARAM);
            BASS.Chan proto = new BASS.Chan(2);
            proto.rate = freq; proto.nch = chans; proto.flags = flags;
            return BASS.ok(BASS.register(proto).handle);
        }
    }

    /** The source channel, if it is plugged into a mixer; else null with BASS_ERROR_HANDLE. */
    static BASS.Chan source(int handle) {
        BASS.update();
        BASS.Chan c = BASS.chan(handle);
        if (c != null && c.mixer == null) { BASS.error.set(BASS.BASS_ERROR_HANDLE); return null; }
        return c;
    }

    public static boolean BASS_Mixer_StreamAddChannel(int handle, int channel, int flags) {
        synchronized (BASS.L) {
            BASS.update();
            BASS.Chan m = BASS.chan(handle);
            BASS.Chan c = BASS.chan(channel);
            if (m == null || c == null) return false;
            if (m.kind != 2) return BASS.fail(BASS.BASS_ERROR_HANDLE);
            if (!c.decode()) return BASS.fail(BASS.BASS_ERROR_DECODE);
            if (c.mixer != null || c.owner != null) return BASS.fail(BASS.BASS_ERROR_ALREADY);
            c.mixer = m; c.mixFlags = flags; c.mixPaused = (flags & MIXER_CHAN_PAUSE) != 0; c.envPos = null;
            m.inputs.add(c);
            return BASS.ok(true);
        }
    }

    public static int BASS_Mixer_StreamGetChannels(int handle, int[] channels, int count) {
        synchronized (BASS.L) {
            BASS.update();
            BASS.Chan m = BASS.chan(handle);
            if (m == null || m.kind != 2) { BASS.error.set(BASS.BASS_ERROR_HANDLE); return -1; }
            if (channels == null || count == 0) return BASS.ok(m.inputs.size());
            int n = Math.min(Math.min(count, channels.length), m.inputs.size());
            for (int i = 0; i < n; i++) channels[i] = m.inputs.get(i).handle;
            return BASS.ok(n);
        }
    }

    public static boolean BASS_Mixer_ChannelSetPosition(int handle, long pos, int mode) {
        synchronized (BASS.L) {
            BASS.Chan c = source(handle);
            return c != null && BASS.setPosition(c, pos, mode);
        }
    }

    public static long BASS_Mixer_ChannelGetPosition(int handle, int mode) {
        synchronized (BASS.L) {
            BASS.Chan c = source(handle);
            if (c == null) return -1;
            // Only BASS_POS_BYTE is answered, and other modes fail with BASS_ERROR_NOTAVAIL in
            // this stub, unlike BASSmix, which also accepts modes such as BASS_POS_MUSIC_ORDER.
            if ((mode & 0xff) != BASS.BASS_POS_BYTE) return BASS.failLong(BASS.BASS_ERROR_NOTAVAIL);
            return BASS.ok((long) BASS.pos(c));
        }
    }

    public static int BASS_Mixer_ChannelGetData(int handle, ByteBuffer buffer, int length) {
        synchronized (BASS.L) {
            BASS.Chan c = source(handle);
            if (c == null) return -1;
            if ((c.mixFlags & MIXER_CHAN_BUFFER) == 0) { BASS.error.set(BASS.BASS_ERROR_NOTAVAIL); return -1; }
            return BASS.getData(c, buffer, length);
        }
    }

    public static int BASS_Mixer_ChannelSetSync(int handle, int type, long param, BASS.SYNCPROC proc, Object user) {
        synchronized (BASS.L) {
            BASS.Chan c = source(handle);
            return c == null ? 0 : BASS.setSync(c, type, param, proc, user);
        }
    }

    public static boolean BASS_Mixer_ChannelRemoveSync(int handle, int sync) {
        synchronized (BASS.L) {
            BASS.Chan c = BASS.chan(handle);
            return c != null && BASS.removeSync(c, sync);
        }
    }

    public static boolean BASS_Mixer_ChannelSetEnvelope(int handle, int type, BASS_MIXER_NODE[] nodes, int count) {
        synchronized (BASS.L) {
            BASS.Chan c = source(handle);
            if (c == null) return false;
            if (nodes == null || count <= 0) { c.envPos = null; return BASS.ok(true); }
            int n = Math.min(count, nodes.length);
            // Only each node's pos is stored and the type is just recorded: every node's value is
            // ignored in this stub, whereas BASSmix applies the node values to the channel's
            // volume, pan or rate over time.
            c.envType = type; c.envAt = 0; c.envPos = new long[n];
            for (int i = 0; i < n; i++) c.envPos[i] = nodes[i].pos;
            return BASS.ok(true);
        }
    }

    public static boolean BASS_Mixer_ChannelRemove(int handle) {
        synchronized (BASS.L) {
            BASS.Chan c = source(handle);
            if (c == null) return false;
            c.mixer.inputs.remove(c);
            c.mixer = null; c.envPos = null;
            return BASS.ok(true);
        }
    }
}
