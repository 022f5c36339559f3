package kd.bos.olapServer2.memoryMappedFiles.dynamicData

/**
 * The bytes of the last value Encoding.encode could not keep in an int: current[0 until len].
 */
class EncodeContext {
    var current: ByteArray = ByteArray(64)
        private set
    var len: Int = 0
        internal set

    internal fun ensureCapacity(size: Int) {
        if (current.size < size) current = current.copyOf(maxOf(size, current.size * 2))
    }
}
