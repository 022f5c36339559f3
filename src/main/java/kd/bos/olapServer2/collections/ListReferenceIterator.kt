/*
 * Adapts a List to the IReferenceIterator cursor, which starts before the first item.
 */
package kd.bos.olapServer2.collections

fun <T> List<T>.toReferenceIterator(): IReferenceIterator<T> = ListReferenceIterator(this)

private class ListReferenceIterator<T>(private val list: List<T>) : IReferenceIterator<T> {
    // -1 means before the first item, so reading current before the first successful next()
    // throws.
    private var _index = -1

    override val current: T
        get() = list[_index]

    override fun next(): Boolean {
        if (_index + 1 >= list.size) return false
        _index++
        return true
    }
}
