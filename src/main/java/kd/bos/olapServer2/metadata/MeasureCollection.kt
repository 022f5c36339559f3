/*
 * Measure collection that names its owning cube, through the given parent name, in not-found
 * errors.
 */
package kd.bos.olapServer2.metadata

class MeasureCollection(measures: Array<Measure>, private val parentName: String) :
    ArrayMetadataCollection<Measure>(measures, namedMapOf(measures)) {
    override fun getParentName(): String = parentName
}
