/*
 * Joins two bitmaps split at splitCount bits, with get indexed by 64-bit word. Words below the
 * split are read from the first bitmap and all others from the second, using the same word index.
 */
package kd.bos.olapServer2.collections

class SplitQueryBitmap(
	private val firstQueryBitmap: IQueryBitmap,
	private val secondQueryBitmap: IQueryBitmap,
	splitCount: Long
) : IQueryBitmap {
	private val longCount = splitCount shr 6

	init {
		// The split must fall on a word boundary, for example 128 bits gives 2 words; 100 bits
		// would fail.
		require(longCount shl 6 == splitCount)
	}

	override operator fun get(index: Long): Long {
		return if (index < longCount) {
			firstQueryBitmap[index]
		} else {
			secondQueryBitmap[index]
		}
	}

	override val indexScanner: IIndexScanner get() {
		return SplitIndexScanner(firstQueryBitmap.indexScanner, secondQueryBitmap.indexScanner, longCount)
	}

	override fun afterValueIsZero(start: Long): Boolean {
		// Only a scan from the start is supported, with the second half checked from its first
		// word.
		require(start == 0L)
		return firstQueryBitmap.afterValueIsZero(0)
				&& secondQueryBitmap.afterValueIsZero(longCount)
	}
}
