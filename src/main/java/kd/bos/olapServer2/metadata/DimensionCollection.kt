/*
 * Dimension collection that names its owning cube, through the given parent name, in not-found
 * errors.
 */
package kd.bos.olapServer2.metadata

class DimensionCollection(dimensions: Array<Dimension>, private val parentName: String) :
    ArrayMetadataCollection<Dimension>(dimensions, namedMapOf(dimensions)) {
    override fun getParentName(): String = parentName
}
