/*
 * Turns a value into either a non-negative int code or a byte record in a reusable EncodeContext,
 * and turns either form back into a value. Small ints become codes by adding a bias. Every other
 * supported type is written as a type byte, then a fixed little-endian payload, or an int head and
 * raw bytes. The caller keeps the code, or copies ctx.current[0 until len], and later passes it to
 * the matching decode overload.
 */
package kd.bos.olapServer2.memoryMappedFiles.dynamicData

import java.math.BigDecimal
import java.math.BigInteger
import java.nio.ByteBuffer
import java.nio.ByteOrder

import kd.bos.olapServer2.common.NotSupportedException

/**
 * Encodes a value either as a 31-bit code (ints from -2^30 until 2^30) or as bytes: a type byte,
 * then the little-endian value. The format is kept in redo logs, so it must not change.
 */
class Encoding {
    /**
     * @return the code (>= 0), or -1 when the bytes are in ctx
     */
    fun encode(value: Any?, ctx: EncodeContext): Int {
        // e.g. 7 gives 1073741831 and -5 gives 1073741819; -2^30 maps to 0 and 2^30 - 1 to 2^31 -
        // 1.
        if (value is Int && value >= -InlineBias && value < InlineBias) {
            return value + InlineBias
        }
        // Every other value, including an Int outside that range, is written into ctx. Each call
        // overwrites the previous bytes, so the caller must copy them first.
        when (value) {
            null -> put(ctx, TypeNull, 0) { }
            is Int -> put(ctx, TypeInt, 4) { it.putInt(value) }
            is Long -> put(ctx, TypeLong, 8) { it.putLong(value) }
            is Double -> put(ctx, TypeDouble, 8) { it.putDouble(value) }
            is Float -> put(ctx, TypeFloat, 4) { it.putFloat(value) }
            is Short -> put(ctx, TypeShort, 2) { it.putShort(value) }
            is Byte -> put(ctx, TypeByte, 1) { it.put(value) }
            is Boolean -> put(ctx, TypeBoolean, 1) { it.put(if (value) 1 else 0) }
            is String -> putBytes(ctx, TypeString, 0, value.toByteArray(Charsets.UTF_8))
            is BigDecimal -> putBytes(ctx, TypeBigDecimal, value.scale(), value.unscaledValue().toByteArray())
            is BigInteger -> putBytes(ctx, TypeBigInteger, 0, value.toByteArray())
            is Number -> {
                // Other Number types go through their decimal string, so they decode as BigDecimal
                // and not as their own type.
                val decimal = BigDecimal(value.toString())
                putBytes(ctx, TypeBigDecimal, decimal.scale(), decimal.unscaledValue().toByteArray())
            }
            else -> throw NotSupportedException(value.javaClass.name)
        }
        // -1 cannot be confused with a code, because codes are never negative.
        return -1
    }

    /**
     * Undoes the bias, e.g. 1073741831 gives 7. Only codes from encode's inline branch belong
     * here.
     */
    fun decode(id: Int): Any? = id - InlineBias

    fun decode(bytes: ByteArray, length: Int): Any? {
        // The view ends at length, so a truncated record fails with a buffer underflow instead of
        // reading stale bytes behind it.
        val buffer = ByteBuffer.wrap(bytes, 0, length).order(ByteOrder.LITTLE_ENDIAN)
        return when (val type = buffer.get()) {
            TypeNull -> null
            TypeInt -> buffer.getInt()
            TypeLong -> buffer.getLong()
            TypeDouble -> buffer.getDouble()
            TypeFloat -> buffer.getFloat()
            TypeShort -> buffer.getShort()
            TypeByte -> buffer.get()
            TypeBoolean -> buffer.get() != 0.toByte()
            // Variable-length types skip 5 bytes: the type byte and the int head, which strings
            // and BigIntegers leave at 0.
            TypeString -> String(bytes, 5, length - 5, Charsets.UTF_8)
            // The BigInteger argument is built first; getInt then reads the head at byte 1, which
            // holds the scale. The unscaled bytes are big-endian, as BigInteger.toByteArray wrote
            // them.
            TypeBigDecimal -> BigDecimal(BigInteger(bytes, 5, length - 5), buffer.getInt())
            TypeBigInteger -> BigInteger(bytes, 5, length - 5)
            else -> throw NotSupportedException(type.toString())
        }
    }

    private inline fun put(ctx: EncodeContext, type: Byte, size: Int, write: (ByteBuffer) -> Unit) {
        // Capacity is ensured before wrapping, because ensureCapacity may replace ctx.current with
        // a larger copy.
        ctx.ensureCapacity(1 + size)
        val buffer = ByteBuffer.wrap(ctx.current).order(ByteOrder.LITTLE_ENDIAN)
        buffer.put(type)
        write(buffer)
        ctx.len = 1 + size
    }

    /**
     * [type][int head][bytes]
     */
    private fun putBytes(ctx: EncodeContext, type: Byte, head: Int, bytes: ByteArray) {
        // e.g. BigDecimal 1.25 has scale 2 and unscaled 125, stored as one byte, so len is 1 + 4 +
        // 1 = 6.
        put(ctx, type, 4 + bytes.size) {
            it.putInt(head)
            it.put(bytes)
        }
    }

    companion object {
        /**
         * 2^30, so inline codes run from 0 until 2^31 and fill the non-negative int range.
         */
        private const val InlineBias = 1 shl 30
        private const val TypeNull: Byte = 0
        private const val TypeInt: Byte = 1
        private const val TypeLong: Byte = 2
        private const val TypeDouble: Byte = 3
        private const val TypeFloat: Byte = 4
        private const val TypeShort: Byte = 5
        private const val TypeByte: Byte = 6
        private const val TypeBoolean: Byte = 7
        private const val TypeString: Byte = 8
        private const val TypeBigDecimal: Byte = 9
        private const val TypeBigInteger: Byte = 10
    }
}
