/*
 * Base of the items a computing command lists. Jackson reads the "type" property and builds
 * AggExpression, MultiDimensionAggExpression, DragonLambdaExpression or JsLambdaExpression by the
 * name registered here.
 */
package kd.bos.olapServer2.dataSources

import com.fasterxml.jackson.annotation.JsonSubTypes
import com.fasterxml.jackson.annotation.JsonTypeInfo

/**
 * One item of ComputingCommandInfo.expressionItems; the JSON "type" picks the kind.
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.PROPERTY, property = "type")
@JsonSubTypes(
    JsonSubTypes.Type(value = AggExpression::class, name = "agg"),
    JsonSubTypes.Type(value = MultiDimensionAggExpression::class, name = "multiDimensionAgg"),
    JsonSubTypes.Type(value = DragonLambdaExpression::class, name = "dragonLambda"),
    JsonSubTypes.Type(value = JsLambdaExpression::class, name = "jsLambda")
)
abstract class ExpressionItem
