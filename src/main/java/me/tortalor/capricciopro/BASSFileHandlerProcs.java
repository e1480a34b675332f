/*
 * Implements the BASS user file callbacks by forwarding each one to a static native method. The
 * callback's user object is unboxed to a long handle, which the native side uses to find the file
 * source to close, measure, read or seek.
 */
package me.tortalor.capricciopro;

import com.un4seen.bass.BASS;

import java.nio.ByteBuffer;

public class BASSFileHandlerProcs implements BASS.BASS_FILEPROCS {


    @Override
    public void FILECLOSEPROC(Object obj) {
        // The user object must be a boxed Long, or the cast throws ClassCastException before any
        // native code runs.
        nativeFILECLOSEPROC((long)obj);
    }

    @Override
    public long FILELENPROC(Object obj) {
        return nativeFILELENPROC((long)obj);
    }

    @Override
    public int FILEREADPROC(ByteBuffer buffer, int length, Object obj) {
        return nativeFILEREADPROC(buffer, length, (long)obj);
    }

    @Override
    public boolean FILESEEKPROC(long offset, Object obj) {
        return nativeFILESEEKPROC(offset, (long)obj);
    }


    public static native void nativeFILECLOSEPROC(long handle);

    public static native long nativeFILELENPROC(long handle);

    public static native int nativeFILEREADPROC(ByteBuffer buffer, int length, long handle);

    public static native boolean nativeFILESEEKPROC(long offset, long handle);
}
