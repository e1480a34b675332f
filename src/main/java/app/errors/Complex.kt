/*
 * Models a complex number with operators for sums, products and quotients, integer powers,
 * magnitude, the exponential and the principal square root. Each operation builds a new Complex
 * and leaves its operands unchanged, although re and im are public vars that callers can reassign.
 * Division relies on conjugate and norm. equals compares both parts exactly, and hashCode treats
 * -0.0 and 0.0 as one value to stay consistent with it.
 */
package app.errors

import kotlin.math.absoluteValue
import kotlin.math.cos
import kotlin.math.exp
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * Represents a complex number.
 */
class Complex(var re: Double = 0.0, var im: Double = 0.0) {

    val norm: Double
        get() = sqrt(re.pow(2) + im.pow(2))

    operator fun plus(c: Double): Complex = Complex(re + c, im)

    operator fun plus(other: Complex): Complex = Complex(re + other.re, im + other.im)

    /**
     * Multiplies a copy by this p-1 times, so any p of 1 or less, zero and negatives included,
     * returns a copy of this; for 1+1i and p=3 the steps are 1+1i, then 0+2i, then -2+2i.
     */
    infix fun pow(p: Int): Complex {
        var value = Complex(re, im)
        for (i in 1 until p) {
            val re = value.re * this.re - value.im * this.im
            val im = value.re * this.im + value.im * this.re
            value = Complex(re, im)
        }
        return value
    }

    operator fun times(c: Double): Complex = Complex(re * c, im * c)

    operator fun times(other: Complex): Complex = Complex(
        re * other.re - im * other.im,
        re * other.im + im * other.re
    )

    /**
     * Multiplying by the conjugate makes the denominator real: (1+2i)/(1+1i) gives (3+1i)/2 =
     * 1.5+0.5i; a zero divisor gives 0/0, so both parts are NaN.
     */
    operator fun div(other: Complex): Complex {
        val numerator = this * other.conjugate()
        val denominator = other.norm.pow(2)
        return Complex(numerator.re / denominator, numerator.im / denominator)
    }

    /**
     * Divides by the larger part before squaring, so huge parts do not overflow the way norm can.
     * For 3+4i, q = 0.75 and the result is 4*sqrt(1.5625) = 5; for 0+0i the im == 0.0 branch
     * returns 0.
     */
    val abs: Double
        get() {
            val x = re.absoluteValue
            val y = im.absoluteValue
            return when {
                x < y -> {
                    if (x == 0.0) im.absoluteValue
                    else {
                        val q = re / im
                        im.absoluteValue * sqrt(1 + q * q)
                    }
                }
                im == 0.0 -> re.absoluteValue
                else -> {
                    val q = im / re
                    re.absoluteValue * sqrt(1 + q * q)
                }
            }
        }

    /**
     * Uses Euler's formula: e^re times (cos im + i sin im).
     */
    val exp: Complex
        get() {
            val magnitude = exp(re)
            val re_part = magnitude * cos(im)
            val im_part = magnitude * sin(im)
            return Complex(re_part, im_part)
        }

    fun sqrt(): Complex {
        val r = sqrt(re * re + im * im)
        val x = sqrt((r + re) / 2)
        val y = sqrt((r - re) / 2)
        // The imaginary part takes the sign of im, so 3-4i gives 2-1i.
        return Complex(x, if (im < 0.0) -y else y)
    }

    fun conjugate(): Complex = Complex(re, -im)

    override fun equals(other: Any?): Boolean {
        if (other !is Complex) return false
        return re == other.re && im == other.im
    }

    // Adding 0.0 turns -0.0 into 0.0, which equals takes as the same value.
    override fun hashCode(): Int = 31 * (re + 0.0).hashCode() + (im + 0.0).hashCode()

    override fun toString(): String {
        var str = "$re"
        if (im < 0.0) str += im.toString()
        else str += "+$im"
        return "${str}i"
    }
}
