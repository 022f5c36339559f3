/*
 * Advances a source iterator until the predicate accepts its position; current is the source
 * itself.
 */
package kd.bos.olapServer2.computingEngine.batchTasks

import java.util.function.Predicate

import kd.bos.olapServer2.collections.IIterator
import kd.bos.olapServer2.collections.IReferenceIterator

class FilterIterator<TSource : IIterator>(
    val source : TSource,
    private val predicate : Predicate<TSource>) : IReferenceIterator<TSource> {
    override val current: TSource
        get() = source

    /**
     * Returns false once the source is exhausted.
     */
    override fun next(): Boolean {
        while (source.next()){
            if(predicate.test(source)) return true
        }
        return false
    }
}
