/*
 * Orders file-info maps by their Size values read as Long, so maps without a Size, such as
 * directory entries from LocalFile.buildMetadata, compare as 0; Descending reverses and exceptions
 * yield 0.
 */
package file

import app.errors.ValueConverter

class SizeComparator(sortingOrder: FileUtil.SortOrder) : Comparator<Map<String, *>> {
    private val direction: Int = if (sortingOrder === FileUtil.SortOrder.Descending) -1 else 1

    override fun compare(a: Map<String, *>?, b: Map<String, *>?): Int {
        try {
            return (ValueConverter.toLong(a?.get(FileUtil.InfoKey.Size.value)) ?: 0L)
                .compareTo((ValueConverter.toLong(b?.get(FileUtil.InfoKey.Size.value)) ?: 0L))
                .times(direction)
        } catch (ex: Exception) {
            return 0
        }
    }
}
