package kd.bos.olapServer2.selects

import java.io.Closeable

/**
 * createReader may be called by several threads; with a parallel session each reader gets its own
 * share of the rows.
 */
interface IQuerySession : Closeable {
    fun createReader(): IQueryReader
}
