/*
 * Keeps the handlers in an immutable list that is replaced on each change, so invocation needs no
 * lock.
 */
package kd.bos.olapServer2.common

/**
 * 多播事件：按注册顺序调用各处理器；移除依赖处理器（如绑定的函数引用）的相等比较。
 */
class EventHandlerList<TSender, TArgs> {
    @Volatile
    private var _handlers: List<(TSender, TArgs) -> Unit> = emptyList()

    operator fun invoke(sender: TSender, e: TArgs) {
        // Iterates the list read once at the start, so handlers added or removed during invocation
        // take effect on the next invocation.
        for (handler in _handlers) {
            handler(sender, e)
        }
    }

    @Synchronized
    operator fun plusAssign(handler: (TSender, TArgs) -> Unit) {
        _handlers = _handlers + handler
    }

    @Synchronized
    operator fun minusAssign(handler: (TSender, TArgs) -> Unit) {
        // List minus removes only the first equal handler, so a handler added twice needs two
        // removals.
        _handlers = _handlers - handler
    }
}
