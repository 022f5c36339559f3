package kd.bos.olapServer2.memoryMappedFiles.minBitmapV4.canDeleteBitmap

import kd.bos.olapServer2.memoryMappedFiles.minBitmapV4.IMinMutableBitmap
import kd.bos.olapServer2.memoryMappedFiles.minBitmapV4.MinMutableBitmap

/**
 * A bitmap kept in its own (deletable) container, found by name.
 */
class NamedMinMutableBitmap(private val bitmap: MinMutableBitmap) : IMinMutableBitmap by bitmap
