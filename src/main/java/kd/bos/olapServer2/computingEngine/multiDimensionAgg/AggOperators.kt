/*
 * Defines the consolidation operators used by multidimensional aggregation, each printed as its
 * single-character code. xor composes two operators along a dependency path the way signs
 * multiply. The two flag properties sort operators into those that skip consolidation and those
 * that suit dynamic calculation.
 */
package kd.bos.olapServer2.computingEngine.multiDimensionAgg

import kd.bos.olapServer2.tools.Res

enum class AggOperators private constructor(val code: Char) {
    PLUS('+'),
    SUBTRACT('-'),
    MULTIPLY('*'),
    DIVIDE('/'),
    NoConsolidationInCurrentDimension('~'),
    NoConsolidationInAnyDimension('^'),
    ERROR('E');

    val isNoConsolidation: Boolean
        get() = this == NoConsolidationInAnyDimension || this == NoConsolidationInCurrentDimension || this == ERROR

    override fun toString(): String {
        return code.toString()
    }

    /**
     * Only PLUS and SUBTRACT combine: equal signs give PLUS and differing signs give SUBTRACT, so
     * SUBTRACT.xor(SUBTRACT) is PLUS. Any other operator on either side throws a not-supported
     * exception naming both.
     */
    fun xor(other: AggOperators): AggOperators {
        val result: AggOperators

        when (this) {
            AggOperators.PLUS//正
            -> {
                if (other === AggOperators.PLUS) {
                    result = AggOperators.PLUS
                } else if (other === AggOperators.SUBTRACT) {
                    result = AggOperators.SUBTRACT
                } else {
                    return throwNotSupportedException(other)
                }
            }

            AggOperators.SUBTRACT//负
            -> {
                if (other === AggOperators.PLUS) {
                    result = AggOperators.SUBTRACT
                } else if (other === AggOperators.SUBTRACT) {
                    result = AggOperators.PLUS
                } else {
                    return throwNotSupportedException(other)
                }
            }

            AggOperators.MULTIPLY//乘, 不支持
            -> return throwNotSupportedException(other)
            AggOperators.DIVIDE//除，不支持
            -> return throwNotSupportedException(other)
            AggOperators.NoConsolidationInCurrentDimension -> return throwNotSupportedException(other)
            AggOperators.ERROR -> return throwNotSupportedException(other)
            else -> return throwNotSupportedException(other)
        }

        return result
    }

    /**
     * Declared to return AggOperators only so callers can write return
     * throwNotSupportedException(...); it never returns normally.
     */
    private fun throwNotSupportedException(operator: AggOperators): AggOperators {
        throw Res.getNotSupportedException(Res.aggOperatorsException_1, this, operator)
    }

    /**
     * Unlike isNoConsolidation, this admits NoConsolidationInCurrentDimension but not
     * NoConsolidationInAnyDimension or ERROR.
     */
    val isDynamicCalcSupportedType: Boolean
        get() = this == PLUS || this == SUBTRACT || this == NoConsolidationInCurrentDimension
}
