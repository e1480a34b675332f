/*
 * Orders file-info maps by their Name strings, ignoring case unless caseSensitive is set; a
 * missing name counts as empty, and a non-string name throws and yields 0.
 */
package file

class NameComparator(sortingOrder: FileUtil.SortOrder, protected val caseSensitive: Boolean) : Comparator<Map<String, *>> {
    private val direction: Int = if (sortingOrder === FileUtil.SortOrder.Descending) -1 else 1

    override fun compare(a: Map<String, *>?, b: Map<String, *>?): Int {
        try {
            return ((a?.get(FileUtil.InfoKey.Name.value) as String?) ?: "")
                .compareTo(((b?.get(FileUtil.InfoKey.Name.value) as String?) ?: ""), !caseSensitive) * direction
        } catch (ex: Exception) {
            return 0
        }
    }
}
