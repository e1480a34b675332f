package com.un4seen.bass

import java.nio.ByteBuffer
import java.nio.ByteOrder

/** Reads the BASS stand-in's state for tests: a channel's attributes and what its DSPs do to a buffer. */
object BassProbe {
    fun mixer(): Int = synchronized(BASS.L) { BASS.chans.values.last { it.kind == 2 }.handle }

    /** The stream last added to the mixer: the current track. */
    fun track(): Int = synchronized(BASS.L) { BASS.chans[mixer()]!!.inputs.last().handle }

    /** The attribute's current value, mid-slide included. */
    fun attr(handle: Int, attrib: Int): Float = synchronized(BASS.L) { BASS.attr(BASS.chans[handle]!!, attrib) }

    fun sliding(handle: Int, attrib: Int): Boolean = synchronized(BASS.L) { BASS.chans[handle]!!.slides.containsKey(attrib) }

    /** Runs [samples] (interleaved floats) through the channel's DSPs and returns them. */
    fun process(handle: Int, samples: FloatArray): FloatArray {
        val dsps = synchronized(BASS.L) { BASS.chans[handle]!!.dsps.toList() }
        val buffer = ByteBuffer.allocateDirect(samples.size * 4).order(ByteOrder.LITTLE_ENDIAN)
        buffer.asFloatBuffer().put(samples)
        for (d in dsps) { buffer.rewind(); d.proc.DSPPROC(d.handle, handle, buffer, samples.size * 4, d.user) }
        return FloatArray(samples.size).also { buffer.rewind(); buffer.order(ByteOrder.LITTLE_ENDIAN).asFloatBuffer().get(it) }
    }

    /** The same for 16-bit samples. */
    fun process(handle: Int, samples: ShortArray): ShortArray {
        val dsps = synchronized(BASS.L) { BASS.chans[handle]!!.dsps.toList() }
        val buffer = ByteBuffer.allocateDirect(samples.size * 2).order(ByteOrder.LITTLE_ENDIAN)
        buffer.asShortBuffer().put(samples)
        for (d in dsps) { buffer.rewind(); d.proc.DSPPROC(d.handle, handle, buffer, samples.size * 2, d.user) }
        return ShortArray(samples.size).also { buffer.rewind(); buffer.order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(it) }
    }
}
