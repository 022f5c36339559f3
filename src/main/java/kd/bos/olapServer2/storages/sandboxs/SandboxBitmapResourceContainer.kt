/*
 * Answers bitmap requests for the rows added in a sandbox. It wraps the row list's member column
 * for the dimension with a filter on member positions, so no index is stored. Both getters share
 * createQueryBitmap, which builds a new bitmap on every call, and nothing is cached or closed
 * here.
 */
package kd.bos.olapServer2.storages.sandboxs

import kd.bos.olapServer2.collections.IImmutableBitmap
import kd.bos.olapServer2.collections.IIndexScanner
import kd.bos.olapServer2.collections.IQueryBitmap
import kd.bos.olapServer2.collections.NumberSetFilter
import kd.bos.olapServer2.memoryMappedFiles.minBitmapV4.VirtualQueryBitmap
import kd.bos.olapServer2.metadata.Dimension
import kd.bos.olapServer2.metadata.Member
import kd.bos.olapServer2.query.AllValidQueryBitmap
import kd.bos.olapServer2.query.IBitmapResourceContainer

/**
 * Filters the rows added in a sandbox by scanning their member columns.
 */
class SandboxBitmapResourceContainer(private val list: SandboxInputRowList) : IBitmapResourceContainer {

    private fun createQueryBitmap(dimension: Dimension, members: Collection<Member>): IQueryBitmap {
        val filter = NumberSetFilter(64)
        // Matches on member position, which is compared with the positions stored in each added
        // row's key.
        members.forEach { filter.add(it.position) }
        return VirtualQueryBitmap(list.getAddedDataDimensionList(dimension), filter.whiteListFilter)
    }

    override fun getIndexScanner(dimension: Dimension, members: Collection<Member>): IIndexScanner =
        createQueryBitmap(dimension, members).indexScanner

    override fun getImmutableBitmap(dimension: Dimension, members: Collection<Member>): IImmutableBitmap =
        createQueryBitmap(dimension, members)

    override val validQueryBitmap: IImmutableBitmap
        get() = AllValidQueryBitmap
}
