/*
 * Puts any value into one long slot. Null becomes 0. A non-negative code from the inner encoder is
 * stored inline, tagged with bit 62. Otherwise the encoded bytes left in context are copied into a
 * newly allotted heap region, and its offset is tagged with bit 63. decode picks the branch from
 * the top two bits.
 */
package kd.bos.olapServer2.memoryMappedFiles.concurrentDynamicData

import kd.bos.olapServer2.memoryMappedFiles.dynamicData.EncodeContext

/**
 * Encodes a value into a long slot: 0 is null, tag 1 (bits 62-63) holds a dynamicData code inline,
 * tag 2 holds the heap offset of the value's dynamicData bytes.
 */
class Encoding {
    private val encoding = kd.bos.olapServer2.memoryMappedFiles.dynamicData.Encoding()
    /**
     * One context is reused by every encode, so calls on the same instance must not overlap.
     */
    private val context = EncodeContext()

    fun encode(value: Any?, heap: IMutableHeapByteContainer): Long {
        if (value == null) return 0L
        val id = encoding.encode(value, context)
        // For example, code 5 becomes 0x4000000000000005.
        if (id >= 0) return InlineTag or id.toLong()
        val offset = heap.allot(context.len)
        heap.immutableObject.getBuffer(offset).putByteArray(0L, context.current, 0, context.len)
        return HeapTag or offset
    }

    fun decode(slot: Long, heap: IMutableHeapByteContainer): Any? {
        return when (slot and TagMask) {
            // Removes the tag bits and keeps the low 32 bits as the code.
            InlineTag -> encoding.decode((slot and TagMask.inv()).toInt())
            HeapTag -> {
                val buffer = heap.immutableObject.getBuffer(slot and TagMask.inv())
                // The byte count is the capacity of the buffer the heap returns for that offset.
                val bytes = ByteArray(buffer.capacity.toInt())
                buffer.getByteArray(0L, bytes, 0, bytes.size)
                encoding.decode(bytes, bytes.size)
            }
            else -> null
        }
    }

    companion object {
        private const val InlineTag = 1L shl 62
        private const val HeapTag = 2L shl 62
        private const val TagMask = 3L shl 62
    }
}
