/*
 * A cursor whose current item is valid after next() returns true.
 */
package kd.bos.olapServer2.collections

interface IReferenceIterator<out T> : IIterator {
    val current: T
}
