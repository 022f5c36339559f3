/*
 * An append-only entry list in which each entry keeps a hash code and a settable next index, so
 * entries can be linked into chains.
 */
package kd.bos.olapServer2.collections

interface IMutableListHashMapEntry<T> {
    val count: Long

    /**
     * @return index of added entry
     */
    fun add(entry: T): Long

    fun getHashCode(index: Long): Long

    fun getNext(index: Long): Long

    fun setNext(index: Long, next: Long)
}
