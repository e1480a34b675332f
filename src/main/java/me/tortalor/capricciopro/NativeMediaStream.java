/*
 * Decodes the first track of a media file on the fly with Android's MediaExtractor and MediaCodec
 * and presents the result to BASS as a virtual WAV file: a 44-byte header that declares 16-bit
 * PCM, followed by the decoded bytes. NativeMediaObject holds the extractor, the decoder, the read
 * position and any decoded bytes not yet handed out. The static fileProcs forward BASS's close,
 * length, read and seek callbacks to the object that streamCreateFile configured and passed as the
 * user value. Decoding restarts whenever BASS seeks, resuming from a sync sample.
 */
package me.tortalor.capricciopro;

import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.os.Build;
import android.util.Log;

import com.un4seen.bass.BASS;

import java.nio.ByteBuffer;
import java.util.Arrays;

public class NativeMediaStream {
    public static class NativeMediaObject{
        /**
         * headerLength is both the WAV header size and the byte offset where decoded audio begins
         * in the virtual file.
         */
        public static final int headerLength=44, pendingBufferLength=65536;

        MediaExtractor extractor;
        MediaFormat format;
        MediaCodec decoder;
        MediaCodec.BufferInfo bufferInfo;
        String mime;
        /**
         * duration is in microseconds, as MediaFormat reports it; readPos is the offset in the
         * virtual file of the next byte to hand out, header included.
         */
        long duration, readPos=0;
        int sampleRate, numChannels,
            bytesPerSample=2;
        byte[] headerBytes;
        /**
         * Only filled before Lollipop; later API levels fetch each buffer by index instead.
         */
        ByteBuffer[] inputBuffers, outputBuffers;
        /**
         * Decoded bytes not yet copied to the caller; null means nothing is left over.
         */
        byte[] pendingBytes;
        /**
         * Both flags are cleared by startDecoder, so a seek after end of stream makes decoding
         * possible again.
         */
        boolean isInputEOS=false, isOutputEOS=false;

        public NativeMediaObject(){

        }


        /**
         * Order matters: startDecoder needs mime and format, and the header needs duration,
         * sampleRate and numChannels. On any exception everything is released, leaving extractor
         * and decoder null, so readData then returns -1 and seekData returns false.
         */
        public void configureDataSource(String songPath){
            try {
                extractor = new MediaExtractor();
                extractor.setDataSource(songPath);

                // Track 0 is always used; getLong and getInteger throw if a key is absent, which
                // lands in the catch below.
                format = extractor.getTrackFormat(0);
                mime = format.getString(MediaFormat.KEY_MIME);
                duration = format.getLong(MediaFormat.KEY_DURATION);
                sampleRate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE);
                numChannels = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT);


                Log.e("NativeMedia", String.format("d = %d, rate = %d, chans = %d", duration, sampleRate, numChannels) );

                startDecoder();

                extractor.selectTrack(0);

                headerBytes = new byte[headerLength];
                setHeaderBytes();
                readPos = 0;

