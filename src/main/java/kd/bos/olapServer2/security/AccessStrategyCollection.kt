/*
 * Checks an action against every registered strategy, and the first one that throws rejects it.
 * Copy-on-write lets strategies change during a check.
 */
package kd.bos.olapServer2.security

import java.util.concurrent.CopyOnWriteArrayList

class AccessStrategyCollection {
    private val _items = CopyOnWriteArrayList<IAccessStrategy>()

    fun add(strategy: IAccessStrategy) {
        _items.add(strategy)
    }

    fun remove(strategy: IAccessStrategy) {
        _items.remove(strategy)
    }

    fun verify(action: OlapActions) {
        for (item in _items) {
            item.verify(action)
        }
    }
}
