/*
 * Lazy adapters that map one iterator into another element by element: reference to reference,
 * cursor to reference, reference to long and long to reference. Each advances its source once per
 * next and calls the transform only when the source yields an element.
 */
package kd.bos.olapServer2.computingEngine.batchTasks

import kd.bos.olapServer2.collections.IIterator
import kd.bos.olapServer2.collections.ILongIterator
import kd.bos.olapServer2.collections.IReferenceIterator

class ReferenceMapIterator<T, R>(private val source: IReferenceIterator<out T>, private val transform: (T) -> R) :
    IReferenceIterator<R> {
    private var _current: R? = null

    /**
     * The cast is unchecked, so before the first successful next it yields null instead of
     * throwing.
     */
    @Suppress("UNCHECKED_CAST")
    override val current: R get() = _current as R

    override fun next(): Boolean {
        if (!source.next()) return false
        _current = transform(source.current)
        return true
    }
}

/**
 * Maps each row of a cursor-like source, for example a query reader, to one element.
 */
class ReferenceMapIterator2<TSource : IIterator, R>(private val source: TSource, private val transform: (TSource) -> R) :
    IReferenceIterator<R> {
    private var _current: R? = null

    @Suppress("UNCHECKED_CAST")
    override val current: R get() = _current as R

    override fun next(): Boolean {
        if (!source.next()) return false
        // The transform receives the source itself and must read its current row now, since the
        // cursor moves on at the next call.
        _current = transform(source)
        return true
    }
}

class LongMapIterator<T>(private val source: IReferenceIterator<out T>, private val transform: (T) -> Long) : ILongIterator {
    /**
     * Keeps its last value once the source ends.
     */
    override var current: Long = 0L
        private set

    override fun next(): Boolean {
        if (!source.next()) return false
        current = transform(source.current)
        return true
    }
}

class Long2MapIterator<R>(private val source: ILongIterator, private val transform: (Long) -> R) : IReferenceIterator<R> {
    private var _current: R? = null

    @Suppress("UNCHECKED_CAST")
    override val current: R get() = _current as R

    override fun next(): Boolean {
        if (!source.next()) return false
        _current = transform(source.current)
        return true
    }
}
