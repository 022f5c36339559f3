/*
 * Wraps a reference iterator and skips the elements the predicate rejects, so current shows the
 * source's element that passed.
 */
package kd.bos.olapServer2.computingEngine.batchTasks

import java.util.function.Predicate

import kd.bos.olapServer2.collections.IReferenceIterator

internal class ReferenceFilterIterator<T> constructor(source: IReferenceIterator<T>, predicate: Predicate<T>) :
    IReferenceIterator<T> {
    val source: IReferenceIterator<T>
    private val _predicate: Predicate<T>

    init {
        _predicate = predicate
        this.source = source
    }

    override val current: T
        get() = source.current

    override fun next(): Boolean {
        // Consumes source elements until one passes; once the source ends it returns false, and
        // current then gives whatever the source reports.
        while (source.next()) {
            if (_predicate.test(source.current)) {
                return true
            }
        }
        return false
    }
}
