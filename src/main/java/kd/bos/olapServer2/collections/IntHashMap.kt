/*
 * Wraps a HashMap keyed by Int, offering get, set, remove and a foreach that hands each pair to an
 * IntMaps.OnItemAction.
 */
package kd.bos.olapServer2.collections

class IntHashMap<V> {
    private val map = HashMap<Int, V>()

    operator fun get(key: Int): V? = map[key]

    operator fun set(key: Int, value: V) {
        map[key] = value
    }

    fun remove(key: Int) {
        map.remove(key)
    }

    fun foreach(action: IntMaps.OnItemAction<V>) {
        for ((key, value) in map) {
            action.accept(key, value)
        }
    }
}
