/*
 * A growable list that can also overwrite an item at an existing index.
 */
package kd.bos.olapServer2.collections

interface IMutableCanSetList<T> : IMutableList<T> {
    operator fun set(index: Long, value: T)
}
