/*
 * A single query bitmap with no valid rows. Every index reads as 0 and empty, the scanner reports
 * the whole requested span as empty and no valid run, and close does nothing.
 */
package kd.bos.olapServer2.query

import java.io.Closeable

import kd.bos.olapServer2.collections.IIndexScanner
import kd.bos.olapServer2.collections.IQueryBitmap
import kd.bos.olapServer2.storages.pools.NotSupportPool

@NotSupportPool
internal object EmptyQueryBitmap : IQueryBitmap, Closeable {
    private object EmptyIndexScanner : IIndexScanner {
        override fun isEmptyValue(index: Long): Boolean {
            return true;
        }

        override fun getNextEmptyCount(index: Long, maxEmptyCount: Long): Long {
            // Returning the full maxEmptyCount lets a scanning caller skip the entire span in one
            // step.
            return maxEmptyCount;
        }

        override fun getNextValidCount(index: Long, minValidCount: Long): Long {
            return 0;
        }
    }

    override val indexScanner: IIndexScanner
        get() {
            return EmptyIndexScanner;
        }

    /**
     * Every position from start onward is zero.
     */
    override fun afterValueIsZero(start: Long): Boolean {
        return true;
    }

    override operator fun get(index: Long): Long {
        return 0;
    }

    override fun close() {
    }
}
