/*
 * Chooses the session for a query: with dynamic calc switched on, the query filter is expanded,
 * and a filter reaching any dynamically calculated member sends the query to a dynamic-calc
 * session.
 */
package kd.bos.olapServer2.computingEngine.dynamicCalc

import kd.bos.olapServer2.common.dynamicCalcEnabled
import kd.bos.olapServer2.memoryMappedFiles.byteBufferProviders.ByteBufferResourcePool
import kd.bos.olapServer2.selects.IQuerySession
import kd.bos.olapServer2.selects.Query
import kd.bos.olapServer2.storages.CubeWorkspace

object DynamicCalcQuerySessionBuilder {
    /**
     * A dynamic-calc session when the query reaches dynamically calculated members, otherwise the cube's own.
     */
    fun createQuerySession(
        cubeWorkspace: CubeWorkspace,
        resourcePool: ByteBufferResourcePool,
        query: Query,
        predicateMemberProvider: Boolean,
        isSimpleFilter: Boolean
    ): IQuerySession {
        if (dynamicCalcEnabled) {
            val expanded = ExpandedDimensionFilter(cubeWorkspace.metadata, query.filter, query.includeDynamicMemberWhenNullFilter)
            if (expanded.containDynamicCalc) {
                return DynamicCalcSession(cubeWorkspace, resourcePool, query, expanded, predicateMemberProvider, isSimpleFilter)
            }
        }
        // Reached when dynamic calc is off or the expanded filter has no dynamic-calc member.
        return cubeWorkspace.createQuerySession(query, predicateMemberProvider)
    }
}
