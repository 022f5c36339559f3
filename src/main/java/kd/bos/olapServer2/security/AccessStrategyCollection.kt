package kd.bos.olapServer2.security

import java.util.concurrent.CopyOnWriteArrayList

class AccessStrategyCollection {
    private val _items = CopyOnWriteArrayList<IAccessStrategy>()

    fun add(s: IAccessStrategy) {
        _items.add(s)
    }

    fun remove(s: IAccessStrategy) {
        _items.remove(s)
    }

    fun verify(action: OlapActions) {
        for (item in _items) {
            item.verify(action)
        }
    }
}
