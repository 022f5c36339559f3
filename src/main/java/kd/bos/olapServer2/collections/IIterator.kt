package kd.bos.olapServer2.collections

interface IIterator {
    /**
     * Moves to the next item; returns false when there is none.
     */
    fun next(): Boolean
}
