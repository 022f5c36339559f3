/*
 * Stores values by non-negative int index: low indexes sit in a flat array, and higher ones sit in
 * fixed-size segments held in an IntHashMap keyed by index shr maskSize. Writes that land in the
 * monitored segment are counted, and once enough have landed the flat array grows and takes over
 * the segments it now covers. With the default maskSize of 8, each segment holds 256 slots, and
 * index 300 goes to segment 1 at position 44.
 */
package kd.bos.olapServer2.collections

class SplitIntHashMap<T> @PublishedApi internal constructor(
	private val _maskSize: Int,
	private val createSegment: (Int) -> Array<T?>
) {
	private val _mask = (1 shl _maskSize) - 1
	private val _segmentSize = 1 shl _maskSize
	private var _item = createSegment(_segmentSize)
	private var _map: IntHashMap<Array<T?>>? = null

	/**
	 * For 256 slots this is 168.
	 */
	private val _maxLoad = (_segmentSize * 0.66).toInt()
	private var _curLoad = 0
	/**
	 * Starts at 1 because the flat array first covers segment 0 only.
	 */
	private var _monitoredSegment = 1

	private fun getSegmentIndex(index: Int): Int {
		return index shr _maskSize
	}

	private fun getSegmentInnerPosition(index: Int): Int {
		return index and _mask
	}

	private fun getOrCreateMap(): IntHashMap<Array<T?>> {
		return _map ?: IntHashMap<Array<T?>>().also {
			_map = it
		}
	}

	operator fun set(index: Int, value: T?) {
		require(index >= 0)
		if (index < _item.size) {
			_item[index] = value
			return
		}

		val segmentIndex = getSegmentIndex(index)
		val segmentInnerPosition = getSegmentInnerPosition(index)
		val map = getOrCreateMap()
		val segment = map.get(segmentIndex)
		if (segment == null) {
			val newSegment = createSegment(_segmentSize)
			newSegment[segmentInnerPosition] = value
			map[segmentIndex] = newSegment
		} else {
			segment[segmentInnerPosition] = value
		}

		analyse(segmentIndex)
	}

	// counts writes into the monitored segment and grows the flat array once it is loaded enough
	private fun analyse(segmentIndex: Int) {
		if (segmentIndex != _monitoredSegment) {
			return
		}

		// Post-increment, so the resize runs on the 169th counted write with 256 slots; overwrites
		// of the same slot count too.
		if (_curLoad++ >= _maxLoad) {
			resizeItem()
		}
	}

	/**
	 * From monitored segment 1 with 256 slots, the array grows to 1024, segments 1 to 3 are copied
	 * in and dropped from the map, and monitoring moves to segment 4.
	 */
	private fun resizeItem() {
		val newSize = minOf(
			(_monitoredSegment + 1) * 2L * _segmentSize,
			Int.MAX_VALUE.toLong()
		).toInt()
		val segmentCount = newSize / _segmentSize
		_item = _item.copyOf(newSize)
		val map = getOrCreateMap()
		for (i in _monitoredSegment until segmentCount) {
			val segment = map[i]
			if (segment != null) {
				segment.copyInto(_item, i * _segmentSize)
				map.remove(i)
			}
		}

		_monitoredSegment = segmentCount
	}

	operator fun get(index: Int): T? {
		return if (index < _item.size) {
			_item[index]
		} else {
			// Past the array with no map yet, or in an absent segment, the result is null.
			_map?.let {
				val segmentIndex = getSegmentIndex(index)
				it[segmentIndex]?.get(getSegmentInnerPosition(index))
			}
		}
	}

	//you may need to sort
	fun foreach(onItem: IntMaps.OnItemAction<T>) {
		for (i in 0 until _item.size) {
			_item[i]?.let {
				onItem.accept(i, it)
			}
		}

		val segmentSize = _segmentSize
		_map?.let {
			it.foreach { segmentIndex, segment ->
				for (i in 0 until segment.size) {
					segment[i]?.let { value ->
						onItem.accept(segmentIndex * segmentSize + i, value)
					}
				}
			}
		}
	}

	companion object {
		inline fun <reified T> create(maskSize: Int = 8): SplitIntHashMap<T> {
			return SplitIntHashMap(maskSize) { size ->
				arrayOfNulls<T>(size)
			}
		}
	}
}
