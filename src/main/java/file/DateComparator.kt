/*
 * Orders file-info maps by their LastModified values compared as text, with missing values treated
 * as empty strings and any exception treated as equal.
 */
package file

import app.errors.ValueConverter

class DateComparator(sortingOrder: FileUtil.SortOrder) : Comparator<Map<String, *>> {
    /**
     * Descending flips the sign of each result.
     */
    private val direction: Int = if (sortingOrder === FileUtil.SortOrder.Descending) -1 else 1

    override fun compare(a: Map<String, *>?, b: Map<String, *>?): Int {
        try {
            return (ValueConverter.toStringOrNull(a?.get(FileUtil.InfoKey.LastModified.value)) ?: "")
                .compareTo((ValueConverter.toStringOrNull(b?.get(FileUtil.InfoKey.LastModified.value)) ?: ""))
                .times(direction)
        } catch (ex: Exception) {
            return 0
        }
    }
}
