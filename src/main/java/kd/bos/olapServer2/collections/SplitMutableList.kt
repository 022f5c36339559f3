/*
 * Presents two lists as one: indexes below the first list's count are read from the first list,
 * and all other indexes and every add go to the second list, which is addressed with the same
 * global indexes.
 */
package kd.bos.olapServer2.collections

import java.io.Flushable

class SplitMutableList<T>(private val firstList: IImmutableList<T>, private val secondList: IMutableList<T>)
	: IMutableList<T>, IListEqualEx<T>, Flushable {
	private val splitCount = firstList.count
	/**
	 * Both casts throw ClassCastException at construction if a list does not implement
	 * IListEqualEx.
	 */
	private val firstListEqualEx = firstList as IListEqualEx<T>
	private val secondListEqualEx = secondList as IListEqualEx<T>

	override fun get(index: Long): T {
		return if (index < splitCount) {
			firstList[index]
		} else {
			secondList[index]
		}
	}

	/**
	 * Taken from the second list alone, so its count must already include the positions held by
	 * the first list.
	 */
	override val count: Long get() {
		return secondList.count
	}

	override fun add(value: T): Long {
		return secondList.add(value)
	}

	override fun isValueAtIndex(index: Long, value: T): Boolean {
		return if (index < splitCount) {
			firstListEqualEx.isValueAtIndex(index, value)
		} else {
			secondListEqualEx.isValueAtIndex(index, value)
		}
	}

	override fun flush() {
		(secondList as? Flushable)?.flush()
	}
}
