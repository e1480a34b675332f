package app.ranges

/**
 * Coerces this value to be not less than the [minimumValue].
 *
 * @return this value if it's greater than or equal to the [minimumValue], or the [minimumValue] otherwise.
 */
fun Int.coerceAtLeast(minimumValue: Int): Int {
    // A value equal to the minimum is returned unchanged. For example, 3.coerceAtLeast(5) is 5 and
    // 7.coerceAtLeast(5) is 7.
    return if (this < minimumValue) minimumValue else this
}

/**
 * Coerces this value to be not less than the [minimumValue].
 *
 * @return this value if it's greater than or equal to the [minimumValue], or the [minimumValue] otherwise.
 */
fun Long.coerceAtLeast(minimumValue: Long): Long {
    return if (this < minimumValue) minimumValue else this
}

/**
 * Coerces this value to be not greater than the [maximumValue].
 *
 * @return this value if it's less than or equal to the [maximumValue], or the [maximumValue] otherwise.
 */
fun Int.coerceAtMost(maximumValue: Int): Int {
    return if (this > maximumValue) maximumValue else this
}

/**
 * Coerces this value to be not greater than the [maximumValue].
 *
 * @return this value if it's less than or equal to the [maximumValue], or the [maximumValue] otherwise.
 */
fun Long.coerceAtMost(maximumValue: Long): Long {
    return if (this > maximumValue) maximumValue else this
}

/**
 * Ensures that this value lies in the specified range [minimumValue]..[maximumValue].
 *
 * @return this value if it's in the range, or [minimumValue] if this value is less than [minimumValue], or [maximumValue] if this value is greater than [maximumValue].
 */
fun Int.coerceIn(minimumValue: Int, maximumValue: Int): Int {
    // Inverted bounds are rejected first. Otherwise 5.coerceIn(10, 3) would return 10, which is
    // above the maximum.
    if (minimumValue > maximumValue) throw IllegalArgumentException("Cannot coerce value to an empty range: maximum $maximumValue is less than minimum $minimumValue.")
    if (this < minimumValue) return minimumValue
    if (this > maximumValue) return maximumValue
    return this
}

/**
 * Returns a progression from this value down to the specified [to] value with the step -1.
 *
 * The [to] value must be less than or equal to `this` value, otherwise the progression will be empty.
 */
infix fun Int.downTo(to: Int): IntProgression {
    // For example, 5 downTo 1 covers 5, 4, 3, 2, 1, while 1 downTo 5 is empty.
    return IntProgression.fromClosedRange(this, to, -1)
}

/**
 * Returns a progression that goes over the same range with the given [step].
 *
 * The step must be always positive, the resulting progression can go in both increasing or decreasing direction.
 * [last] element of the returned progression is the last element of the corresponding default progression that does not exceed the end value.
 */
infix fun IntProgression.step(step: Int): IntProgression {
    // Only a positive step is accepted here; the sign is applied on the next line.
    RangesBase.checkStepIsPositive(step > 0, step)
    // The direction comes from the receiver, not the argument, so the given step is negated for a
    // descending progression.
    return IntProgression.fromClosedRange(first, last, if (this.step > 0) step else -step)
}

/**
 * Returns a range from this value up to but excluding the specified [to] value.
 *
 * If the [to] value is less than or equal to `this` value, then the returned range is empty.
 */
infix fun Int.until(to: Int): IntRange {
    // When to is Int.MIN_VALUE, to - 1 would wrap to Int.MAX_VALUE and give a huge range instead
    // of an empty one.
    if (to <= Int.MIN_VALUE) return IntRange.EMPTY
    return IntRange(this, to - 1)
}
