/*
 * Extension functions that wrap iterators in adapter classes for mapping, flattening and
 * filtering, so pipelines can be written as chained calls.
 */
package kd.bos.olapServer2.computingEngine.batchTasks

import java.util.function.Predicate

import kd.bos.olapServer2.collections.IIterator
import kd.bos.olapServer2.collections.ILongIterator
import kd.bos.olapServer2.collections.IReferenceIterator

fun <T, R> IReferenceIterator<out T>.map(transform: (T) -> R): IReferenceIterator<R>
        = ReferenceMapIterator(this, transform)

fun <T> IReferenceIterator<out T>.mapToLong(transform: (T) -> Long): ILongIterator
        = LongMapIterator(this, transform)

fun <R> ILongIterator.map(transform: (Long) -> R): IReferenceIterator<R>
        = Long2MapIterator(this, transform)

/**
 * Returns the concrete FlatMapIterator, so callers keep access to the inner iterator through
 * target; flat instead yields an IReferenceIterator of mapped values.
 */
fun <TSource : IIterator, TTarget : IIterator> TSource.flat2(map: (TSource) -> TTarget): FlatMapIterator<TSource, TTarget>
    = FlatMapIterator(this, map)

fun <TSource : IIterator, R> TSource.flat(transform: (TSource) -> IReferenceIterator<out R>): IReferenceIterator<R>
        = ReferenceFlatMapIterator(this, transform)

/**
 * Tests the source iterator itself and yields it at each accepted position, unlike filter, whose
 * predicate takes values of type T.
 */
fun <TSource : IIterator> TSource.filterSource(predicate: (TSource) -> Boolean): IReferenceIterator<TSource>
        = FilterIterator(this, Predicate { predicate(it) })

fun <T> IReferenceIterator<out T>.filter(predicate: (T) -> Boolean): IReferenceIterator<T>
        = ReferenceFilterIterator(this, Predicate { predicate(it) })
