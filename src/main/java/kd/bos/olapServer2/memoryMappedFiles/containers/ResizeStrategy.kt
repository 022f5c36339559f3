package kd.bos.olapServer2.memoryMappedFiles.containers

interface ResizeStrategy {
    /**
     * @return the capacity to grow to from current so that required bytes fit, or a negative value
     * when none can be given
     */
    fun getNextCapacity(current: Long, required: Long): Long
}
