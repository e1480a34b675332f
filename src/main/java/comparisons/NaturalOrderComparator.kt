/*
 * Shared natural-order comparator whose reversed returns the reverse singleton instead of building
 * a wrapper.
 */
package comparisons

internal object NaturalOrderComparator : Comparator<Comparable<Any>> {
    override fun compare(a: Comparable<Any>, b: Comparable<Any>): Int = a.compareTo(b)
    override fun reversed(): Comparator<Comparable<Any>> = ReverseOrderComparator
}