                bufferInfo = new MediaCodec.BufferInfo();

            }catch(Exception e){
                Log.e("NativeMediaStream", "configureDataSource - error");
                e.printStackTrace();
                this.release();
                return;
            }

        }

        /**
         * Frees the codec and extractor, drops the buffers and resets readPos; afterwards readData
         * returns -1 until configureDataSource runs again.
         */
        public void release(){
            this.stopDecoder();

            if(extractor != null){
                extractor.release();
                extractor = null;
            }
            if(decoder != null){
                decoder.stop();
                decoder.release();
                decoder = null;
            }
            if(pendingBytes != null){
                pendingBytes = null;
            }
            if(headerBytes != null){
                headerBytes = null;
            }
            if(bufferInfo != null){
                bufferInfo = null;
            }
            readPos = 0;
        }

        /**
         * Reuses an existing decoder if one is still held, reconfiguring it with the stored
         * format. Clearing the EOS flags and pendingBytes makes the next readData decode from the
         * extractor's current position.
         */
        public void startDecoder(){
            if(decoder == null) {
                try {
                    decoder = MediaCodec.createDecoderByType(mime);
                } catch (Exception e) {
                    Log.e("NativeMediaStream", "startDecoder - create error");
                    e.printStackTrace();
                    this.release();
                    return;
                }
            }
            try {
                decoder.configure(format, null, null, 0);
                decoder.start();
                isInputEOS = false;
                isOutputEOS = false;
                pendingBytes = null;
                // Before Lollipop the buffer arrays must be fetched after start and are indexed by
                // the ids the decoder returns.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                    inputBuffers = decoder.getInputBuffers();
                    outputBuffers = decoder.getOutputBuffers();
                }
            }catch(Exception e){
                Log.e("NativeMediaStream", "startDecoder - error");
                e.printStackTrace();
                this.release();
            }
        }

        /**
         * stop leaves the codec unconfigured so startDecoder can configure it again; below KitKat
         * the codec is also released and nulled, so startDecoder creates a fresh one.
         */
        public void stopDecoder(){
            if(decoder == null) return;
            try {
                decoder.stop();
                if(Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                    decoder.release();
                    decoder = null;
                }
            }catch(Exception e){
                Log.e("NativeMediaStream", "stopDecoder - error");
                e.printStackTrace();
            }

            pendingBytes = null;
        }

        // Fills the 44-byte PCM WAV header that precedes the decoded samples
        public void setHeaderBytes() {
            // f is the total virtual file length: the header plus PCM for the whole duration. For
            // 180,000,000 µs of 44100 Hz stereo that is 44 + 180 × 44100 × 2 × 2 = 31,752,044
            // bytes.
            long f = this.fileLength();
            headerBytes[0] = 'R';
            headerBytes[1] = 'I';
            headerBytes[2] = 'F';
            headerBytes[3] = 'F';
            // RIFF chunk size is the file length minus the 8 bytes of the "RIFF" tag and this
            // field, written little-endian like every multi-byte field here.
            headerBytes[4] = (byte) ((f-8) & 0xff);
            headerBytes[5] = (byte) (((f-8)>>8) & 0xff);
            headerBytes[6] = (byte) (((f-8)>>16) & 0xff);
            headerBytes[7] = (byte) (((f-8)>>24) & 0xff);
            headerBytes[8] = 'W';
            headerBytes[9] = 'A';
            headerBytes[10] = 'V';
            headerBytes[11] = 'E';
            headerBytes[12] = 'f';
            headerBytes[13] = 'm';
            headerBytes[14] = 't';
            headerBytes[15] = ' ';
            // fmt chunk size 16, then format code 1 for integer PCM.
            headerBytes[16] = 16;
            headerBytes[17] = 0;
            headerBytes[18] = 0;
            headerBytes[19] = 0;
            headerBytes[20] = 1;
            headerBytes[21] = 0;
            headerBytes[22] = (byte) (numChannels & 0xff);
            headerBytes[23] = (byte) ((numChannels>>8) & 0xff);
            headerBytes[24] = (byte) (sampleRate & 0xff);
            headerBytes[25] = (byte) ((sampleRate>>8) & 0xff);
            headerBytes[26] = (byte) ((sampleRate>>16) & 0xff);
            headerBytes[27] = (byte) ((sampleRate>>24) & 0xff);
            // Bytes per second, e.g. 44100 × 2 × 2 = 176,400 for 16-bit stereo.
            int byteRate = sampleRate*bytesPerSample*numChannels;
            headerBytes[28] = (byte) (byteRate & 0xff);
            headerBytes[29] = (byte) ((byteRate>>8) & 0xff);
            headerBytes[30] = (byte) ((byteRate>>16) & 0xff);
            headerBytes[31] = (byte) ((byteRate>>24) & 0xff);
            // Block align is bytes per frame (4 for stereo); the next field is bits per sample
            // (16).
            headerBytes[32] = (byte) ((numChannels*bytesPerSample) & 0xff);
            headerBytes[33] = (byte) (((numChannels*bytesPerSample)>>8) & 0xff);
            headerBytes[34] = (byte) ((bytesPerSample*8) & 0xff);
            headerBytes[35] = (byte) (((bytesPerSample*8)>>8) & 0xff);
            headerBytes[36] = 'd';
            headerBytes[37] = 'a';
            headerBytes[38] = 't';
            headerBytes[39] = 'a';
            // The data chunk size is everything after the header.
            headerBytes[40] = (byte) ((f-headerLength) & 0xff);
            headerBytes[41] = (byte) (((f-headerLength)>>8) & 0xff);
            headerBytes[42] = (byte) (((f-headerLength)>>16) & 0xff);
            headerBytes[43] = (byte) (((f-headerLength)>>24) & 0xff);
        }

        /**
         * Converts microseconds to a virtual-file byte offset; 1,000,000 µs at 44100 Hz stereo
         * gives 44 + 176,400 = 176,444.
         */
        public long filePosition(long position) {
            return headerLength + (long) (position / 1000000.0 * sampleRate * bytesPerSample * numChannels);
        }

        /**
         * Inverse of filePosition: 176,444 gives 176,400 / 2 / 2 / 44100 × 1,000,000 = 1,000,000
         * µs.
         */
        public long seekPosition(long byteOffset) {
            return (long) ((byteOffset-headerLength) / (double) bytesPerSample / numChannels / sampleRate * 1000000);
        }

        public long fileLength() {
            return filePosition(duration);
        }

        /**
         * Returns the count of bytes put into buffer, at most length, or -1. Each call serves one
         * source only, in this order: remaining header bytes, leftover decoded bytes, newly
         * decoded output. So it can return fewer than length, e.g. 44 on a first call asking for
         * 4096.
         */
        public int readData(ByteBuffer buffer, int length) {
            if(extractor == null || decoder == null) return -1;

            if(readPos < headerLength) {
                // A partial header read is resumed from readPos: asking for 30 from offset 0
                // returns 30, the next call returns the remaining 14.
                int headerBytesRead = Math.min(headerLength - (int) readPos, length);

                buffer.put(headerBytes, (int) readPos, headerBytesRead);
                readPos += headerBytesRead;

                return headerBytesRead;
            }


            // Leftover decoded bytes are served before decoding more, so output order is kept.
            if(pendingBytes != null){
                int bytesRead = Math.min(pendingBytes.length, length);
                buffer.put(pendingBytes, 0, bytesRead);
                if(bytesRead < pendingBytes.length) {
                    pendingBytes = Arrays.copyOfRange(pendingBytes, bytesRead, pendingBytes.length);
                }else{
                    pendingBytes = null;
                }

                readPos += bytesRead;
                return bytesRead;
            }

            // The loop stops once one output buffer yields data or the decoder's output reaches end
            // of stream, so the frames still in the codec after the last input are drained. Each
            // dequeue waits up to 10 ms.
            while (!isOutputEOS && pendingBytes == null) {
                if (!isInputEOS) {
                    // One extractor sample is fed per loop pass when an input buffer frees up
                    // within the timeout.
                    int inputBufferId = decoder.dequeueInputBuffer(10000);
                    if (inputBufferId >= 0) {
                        ByteBuffer inputBuffer;
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                            inputBuffer = inputBuffers[inputBufferId];
                        } else {
                            inputBuffer = decoder.getInputBuffer(inputBufferId);
                        }

                        int sampleSize = extractor.readSampleData(inputBuffer, 0);

                        long presentationTimeUs = 0;
                        // A negative size means the extractor has no more samples; an empty buffer
                        // flagged END_OF_STREAM is queued so the decoder flushes what it holds.
                        if (sampleSize < 0) {
                            isInputEOS = true;
                            sampleSize = 0;
                        } else {
                            presentationTimeUs = extractor.getSampleTime();
                        }

                        decoder.queueInputBuffer(
                                inputBufferId,
                                0,
                                sampleSize,
                                presentationTimeUs,
                                isInputEOS ? MediaCodec.BUFFER_FLAG_END_OF_STREAM : 0);

                        // The extractor advances only after a real sample, so none is skipped or
                        // read twice.
                        if (!isInputEOS) {
                            extractor.advance();
                        }
                    }
                }

                // Other negative ids, such as try-again-later or a format change, just lead to
                // another pass.
                int outputBufferId = decoder.dequeueOutputBuffer(bufferInfo, 10000);
                ByteBuffer outputBuffer;
                if (outputBufferId >= 0) {
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                        outputBuffer = outputBuffers[outputBufferId];
                    } else {
                        outputBuffer = decoder.getOutputBuffer(outputBufferId);
                    }

                    // Buffers with no data, such as a bare end-of-stream marker, leave
                    // pendingBytes null and keep the loop going unless EOS was set.
                    if (bufferInfo.size > 0) {
                        pendingBytes = new byte[bufferInfo.size];
                        outputBuffer.get(pendingBytes);
                    }
                    isOutputEOS = (bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0;
                    outputBuffer.clear();

                    decoder.releaseOutputBuffer(outputBufferId, false);
                } else if (outputBufferId == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                        outputBuffers = decoder.getOutputBuffers();
                    }
                }
            }

            // Same splitting as above: what does not fit in length stays in pendingBytes for the
            // next call.
            if(pendingBytes != null){
                int bytesRead = Math.min(pendingBytes.length, length);
                buffer.put(pendingBytes, 0, bytesRead);
                if(bytesRead < pendingBytes.length) {
                    pendingBytes = Arrays.copyOfRange(pendingBytes, bytesRead, pendingBytes.length);
                }else{
                    pendingBytes = null;
                }

                readPos += bytesRead;
                return bytesRead;
            }else {
                // Returning -1 means the decoder's output has reached end of stream.
                return -1;
            }

        }

        /**
         * Offsets inside the header map to time 0 and readPos is set to byteOffset, so remaining
         * header bytes are served first. The decoder is stopped and restarted around the extractor
         * seek so no frames from the old position remain queued in the codec.
         */
        public boolean seekData(long byteOffset) {

            if(extractor == null || decoder == null) return false;

            this.readPos = byteOffset;

            long seekTime = 0;
            if(readPos >= headerLength) {
                seekTime = this.seekPosition(readPos);
            }

            this.stopDecoder();
            // SEEK_TO_PREVIOUS_SYNC makes decoding resume at the nearest sync sample at or before
            // seekTime.
            extractor.seekTo(seekTime, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
            this.startDecoder();

            return true;
        }
    }


    /**
     * One shared callback set serves every stream; the user argument is the NativeMediaObject
     * passed in streamCreateFile.
     */
    public static BASS.BASS_FILEPROCS fileProcs = new BASS.BASS_FILEPROCS() {
        @Override
        public void FILECLOSEPROC(Object user) {
            ((NativeMediaObject)user).release();
        }

        @Override
        public long FILELENPROC(Object user) {
            // Reports the computed virtual WAV length, not the size of the source file.
            return ((NativeMediaObject)user).fileLength();
        }

        @Override
        public int FILEREADPROC(ByteBuffer buffer, int length, Object user) {
            NativeMediaObject nativeMediaObject = (NativeMediaObject)user;
            return nativeMediaObject.readData(buffer, length);
        }

        @Override
        public boolean FILESEEKPROC(long byteOffset, Object user) {
            return ((NativeMediaObject)user).seekData(byteOffset);
        }
    };

    /**
     * Returns the BASS handle from BASS_StreamCreateFileUser. If configuration failed, the object
     * is already released and its read callback returns -1.
     */
    public static int streamCreateFile(String file, long offset, long length, int flags) {
        NativeMediaObject nativeMediaObject = new NativeMediaObject();

        nativeMediaObject.configureDataSource(file);

        return BASS.BASS_StreamCreateFileUser(0, flags, fileProcs, nativeMediaObject);
    }


    /**
     * Exceptions from setDataSource are swallowed, so the returned retriever may have no data
     * source set.
     */
    public static MediaMetadataRetriever getMediaMetadataRetriever(String path) {
        MediaMetadataRetriever mediaMetadataRetriever = new MediaMetadataRetriever();
        try{
            mediaMetadataRetriever.setDataSource(path);
        }catch(Exception e){

        }

        return mediaMetadataRetriever;
    }
}
