/*
 * Defines indexed and name-based access for metadata collections, plus a default iterator built on
 * that access.
 */
package kd.bos.olapServer2.metadata

abstract class MetadataCollection<E> : Iterable<E> {
    abstract val count: Int
    override fun iterator(): Iterator<E> {
        return MetadataCollectionIterator(this)
    }

    abstract operator fun get(index: Int): E
    @Suppress("BooleanMethodIsAlwaysInverted")
    abstract fun tryGet(name: String): E?
    abstract operator fun get(name: String): E
    @Suppress("BooleanMethodIsAlwaysInverted")
    abstract fun contains(name: String): Boolean

    private class MetadataCollectionIterator<E>(private val coll: MetadataCollection<E>) : Iterator<E> {
        private var index: Int = 0
        /**
         * Rereads count on each call and walks from index 0 up to count through get(index); next()
         * does not check hasNext, so reading past the end does whatever get does.
         */
        override fun hasNext(): Boolean = index < coll.count
        override fun next(): E {
            val v = coll[index]
            index += 1
            return v
        }
    }
}
