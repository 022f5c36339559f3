package kd.bos.olapServer2.dataSources

/**
 * A computing command on the session's cube. An empty mainDimName means no main dimension; filters
 * restrict the dimensions the computation may touch.
 */
class ComputingCommandInfo(
    var mainDimName: String = "",
    var mainMeaName: String = "",
    var filters: List<DimensionFilterItem> = emptyList(),
    var expressionItems: List<ExpressionItem> = emptyList()
) : CommandInfo()
