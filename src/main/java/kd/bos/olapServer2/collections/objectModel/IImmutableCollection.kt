/*
 * A read-only, iterable collection with an Int count and indexed access.
 */
package kd.bos.olapServer2.collections.objectModel

interface IImmutableCollection<out T> : Iterable<T> {
    val count: Int

    operator fun get(index: Int): T
}
