/*
 * Orders Comparables that may be null, with null first, and returns one shared natural-order
 * comparator for any element type.
 */
package comparisons

@Suppress("UNCHECKED_CAST")
public inline infix fun <T : Comparable<*>> T?.compareTo(other: T?): Int {
    if (this === other) return 0
    if (this == null) return -1
    if (other == null) return 1
    return (this as Comparable<Any>).compareTo(other)
}

@Suppress("UNCHECKED_CAST")
public fun <T : Comparable<T>> naturalOrder(): Comparator<T> {
    return NaturalOrderComparator as Comparator<T>
}
