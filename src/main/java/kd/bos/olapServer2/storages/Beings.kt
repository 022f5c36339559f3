/*
 * Measures in whole seconds, using the monotonic nano clock, how long an object has existed and
 * how long since it was last marked active.
 */
package kd.bos.olapServer2.storages

class Beings {
    private fun currentTime(): Long {
        return System.nanoTime() / 1000000000
    }

    val initTime: Long
    private var _lastActiveTime: Long

    val initInterval: Long
        get() = currentTime() - initTime

    val lastActiveInterval: Long
        get() = currentTime() - _lastActiveTime

    init {
        initTime = currentTime()
        _lastActiveTime = initTime
    }

    fun active() {
        _lastActiveTime = currentTime()
    }

    fun alwaysActive() {
        _lastActiveTime = java.lang.Long.MAX_VALUE
    }
}
