package kd.bos.olapServer2.selects

import java.io.Closeable

import kd.bos.olapServer2.collections.IIterator

/**
 * next() moves every select field to the next row.
 */
interface IQueryReader : IIterator, Closeable {
    override operator fun next(): Boolean
    val selectFields: ISelectFieldCollection
}
