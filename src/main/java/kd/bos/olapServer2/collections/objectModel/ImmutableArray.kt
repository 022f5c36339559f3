/*
 * Exposes an array as a read-only collection without copying it, so later writes to the array show
 * through.
 */
package kd.bos.olapServer2.collections.objectModel

class ImmutableArray<T>(private val array: Array<T>) : IImmutableCollection<T> {
    override val count: Int
        get() = array.size

    override fun get(index: Int): T = array[index]

    override fun iterator(): Iterator<T> = array.iterator()
}
