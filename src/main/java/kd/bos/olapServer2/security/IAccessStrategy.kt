/*
 * One rule deciding whether an action may run on the server.
 */
package kd.bos.olapServer2.security

interface IAccessStrategy {
    /**
     * 不允许执行给定操作时抛出异常。
     */
    fun verify(action: OlapActions)
}
