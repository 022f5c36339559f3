package kd.bos.olapServer2.memoryMappedFiles.runLengthEncodingV3

import java.io.Flushable

import kd.bos.olapServer2.memoryMappedFiles.containers.IMutableDynamicSegmentContainer
import kd.bos.olapServer2.memoryMappedFiles.minListIntV3.MinMutableListByteOffset

/**
 * Writes ints in segments of 65536 rows, the format ImmutableRunLengthListInt reads. Each full
 * segment is stored in its smallest form: a constant (kept in segmentIndexes itself, no bytes),
 * runs (RK; RKV2 when the runs are too many for one linear scan) or packed values (DK; DKV2 when
 * values relative to the segment minimum are narrower). Rows of an incomplete segment stay in
 * memory and are not stored.
 */
class MutableRunLengthListInt(
    private val segmentIndexes: MinMutableListByteOffset,
    private val container: IMutableDynamicSegmentContainer
) : Flushable {
    private val _values = IntArray(SegmentSize)
    private var _pendingCount = 0

    val count: Long
        get() = (segmentIndexes.count shl 16) + _pendingCount

    fun add(value: Int) {
        _values[_pendingCount++] = value
        if (_pendingCount == SegmentSize) {
            segmentIndexes.add(writeSegment(_values))
            _pendingCount = 0
        }
    }

    override fun flush() {
        segmentIndexes.flush()
    }

    private fun writeSegment(values: IntArray): Long {
        var runCount = 1
        var min = values[0]
        var max = values[0]
        var width = widthOf(values[0])
        for (i in 1 until SegmentSize) {
            val v = values[i]
            if (v != values[i - 1]) runCount++
            if (v < min) min = v
            if (v > max) max = v
            width = maxOf(width, widthOf(v))
        }
        if (runCount == 1) {
            return ConstantMark or (values[0].toLong() and 0xFFFF_FFFFL)
        }
        val rkSize = 1L + runCount * (2L + width)
        val dkSize = 1L + SegmentSize.toLong() * width
        val v2Width = widthOf(max.toLong() - min.toLong())
        val dkV2Size = 5L + SegmentSize.toLong() * v2Width
        val bytes: ByteArray
        if (rkSize <= minOf(dkSize, dkV2Size)) {
            bytes = ByteArray(rkSize.toInt())
            if (runCount <= 64 / (2 + width)) writeRK(bytes, values, width) else writeRKV2(bytes, values, runCount, width)
        } else if (dkSize <= dkV2Size) {
            bytes = ByteArray(dkSize.toInt())
            bytes[0] = (4 + width).toByte()
            for (i in 0 until SegmentSize) put(bytes, 1 + i * width, values[i], width)
        } else {
            bytes = ByteArray(dkV2Size.toInt())
            bytes[0] = (12 + v2Width).toByte()
            put(bytes, 1, min, 4)
            for (i in 0 until SegmentSize) put(bytes, 5 + i * v2Width, values[i] - min, v2Width)
        }
        val offset = container.allot(bytes.size)
        container.immutableObject.getBuffer(offset).putByteArray(0L, bytes, 0, bytes.size)
        return offset
    }

    /**
     * Interleaved runs: [type][start u16][value]...
     */
    private fun writeRK(bytes: ByteArray, values: IntArray, width: Int) {
        bytes[0] = width.toByte()
        var pos = 1
        for (i in 0 until SegmentSize) {
            if (i == 0 || values[i] != values[i - 1]) {
                put(bytes, pos, i, 2)
                put(bytes, pos + 2, values[i], width)
                pos += 2 + width
            }
        }
    }

    /**
     * All run starts first, then all values: [type][start u16 * n][value * n].
     */
    private fun writeRKV2(bytes: ByteArray, values: IntArray, runCount: Int, width: Int) {
        bytes[0] = (8 + width).toByte()
        var run = 0
        for (i in 0 until SegmentSize) {
            if (i == 0 || values[i] != values[i - 1]) {
                put(bytes, 1 + run * 2, i, 2)
                put(bytes, 1 + runCount * 2 + run * width, values[i], width)
                run++
            }
        }
    }

    private fun put(bytes: ByteArray, position: Int, value: Int, width: Int) {
        for (k in 0 until width) {
            bytes[position + k] = (value ushr (k shl 3)).toByte()
        }
    }

    companion object {
        private const val SegmentSize = 0x10000
        private const val ConstantMark = 0xFFFFL shl 32

        /**
         * Bytes needed to hold v unsigned; a negative value takes 4.
         */
        private fun widthOf(v: Int): Int = widthOf(if (v < 0) -1L else v.toLong())

        private fun widthOf(v: Long): Int = when {
            v < 0 || v > 0xFFFFFF -> 4
            v > 0xFFFF -> 3
            v > 0xFF -> 2
            else -> 1
        }
    }
}
