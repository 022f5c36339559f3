/*
 * A run of count longs from start; start 10 with count 3 ends at 12.
 */
package kd.bos.olapServer2.query

class Range(val start: Long, val count: Long) {
    companion object {
        val empty = Range(0, 0)
    }

    fun getLast(): Long {
        return this.start + this.count - 1L
    }

    fun isEmpty(): Boolean {
        return this.count == 0L
    }
}
