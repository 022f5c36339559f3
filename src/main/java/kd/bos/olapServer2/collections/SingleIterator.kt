/*
 * A cursor over exactly one value: the first next() returns true and every later call returns
 * false.
 */
package kd.bos.olapServer2.collections

class SingleIterator<T>(private val value: T) : IReferenceIterator<T> {
    private var _moved = false

    override val current: T
        get() = value

    override fun next(): Boolean {
        if (_moved) return false
        _moved = true
        return true
    }
}
