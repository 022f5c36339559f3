/*
 * Wraps an aggregation unit with its original expression and an optional expanded form. A mutable
 * flag marks when expansion is in progress.
 */
package kd.bos.olapServer2.metadata

import kd.bos.olapServer2.computingEngine.multiDimensionAgg.MultiDimensionAggUnit

interface IWrapAggUnit {
    /**
     * 原始表达式
     */
    val original: MultiDimensionAggUnit

    /**
     * 细化后的表达式
     */
    var expandedExpression: MultiDimensionAggUnit?

    var expanding: Boolean
}
