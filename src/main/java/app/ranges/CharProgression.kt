package app.ranges

import progression.ProgressionUtil

/**
 * A progression of values of type `Char`.
 */
public open class CharProgression(
    start: Char,
    endInclusive: Char,
    step: Int
) : Iterable<Char> {
    init {
        // A zero step never advances, so the iterator would loop forever unless first already
        // equals last.
        if (step == 0) throw IllegalArgumentException("Step must be non-zero.")
        if (step == Int.MIN_VALUE) throw IllegalArgumentException("Step must be greater than Int.MIN_VALUE to avoid overflow on negation.")
    }

    /**
     * The first element in the progression.
     */
    public val first: Char = start

    /**
     * The last element in the progression.
     */
    public val last: Char = ProgressionUtil.getProgressionLastElement(start.code, endInclusive.code, step).toChar()

    /**
     * The step of the progression.
     */
    public val step: Int = step

    /**
     * The iterator stops only on exact equality with last, so last must already be aligned to the
     * step.
     */
    public override fun iterator(): CharIterator = CharProgressionIterator(first, last, step)

    public companion object
}
