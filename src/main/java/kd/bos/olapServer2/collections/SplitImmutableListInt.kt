package kd.bos.olapServer2.collections

/**
 * Rows below first.count come from first, the rest from second, which uses the same global indexing.
 */
class SplitImmutableListInt(private val first: IImmutableListInt, private val second: IImmutableListInt) : IImmutableListInt {
    private val splitCount = first.count

    override val count: Long
        get() = second.count

    override fun get(index: Long): Int {
        return if (index < splitCount) first[index] else second[index]
    }

    override fun batchGet(start: Long, end: Long, result: IntArray) {
        when {
            end < splitCount -> first.batchGet(start, end, result)
            start >= splitCount -> second.batchGet(start, end, result)
            else -> super.batchGet(start, end, result)
        }
    }
}
