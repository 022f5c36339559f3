/*
 * Index range checks that cost nothing unless assertions are enabled, plus a variant that always
 * checks.
 */
package kd.bos.olapServer2.common

object DebugContext {
    /**
     * 调试模式（JVM 开启断言 -ea）时才检查。
     */
    private val isDebug: Boolean = DebugContext::class.java.desiredAssertionStatus()

    fun rangeCheck(index: Long, count: Long) {
        if (isDebug) rangeCheckAlways(index, count)
    }

    fun rangeCheckAlways(index: Long, count: Long) {
        // Valid indexes run from 0 until count, so a count of 0 rejects every index.
        if (index < 0 || index >= count) throw IndexOutOfBoundsException("index: $index, count: $count")
    }
}
