package kd.bos.olapServer2.query.match

import kd.bos.olapServer2.query.models.DimensionFilter

/**
 * A filter node with the partition combinations it can match.
 */
abstract class FilterBitmapNode(val bitmap: AbstractMatchBitmap)

/**
 * A filter on partition dimensions only (or no filter): inside one partition it is decided.
 */
class PartitionFilterBitmapNode(bitmap: AbstractMatchBitmap) : FilterBitmapNode(bitmap)

/**
 * A filter on a dimension that is not a partition dimension; it stays in the partition's filter.
 */
class DimensionFilterBitmapNode(bitmap: AbstractMatchBitmap, val filter: DimensionFilter) : FilterBitmapNode(bitmap)

class AndFilterBitmapNode(bitmap: AbstractMatchBitmap) : FilterBitmapNode(bitmap) {
    val children: MutableList<FilterBitmapNode> = ArrayList()
}

class OrFilterBitmapNode(bitmap: AbstractMatchBitmap) : FilterBitmapNode(bitmap) {
    val children: MutableList<FilterBitmapNode> = ArrayList()
}
