// Stand-in for the BASSFLAC add-on (com.un4seen.bass.BASSFLAC, un4seen.com), which is on no Maven
// registry: the FLAC stream type and picture tag. FLAC files are opened by BASS_StreamCreateFile in
// the BASS stand-in, which reads STREAMINFO, the Vorbis comments and the PICTURE blocks.
package com.un4seen.bass;

import java.nio.ByteBuffer;

public class BASSFLAC {
    public static final int BASS_CTYPE_STREAM_FLAC = 0x10900;
    public static final int BASS_TAG_FLAC_PICTURE = 0x12000;

    public static class TAG_FLAC_PICTURE {
        public int length;
        public ByteBuffer data;
    }
}
