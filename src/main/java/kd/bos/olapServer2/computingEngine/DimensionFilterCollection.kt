/*
 * Holds filters by dimension, in an array indexed by dimension position with null for unfiltered
 * dimensions. size counts the non-null slots, and iteration skips the null ones. The factory
 * merges items that name the same dimension into one filter and freezes each filter once all
 * members are added.
 */
package kd.bos.olapServer2.computingEngine

import java.util.NoSuchElementException

import kd.bos.olapServer2.dataSources.DimensionFilterItem
import kd.bos.olapServer2.metadata.Dimension
import kd.bos.olapServer2.metadata.DimensionCollection
import kd.bos.olapServer2.query.models.DimensionFilter

class DimensionFilterCollection private constructor(
	val dimensions: DimensionCollection,
	private val _itemsByDimIndex: Array<DimensionFilter?>,
	override val size: Int)
	: Collection<DimensionFilter>, IDimensionFilterCollection
{
	init {
		require(size >= 0 && size <= _itemsByDimIndex.size)
	}
	// True when some present filter has no members, so the filtered scope selects nothing; an
	// empty collection never counts as an empty scope.
	override val isEmptyScope: Boolean
		get() {
			if (size > 0) {
				return _itemsByDimIndex.any { it != null && it.members.isEmpty() }
			}
			else {
				return false
			}
		}

	override fun isEmpty(): Boolean {
		return size == 0
	}

	override fun iterator(): Iterator<DimensionFilter> = Itr(_itemsByDimIndex)

	override fun contains(element: DimensionFilter): Boolean = _itemsByDimIndex.contains(element)

	operator fun contains(dimension : Dimension) = getByDimensionPosition(dimension.position) != null

	override fun containsAll(elements: Collection<DimensionFilter>): Boolean {
		return _itemsByDimIndex.filterNotNull().containsAll(elements)
	}

	operator fun get(dimension: Dimension) = getByDimensionPosition(dimension.position)

	// Names match ignoring case, and null slots never match.
	internal fun getByName(dimensionName : String): DimensionFilter?
		= _itemsByDimIndex.firstOrNull { it?.dimension?.name.equals(dimensionName, true) }

	// A position past the array's end gives null, so the no-argument empty collection returns null
	// for every position.
	fun getByDimensionPosition(dimensionPosition: Int): DimensionFilter? =
		if (dimensionPosition < _itemsByDimIndex.size) _itemsByDimIndex[dimensionPosition] else null

	val dimensionNames : Iterable<String>
		get() = this.map { it.dimension.name }


	private class Itr(private val items: Array<DimensionFilter?>) : Iterator<DimensionFilter> {
		private var cursor = 0

		/**
		 * Moves the cursor to the first non-null slot before the first next.
		 */
		init {
			hasNext()
		}

		// Skips empty slots so that the cursor rests on the next non-null filter.
		override fun hasNext(): Boolean {
			for (i in cursor until items.size) {
				if (items[i] != null) {
					cursor = i
					return true
				}
			}
			cursor = items.size
			return false
		}

		/**
		 * Relies on hasNext having left the cursor on a non-null slot.
		 */
		override fun next(): DimensionFilter {
			if (cursor >= items.size) {
				throw NoSuchElementException()
			}
			val currentIndex = cursor
			cursor++

			return items[currentIndex] as DimensionFilter
		}
	}

	// An empty collection with no dimensions and no filters.
	constructor() : this(DimensionCollection(emptyArray(), ""), emptyArray(), 0)

	companion object {
		fun from(dims: DimensionCollection, filters: List<DimensionFilterItem>) : DimensionFilterCollection {
			var size = 0
			val items = arrayOfNulls<DimensionFilter>(dims.count)
			for (filter in filters) {
				val dim = dims[filter.name]
				val members = dim.members

				// A second item for the same dimension reuses the existing filter, so its values
				// merge in and size grows only once.
				val item = items[dim.position] ?: run {
					val f = DimensionFilter(dim)
					items[dim.position] = f
					size++
					f
				}

				for (m in filter.values) {
					item.members.add(members[m])
				}
			}
			// Freezing waits until every item has been applied, because items can still add
			// members to a filter created earlier.
			for (filter in items) {
				filter?.freeze()
			}
			return DimensionFilterCollection(dims, items, size)
		}

		fun from(dimensions: DimensionCollection, filterArray : Array<DimensionFilter?>) : DimensionFilterCollection {
			// size is taken as the number of non-null slots in the given array.
			return DimensionFilterCollection(dimensions, filterArray, filterArray.count { it != null })
		}
	}
}
