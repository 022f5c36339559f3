/*
 * An iterator over Long values, where current holds the item that next moved to.
 */
package kd.bos.olapServer2.collections

interface ILongIterator : IIterator {
    val current: Long
}
