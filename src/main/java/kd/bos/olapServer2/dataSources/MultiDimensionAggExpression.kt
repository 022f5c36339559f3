package kd.bos.olapServer2.dataSources

/**
 * Consolidation rules over several dimensions at once; each item names its dimension (dimName).
 */
class MultiDimensionAggExpression(var items: List<AggExpression> = emptyList()) : ExpressionItem()
