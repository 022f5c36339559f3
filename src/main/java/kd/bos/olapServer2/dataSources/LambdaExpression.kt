package kd.bos.olapServer2.dataSources

/**
 * expressLeft = expression. expressLeft is the target as override text; expressRight, when not
 * empty, lists the factor texts the expression reads.
 */
abstract class LambdaExpression(
    var expressLeft: String,
    var expression: String,
    var expressRight: List<String>
) : ExpressionItem()

class DragonLambdaExpression(expressLeft: String = "", expression: String = "", expressRight: List<String> = emptyList())
    : LambdaExpression(expressLeft, expression, expressRight)

class JsLambdaExpression(expressLeft: String = "", expression: String = "", expressRight: List<String> = emptyList())
    : LambdaExpression(expressLeft, expression, expressRight)
