/*
 * Base of hash maps whose bucket and entry arrays come from storage supplied by the subclass. A
 * lookup hashes the key and walks the bucket's chain, comparing stored hash codes before calling
 * equalsKey. A new key is appended by the caller's IAddEntryFunction and becomes the head of its
 * chain. The bucket table doubles when the load passes three quarters, and every chain is rebuilt
 * from the stored hash codes.
 */
package kd.bos.olapServer2.collections

import java.io.Flushable

import kd.bos.olapServer2.common.IEqualityComparer

/**
 * Chained hash table: buckets hold entry index + 1 of the chain head (0 for empty), entries hold
 * the hash code and the next index of each key. Entry i belongs to key i.
 */
abstract class AbstractMutableMap<TKey, TEntry>(
    private val buckets: IMutableArrayLong,
    private val entries: IMutableListHashMapEntry<TEntry>,
    protected val comparer: IEqualityComparer<TKey>
) : Flushable {

    protected abstract fun equalsKey(index: Long, key: TKey): Boolean

    private fun getBucketIndex(hashCode: Long, length: Long): Long {
        // The hash is multiplied by an odd 64-bit constant, its high bits are folded down, and the
        // result is masked, so length must be a power of two.
        val h = hashCode * -7046029254386353131L
        return (h xor (h ushr 29)) and (length - 1)
    }

    fun getOrAdd(key: TKey, addFn: IAddEntryFunction<TKey>): Long {
        return getOrAdd(key, addFn, null)
    }

    fun getOrAdd(key: TKey, addFn: IAddEntryFunction<TKey>, strategy: IGetOrAddStrategy?): Long {
        ensureBuckets()
        val hashCode = comparer.getHashCode(key)
        val bucket = getBucketIndex(hashCode, buckets.length)
        val head = buckets[bucket] - 1
        var i = head
        while (i >= 0) {
            if (entries.getHashCode(i) == hashCode && equalsKey(i, key)) {
                // A found key comes back negated and offset. For example, entry 5 returns -6,
                // which keeps it distinct from a newly added index 0.
                return -(i + 1)
            }
            i = entries.getNext(i)
        }
        if (strategy != null && !strategy.canAdd()) {
            return IGetOrAddStrategy.NotFound
        }
        return addCore(key, addFn, hashCode, bucket, head)
    }

    fun add(key: TKey, addFn: IAddEntryFunction<TKey>): Long {
        ensureBuckets()
        val hashCode = comparer.getHashCode(key)
        val bucket = getBucketIndex(hashCode, buckets.length)
        // add skips the search, so an existing key gets a second entry, and that entry is found
        // first as the new chain head.
        return addCore(key, addFn, hashCode, bucket, buckets[bucket] - 1)
    }

    private fun addCore(key: TKey, addFn: IAddEntryFunction<TKey>, hashCode: Long, bucket: Long, head: Long): Long {
        val index = addFn.invoke(key, hashCode, head)
        buckets[bucket] = index + 1
        // Keeps the load factor at most 0.75.
        if (entries.count > buckets.length - (buckets.length shr 2)) {
            rehash(buckets.length shl 1)
        }
        return index
    }

    private fun ensureBuckets() {
        if (buckets.length == 0L) {
            rehash(InitialBucketCount)
        }
    }

    /**
     * Presizes the buckets for count keys.
     */
    fun resize(count: Long) {
        var length = maxOf(buckets.length, InitialBucketCount)
        // For example, count 1000 gives 2048 buckets, because 1024 buckets hold only 768 keys.
        while (length - (length shr 2) < count) {
            length = length shl 1
        }
        if (length != buckets.length) {
            rehash(length)
        }
    }

    private fun rehash(length: Long) {
        buckets.resize(length)
        buckets.fill(0L)
        val count = entries.count
        for (i in 0 until count) {
            val bucket = getBucketIndex(entries.getHashCode(i), length)
            // Chains are rebuilt in index order, so each bucket's head is its highest entry index.
            entries.setNext(i, buckets[bucket] - 1)
            buckets[bucket] = i + 1
        }
    }

    override fun flush() {
        (buckets as? Flushable)?.flush()
        (entries as? Flushable)?.flush()
    }

    companion object {
        private const val InitialBucketCount = 1024L
    }
}
