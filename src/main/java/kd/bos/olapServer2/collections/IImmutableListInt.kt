package kd.bos.olapServer2.collections

interface IImmutableListInt {
    val count: Long

    operator fun get(index: Long): Int

    /**
     * Reads rows start..end (both inclusive) into result from position 0.
     */
    fun batchGet(start: Long, end: Long, result: IntArray) {
        var pos = 0
        for (i in start..end) {
            result[pos++] = get(i)
        }
    }
}
