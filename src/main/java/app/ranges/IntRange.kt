package app.ranges

/**
 * A range of values of type `Int`.
 */
class IntRange(start: Int, endInclusive: Int) : IntProgression(start, endInclusive, 1) {

    val start: Int get() = first

    val endInclusive: Int get() = last

    /**
     * Both ends are inclusive, so 1..3 contains 1 and 3.
     */
    fun contains(value: Int): Boolean = first <= value && value <= last

    override fun isEmpty(): Boolean = first > last

    override fun equals(other: Any?): Boolean =
        other is IntRange && (isEmpty() && other.isEmpty() ||
                first == other.first && last == other.last)

    /**
     * All empty ranges hash to -1, matching equals. For example, 2..5 hashes to 31 * 2 + 5 = 67.
     */
    override fun hashCode(): Int =
        if (isEmpty()) -1 else (31 * first + last)

    override fun toString(): String = "$first..$last"

    companion object {
        /** An empty range of values of type Int. */
        val EMPTY: IntRange = IntRange(1, 0)
    }
}
