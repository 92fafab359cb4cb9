/*
 * Emptiness checks that accept null. The extension form and isEmpty both delegate to isEmptyList,
 * so all three give the same answer.
 */
package app.util

class CollectionUtils {
    companion object {
        /** True for a null or empty collection. */
        fun isEmptyList(list: Collection<*>?) = list == null || list.isEmpty()

        @JvmName("isEmptyListOf")
        fun <T> Collection<T>?.isEmptyList() = isEmptyList(this)

        fun isEmptyMap(map: Map<*, *>?) = map == null || map.isEmpty()

        fun isEmpty(list: Collection<*>?) = isEmptyList(list)
    }
}
