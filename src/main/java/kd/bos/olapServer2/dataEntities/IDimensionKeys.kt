/*
 * Lets code read a row's member positions by dimension index.
 */
package kd.bos.olapServer2.dataEntities

/**
 * 行的维度键：每个维度一个成员位置。
 */
interface IDimensionKeys {
    operator fun get(dimensionIndex: Int): Int

    val count: Int

    val array: IntArray
}
