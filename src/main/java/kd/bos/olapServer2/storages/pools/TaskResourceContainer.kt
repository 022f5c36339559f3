/*
 * Builds and caches the query bitmaps one query task needs, one per pair of a dimension and a
 * member set, and reads them from the workspace's data storage for rowCount rows. getIndexScanner
 * and getImmutableBitmap both go through the same cache. A member set is therefore built once,
 * whichever getter asks for it first, and an empty set never reaches storage. Every cache access
 * holds the cache map's lock. close releases the cached closeable bitmaps that are not marked
 * NotSupportPool, then empties the cache.
 */
package kd.bos.olapServer2.storages.pools

import java.io.Closeable

import kd.bos.olapServer2.collections.IImmutableBitmap
import kd.bos.olapServer2.collections.IIndexScanner
import kd.bos.olapServer2.collections.IQueryBitmap
import kd.bos.olapServer2.common.OlapConfigItem
import kd.bos.olapServer2.metadata.Dimension
import kd.bos.olapServer2.metadata.Member
import kd.bos.olapServer2.query.AllValidQueryBitmap
import kd.bos.olapServer2.query.EmptyQueryBitmap
import kd.bos.olapServer2.query.IBitmapResourceContainer
import kd.bos.olapServer2.storages.AbstractCubeWorkspace

/**
 * The bitmaps one query task builds over a snapshot of rowCount rows. A dimension's member set is
 * built once; the closeable bitmaps are closed with the container.
 */
class TaskResourceContainer(workspace: AbstractCubeWorkspace, private val rowCount: Long) : IBitmapResourceContainer, Closeable {

    companion object {
        /**
         * CubeDataStorage.createQueryBitmap reads the stored member bitmaps of the zipped rows for
         * up to six members.
         */
        internal val usingBitmapIndexMaxMemberCountConfigItem = OlapConfigItem.OlapConfigIntTypeItem(
            "usingBitmapIndexMaxMemberCount", defaultValue = 6, minValue = 0, maxValue = Int.MAX_VALUE)

        internal val usingSegmentIndexMaxMemberCountConfigItem = OlapConfigItem.OlapConfigIntTypeItem(
            "usingSegmentIndexMaxMemberCount", defaultValue = 1024, minValue = 0, maxValue = Int.MAX_VALUE)
    }

    private val dataStorage = workspace.dataStorage
    /**
     * This is capped at rowCount. A pool split count of 8 with rowCount 3 gives 3 parts, and
     * rowCount 0 gives 0.
     */
    private val splitCount = minOf(workspace.resourcePool.splitCount, rowCount)
    /**
     * The key is the member set, not the caller's list, so the same members in another order or
     * with repeats share one bitmap.
     */
    private val _bitmaps = HashMap<Pair<Dimension, Set<Member>>, IQueryBitmap>()

    private fun getQueryBitmap(dimension: Dimension, members: Collection<Member>): IQueryBitmap {
        // Returns the shared empty bitmap without caching it, so close never sees it.
        if (members.isEmpty()) return EmptyQueryBitmap
        // The lock also covers the build, so two threads asking for the same key build it only
        // once. Requests for other keys wait meanwhile.
        synchronized(_bitmaps) {
            return _bitmaps.getOrPut(Pair(dimension, members.toSet())) {
                // Members go to storage in the caller's order with any duplicates kept, even
                // though the cache key has removed them.
                dataStorage.createQueryBitmap(dimension, members.toTypedArray(), splitCount, rowCount)
            }
        }
    }

    override fun getIndexScanner(dimension: Dimension, members: Collection<Member>): IIndexScanner =
        getQueryBitmap(dimension, members).indexScanner

    override fun getImmutableBitmap(dimension: Dimension, members: Collection<Member>): IImmutableBitmap =
        getQueryBitmap(dimension, members)

    /**
     * Every row is reported valid, because the container applies no row filter of its own.
     */
    override val validQueryBitmap: IImmutableBitmap
        get() = AllValidQueryBitmap

    override fun close() {
        synchronized(_bitmaps) {
            for (bitmap in _bitmaps.values) {
                // Bitmaps whose runtime class carries NotSupportPool stay open. The annotation is
                // not marked inherited, so a subclass needs its own mark.
                if (bitmap is Closeable && !bitmap.javaClass.isAnnotationPresent(NotSupportPool::class.java)) bitmap.close()
            }
            // Clearing after closing makes a later request rebuild the bitmap from storage instead
            // of returning a closed one.
            _bitmaps.clear()
        }
    }
}
