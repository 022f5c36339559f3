/*
 * Exposes a FlatMapIterator, built from source and transform, as an IReferenceIterator: next() is
 * passed to it, and current reads the current element of its target iterator.
 */
package kd.bos.olapServer2.computingEngine.batchTasks

import kd.bos.olapServer2.collections.IIterator
import kd.bos.olapServer2.collections.IReferenceIterator

internal class ReferenceFlatMapIterator<TSource : IIterator, R> constructor(
    source: TSource,
    transform: (TSource) -> IReferenceIterator<R>
) : IReferenceIterator<R> {
    private val proxy: FlatMapIterator<TSource, IReferenceIterator<R>>

    init {
        proxy = FlatMapIterator(source, transform)
    }

    override fun next(): Boolean {
        return this.proxy.next()
    }

    override val current: R get() {
        return this.proxy.target.current
    }
}
