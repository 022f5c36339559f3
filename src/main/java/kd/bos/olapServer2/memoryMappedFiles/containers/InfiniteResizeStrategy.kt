package kd.bos.olapServer2.memoryMappedFiles.containers

/**
 * Grows without limit: doubles up to steps of 256 MB, rounded up to 4 KB.
 */
object InfiniteResizeStrategy : ResizeStrategy {
    private const val MaxStep = 256L shl 20
    private const val Align = 4096L

    override fun getNextCapacity(current: Long, required: Long): Long {
        if (required < 0) return -1
        if (required <= current) return current
        val capacity = maxOf(required, current + minOf(current, MaxStep))
        return (capacity + Align - 1) and (Align - 1).inv()
    }
}
