/*
 * Single-method contract for running a rollback pass; OlapRollbackExecutor implements it.
 */
package kd.bos.olapServer2.transactions

interface IRollbackExecutor {
    fun execute()
}
