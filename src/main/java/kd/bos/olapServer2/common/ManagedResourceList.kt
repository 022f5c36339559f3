/*
 * Lets a builder register each resource as it opens it. If building then fails, every resource
 * registered so far is closed in reverse order and the failure is rethrown. On success the
 * resources stay open and belong to the caller.
 */
package kd.bos.olapServer2.common

import kotlin.contracts.ExperimentalContracts
import kotlin.contracts.InvocationKind
import kotlin.contracts.contract

/**
 * 登记创建过程中打开的资源，创建失败时由调用者关闭。
 */
class ManagedResourceList(private val list: MutableList<AutoCloseable>) {
    fun <T : AutoCloseable> put(resource: T): T {
        list.add(resource)
        return resource
    }
}

/**
 * 执行创建操作，失败时按相反顺序关闭已登记的资源并抛出原异常。
 */
@OptIn(ExperimentalContracts::class)
inline fun <R> createManagedResource(block: ManagedResourceList.() -> R): R {
    // The exactly-once contract lets the block initialize vals that the caller declared.
    contract { callsInPlace(block, InvocationKind.EXACTLY_ONCE) }
    val list = ArrayList<AutoCloseable>()
    try {
        return ManagedResourceList(list).block()
    } catch (e: Throwable) {
        for (i in list.indices.reversed()) {
            try {
                list[i].close()
            } catch (closeEx: Throwable) {
                // A close failure is attached to the original exception as suppressed instead of
                // replacing it.
                e.addSuppressed(closeEx)
            }
        }
        throw e
    }
}
