package kd.bos.olapServer2.dataSources

import com.fasterxml.jackson.annotation.JsonTypeInfo

/**
 * Consolidation rules over several dimensions at once; each item names its dimension (dimName).
 * The items carry no "type" in JSON.
 */
class MultiDimensionAggExpression(
    @field:JsonTypeInfo(use = JsonTypeInfo.Id.NONE)
    var items: List<AggExpression> = emptyList()
) : ExpressionItem()
