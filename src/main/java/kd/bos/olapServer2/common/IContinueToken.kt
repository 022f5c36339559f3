/*
 * Polled by long-running loops to learn whether they may keep working.
 */
package kd.bos.olapServer2.common

interface IContinueToken {
    /**
     * 返回是否可以继续；已被取消时抛出取消的原因。
     */
    fun canContinue(): Boolean
}
