/*
 * Row index iterator contract. Empty is a shared iterator whose next always returns false and
 * whose current is -1.
 */
package kd.bos.olapServer2.query

import kd.bos.olapServer2.collections.ILongIterator

interface IRowIndexIterator : ILongIterator {
    object Empty : IRowIndexIterator {
        override val current: Long
            get() {
                return -1;
            }

        override fun next(): Boolean {
            return false;
        }
    }
}
