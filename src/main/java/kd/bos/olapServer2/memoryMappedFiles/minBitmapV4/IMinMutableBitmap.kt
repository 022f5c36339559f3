package kd.bos.olapServer2.memoryMappedFiles.minBitmapV4

import java.io.Flushable

interface IMinMutableBitmap : Flushable {
    /**
     * Sets the bit of rowIndex; adding in ascending row order writes each segment once.
     */
    fun add(rowIndex: Long)
}
