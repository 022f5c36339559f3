/*
 * Shared constants and small helpers used across the server, mostly bit and unsigned number
 * conversions.
 */
package kd.bos.olapServer2.common

import java.io.InputStream

/**
 * Read once when the file's class loads; later changes in processor count are not seen.
 */
val availableProcessors: Int = Runtime.getRuntime().availableProcessors()

val defaultWorkerCount: Int
    get() = OlapConfigItems.DefaultWorkerCountConfigItem.defaultWorkerCount

val dynamicCalcEnabled: Boolean = true

/**
 * 度量值未设置的标记。
 */
val undefined: Any = object {
    override fun toString() = "undefined"
}

val emptyIntArray = IntArray(0)

/**
 * n 个位需要的 Long 个数。
 */
fun Long.bitCountToLongCount(): Long = (this + 63) ushr 6

/**
 * 读满缓冲区或到流末尾为止，返回读到的字节数。
 */
fun InputStream.readByteArray(buffer: ByteArray): Int = this.readNBytes(buffer, 0, buffer.size)

/**
 * E.g. setTrue(5, 1) gives 7; shl uses only the low five bits of bitIndex.
 */
fun setTrue(value: Int, bitIndex: Int): Int = value or (1 shl bitIndex)

fun Long.toIntNoNegative(): Int {
    // Throws IllegalArgumentException for negative values or values above Int.MAX_VALUE instead of
    // truncating.
    require(this in 0..Int.MAX_VALUE)
    return this.toInt()
}

/**
 * Reads the byte as unsigned, so the byte -1 gives 255.
 */
fun Byte.toIntNoNegative(): Int = this.toInt() and 0xFF

fun Short.toIntNoNegative(): Int = this.toInt() and 0xFFFF

/**
 * Widens as unsigned, so -1 gives 4294967295.
 */
fun Int.toLongNoNegative(): Long = this.toLong() and 0xFFFFFFFFL
