/*
 * Applies a stereo crossfeed to interleaved sample buffers. Each output channel mixes its own
 * high-passed input with the opposite channel's low-passed input, scaled by one shared gain. The
 * coefficients come from a named profile's cutoff and level difference plus the sample rate, and
 * setProfile and setSampleRate recompute them through updateCoefficients. Filter state persists
 * between calls, so consecutive buffers form one continuous stream. Until coefficients are
 * computed, every gain is zero and every output is silent.
 */
package app.media.session

import java.nio.FloatBuffer
import java.nio.ShortBuffer
import kotlin.math.exp
import kotlin.math.log10
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow

class CrossfeedFilter {
    companion object {
        const val pluginName = "AudioBS2B"

        /**
         * Cutoff in hertz. A profile must be a key in both maps, otherwise updateCoefficients
         * returns before changing anything.
         */
        val cutoffFrequencies = mapOf(
            "default" to 700.0,
            "cmoy" to 700.0,
            "jmeier" to 650.0
        )

        val levelDifferences = mapOf(
            "default" to 4.5,
            "cmoy" to 6.0,
            "jmeier" to 9.5
        )
    }

    /**
     * The coefficients only reflect this rate after setSampleRate or setProfile has run.
     */
    private var sampleRate = 44100

    private var lowpassGain: Double = 0.0
    private var lowpassPole: Double = 0.0
    private var highpassGain: Double = 0.0
    private var highpassPreviousInputGain: Double = 0.0
    private var highpassFeedback: Double = 0.0
    private var outputGain: Double = 0.0
    /**
     * The previous raw input for each channel, which the high-pass difference term uses.
     */
    private var previousSampleLeft: Double = 0.0
    private var previousSampleRight: Double = 0.0
    private var lowpassStateLeft: Double = 0.0
    private var lowpassStateRight: Double = 0.0
    private var highpassStateLeft: Double = 0.0
    private var highpassStateRight: Double = 0.0
    private var profile: String = "default"

    /**
     * sampleCount is the element count. Frames are pairs of elements, so an odd count leaves
     * the last value untouched but still written back.
     */
    fun processFloat(buffer: FloatBuffer, sampleCount: Int) {
        val floatBuffer = FloatArray(sampleCount)
        // Reads sampleCount elements from the current position and throws BufferUnderflowException
        // if fewer remain.
        buffer.get(floatBuffer)

        val frameCount = sampleCount / 2 // interleaved stereo: left and right per frame
        for (i in 0 until frameCount) {
            val sampleLeft = floatBuffer[i * 2 + 0]
            val sampleRight = floatBuffer[i * 2 + 1]

            // Process the sample
            val processed = crossfeed(sampleLeft.toDouble(), sampleRight.toDouble())
            // Clamps the result to the float full-scale range of -1 to 1.
            floatBuffer[i * 2 + 0] = max(min(processed.first, 1.0), -1.0).toFloat()
            floatBuffer[i * 2 + 1] = max(min(processed.second, 1.0), -1.0).toFloat()
        }
        // After the rewind the write starts at index 0, whatever position the read began at.
        buffer.rewind()
        buffer.put(floatBuffer)
    }

    fun processShort(buffer: ShortBuffer, sampleCount: Int) {
        val shortBuffer = ShortArray(sampleCount)
        buffer.get(shortBuffer)

        val frameCount = sampleCount / 2 // interleaved stereo: left and right per frame
        for (i in 0 until frameCount) {
            val sampleLeft = shortBuffer[i * 2 + 0]
            val sampleRight = shortBuffer[i * 2 + 1]

            // Process the sample
            val processed = crossfeed(sampleLeft.toDouble(), sampleRight.toDouble())
            // Clamps in double before converting, so toShort cannot wrap; for example, 40000.0
            // becomes 32767.
            shortBuffer[i * 2 + 0] = max(min(processed.first, Short.MAX_VALUE.toDouble()), Short.MIN_VALUE.toDouble()).toInt().toShort()
            shortBuffer[i * 2 + 1] = max(min(processed.second, Short.MAX_VALUE.toDouble()), Short.MIN_VALUE.toDouble()).toInt().toShort()
        }
        buffer.rewind()
        buffer.put(shortBuffer)
    }

    fun setProfile(newProfile: String) {
        profile = newProfile
        updateCoefficients()
    }

    fun setSampleRate(rate: Int) {
        sampleRate = rate
        updateCoefficients()
    }

    /** Mixes each channel's high-passed signal with the other channel's low-passed signal. */
    fun crossfeed(inputLeft: Double, inputRight: Double): Pair<Double, Double> {
        // One-pole low-pass: y = gain times x plus pole times the previous y.
        val lowLeft = lowpassGain * inputLeft + lowpassPole * lowpassStateLeft
        lowpassStateLeft = lowLeft

        val lowRight = lowpassGain * inputRight + lowpassPole * lowpassStateRight
        lowpassStateRight = lowRight

        // First-order high-pass: gain times x, minus the pole times the previous input, plus the
        // pole times the previous output.
        val highLeft = highpassGain * inputLeft + highpassPreviousInputGain * previousSampleLeft + highpassFeedback * highpassStateLeft
        highpassStateLeft = highLeft

        val highRight = highpassGain * inputRight + highpassPreviousInputGain * previousSampleRight + highpassFeedback * highpassStateRight
        highpassStateRight = highRight

        // These are updated after both filters, so each filter sees the previous frame's input.
        previousSampleLeft = inputLeft
        previousSampleRight = inputRight

        // Crossfeed: left keeps its own highs and takes the right channel's lows.
        val left = outputGain * (highLeft + lowRight)
        val right = outputGain * (highRight + lowLeft)

        return Pair(left, right)
    }

    // Recomputes the filter coefficients; an unknown profile leaves them unchanged.
    fun updateCoefficients() {
        val cutoffFrequency = cutoffFrequencies[profile] ?: return
        val levelDifference = levelDifferences[profile] ?: return

        // For "default", levelDifference is 4.5, so lowpassGainDb is -6.75 dB and gainLowpass is about 0.46.
        val lowpassGainDb = -5.0 * levelDifference / 6.0 - 3.0
        val gainLowpass = 10.0.pow(lowpassGainDb / 20.0)

        val highpassGainDb = levelDifference / 6.0 - 3.0
        // For "default", highpassGainDb is -2.25 dB and gCross is about 0.228.
        val gCross = 1.0 - 10.0.pow(highpassGainDb / 20.0)

        // For "default" this gives (-6.75 + 12.84) / 12, about 0.507. Since 2 to that power is
        // about 1.42, the high-pass cutoff is about 995 Hz.
        val highpassCutoff = 2.0.pow((lowpassGainDb - 20.0 * log10(gCross)) / 12.0) * cutoffFrequency

        // At 44100 Hz with cutoffFrequency of 700, lowpassPole is about 0.905.
        lowpassPole = exp(-2.0 * Math.PI * cutoffFrequency / sampleRate)
        lowpassGain = (1.0 - lowpassPole) * gainLowpass

        val highpassPole = exp(-2.0 * Math.PI * highpassCutoff / sampleRate)
        highpassFeedback = highpassPole
        val k = 1.0 - highpassPole
        // With highpassPreviousInputGain equal to -pole, the filter passes an input at zero
        // frequency with gain 1 - gCross.
        highpassGain = 1.0 - k * gCross
        highpassPreviousInputGain = -highpassPole

        // For "default", this is 1 / (1 - 0.228 + 0.46), about 0.81.
        outputGain = 1.0 / (1.0 - gCross + gainLowpass)
    }
}
