package kd.bos.olapServer2.query

import kd.bos.olapServer2.computingEngine.DimensionFilterCollection
import kd.bos.olapServer2.metadata.Cube
import kd.bos.olapServer2.metadata.Dimension
import kd.bos.olapServer2.metadata.Member
import kd.bos.olapServer2.query.models.AndFilter
import kd.bos.olapServer2.query.models.Filter
import kd.bos.olapServer2.query.models.In
import kd.bos.olapServer2.selects.Query

/**
 * Builds a Query on a cube: each added filter is ANDed into query.filter, which stays null until a
 * filter is added.
 */
class QueryBuilder(private val cube: Cube) {
    val query = Query()

    fun addSelectField(name: String) {
        val dimension = cube.dimensions.tryGet(name)
        if (dimension != null) {
            query.dimensions.add(dimension)
        } else {
            query.measures.add(cube.measures[name])
        }
    }

    fun addFilter(dimension: Dimension, members: Array<Member>) {
        and(dimension.In(*members))
    }

    /**
     * The filters are copied, so the collection's own filters keep no parent.
     */
    internal fun addFilter(filters: DimensionFilterCollection) {
        for (filter in filters) {
            and(filter.clone())
        }
    }

    private fun and(filter: Filter) {
        val current = query.filter
        query.filter = when (current) {
            null -> filter
            is AndFilter -> current.also { it.add(filter) }
            else -> AndFilter().also {
                it.add(current)
                it.add(filter)
            }
        }
    }
}
