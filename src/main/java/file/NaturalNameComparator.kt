/*
 * Orders file-info maps by Name in natural order, splitting each name into chunks of non-digits
 * followed by digits so digit runs compare by numeric value, e.g. track2 before track10;
 * Descending reverses every result, and any exception, such as a non-string Name, gives 0.
 */
package file

import java.math.BigInteger
import java.util.regex.Pattern

class NaturalNameComparator(
    sortingOrder: FileUtil.SortOrder,
    protected val caseSensitive: Boolean
) : Comparator<Map<String, *>> {
    private val direction: Int = if (sortingOrder === FileUtil.SortOrder.Descending) -1 else 1

    override fun compare(a: Map<String, *>?, b: Map<String, *>?): Int {
        try {
            val nameA = (a?.get(FileUtil.InfoKey.Name.value) as String?) ?: ""
            val nameB = (b?.get(FileUtil.InfoKey.Name.value) as String?) ?: ""

            val matchA = naturalPattern.matcher(nameA)
            val matchB = naturalPattern.matcher(nameB)

            // Compare chunk by chunk: text part first, then the numeric part by value
            while (matchA.find() && matchB.find()) {
                val textA = matchA.group(1) ?: ""
                val textB = matchB.group(1) ?: ""

                val textCompare = textA.compareTo(textB, ignoreCase = !caseSensitive)
                if (textCompare != 0) {
                    return textCompare * direction
                }

                val numberA = matchA.group(2) ?: ""
                // Because the non-digit group consumes every non-digit, an empty digit group means
                // this chunk ends the name; if both end here the names tie, e.g. abc and ABC
                // without caseSensitive, otherwise the shorter sorts first, e.g. a before a1.
                if (numberA.isEmpty()) {
                    val numberB = matchB.group(2) ?: ""
                    val bothEmpty = numberB.isEmpty()
                    return (if (bothEmpty) 0 else -1) * direction
                }

                val numberB = matchB.group(2) ?: ""
                if (numberB.isEmpty()) {
                    return 1 * direction
                }

                // BigInteger handles digit runs of any length, and leading zeros compare equal,
                // e.g. 007 and 7, so comparison moves on to the next chunk.
                val numberCompare = BigInteger(matchA.group(2) ?: "")
                    .compareTo(BigInteger(matchB.group(2) ?: ""))
                if (numberCompare != 0) {
                    return numberCompare * direction
                }
            }

            return (if (matchA.hitEnd() && matchB.hitEnd()) 0
            else if (matchA.hitEnd()) -1 else 1) * direction
        } catch (ex: Exception) {
            return 0
        }
    }

    private companion object NaturalCompareHelpers {
        val naturalPattern: Pattern = Pattern.compile("(\\D*)(\\d*)")
    }
}
