package kd.bos.olapServer2.computingEngine

import kd.bos.olapServer2.common.IEqualityComparer
import kd.bos.olapServer2.dataEntities.IDimensionKeys
import kd.bos.olapServer2.metadata.DimensionCollection

/**
 * Key equality of temporary cubes over the target scope: only dimensions not fixed to one member by the filter
 * are compared. With a converter, keys compare as one Long each.
 */
class TargetKeyEqualityComparer private constructor(private val positions: IntArray) : IEqualityComparer<IDimensionKeys> {
    private var _converter: ((IDimensionKeys) -> Long)? = null

    fun setConverter(converter: (IDimensionKeys) -> Long) {
        _converter = converter
    }

    override fun equals(x: IDimensionKeys, y: IDimensionKeys): Boolean {
        val converter = _converter
        if (converter != null) return converter(x) == converter(y)
        for (i in positions) {
            if (x[i] != y[i]) return false
        }
        return true
    }

    override fun getHashCode(obj: IDimensionKeys): Long {
        val converter = _converter
        if (converter != null) return converter(obj)
        var hash = 0L
        for (i in positions) hash = hash * 31 + obj[i]
        return hash
    }

    companion object {
        fun buildFromFilter(dims: DimensionCollection, filter: DimensionFilterCollection): TargetKeyEqualityComparer =
            TargetKeyEqualityComparer((0 until dims.count).filter { i ->
                val f = filter.getByDimensionPosition(i)
                f == null || f.members.size != 1
            }.toIntArray())
    }
}
