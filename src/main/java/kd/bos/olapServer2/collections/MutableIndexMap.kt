/*
 * Keeps a hash index over keys that are stored in a separate list, with hash entries and keys kept
 * at matching positions. Lookups and inserts go through the base map, which calls one of the two
 * add functions whenever a new entry is needed. Key comparison prefers the key list's own
 * isValueAtIndex check when the list offers one.
 */
package kd.bos.olapServer2.collections

import java.io.Flushable
import kd.bos.olapServer2.common.IEqualityComparer

open class MutableIndexMap<TKey : Any>(
	buckets: IMutableArrayLong,
	private val entries: IMutableListHashMapEntry<HashMapEntry>,
	private val keys: IMutableList<TKey>,
	comparer: IEqualityComparer<TKey>
) : AbstractMutableMap<TKey, HashMapEntry>(buckets, entries, comparer), IMutableIndexMap<TKey> {

	//region impl function

	private class AddEntryFunction<TKey : Any>(
		private val entries: IMutableListHashMapEntry<HashMapEntry>,
		private val keys: IMutableList<TKey>
	) : IAddEntryFunction<TKey> {
		private val _cachedEntry = HashMapEntry()

		override fun invoke(key: TKey, hashcode: Long, next: Long): Long {
			_cachedEntry.hashCode = hashcode
			_cachedEntry.next = next

			val index = entries.add(_cachedEntry)
			// Entries and keys must stay aligned, so entry n and key n describe the same item; a
			// mismatch fails here.
			require(index == keys.add(key))
			return index
		}
	}

	private class AddEntryOnlyFunction<TKey : Any>(
		private val entries: IMutableListHashMapEntry<HashMapEntry>
	) : IAddEntryFunction<TKey> {
		private val _cachedEntry = HashMapEntry()

		override fun invoke(key: TKey, hashcode: Long, next: Long): Long {
			_cachedEntry.hashCode = hashcode
			_cachedEntry.next = next
			return entries.add(_cachedEntry)
		}
	}

	//endregion

	private val _addEntryFunction = AddEntryFunction<TKey>(entries, keys)
	/**
	 * Null unless the key list also implements IListEqualEx; equalsKey then falls back to reading
	 * the key and using the comparer.
	 */
	private val keysEx = keys as? IListEqualEx<TKey>
	private val _addEntryOnlyFunction = AddEntryOnlyFunction<TKey>(entries)

	override fun getOrAdd(key: TKey, strategy: IGetOrAddStrategy?): Long {
		return getOrAdd(key, _addEntryFunction, strategy)
	}

	override fun add(key: TKey): Long {
		return add(key, _addEntryFunction)
	}

	override fun equalsKey(index: Long, key: TKey): Boolean {
		return keysEx?.isValueAtIndex(index, key)
			?: comparer.equals(
				keys[index],
				key
			)
	}

	override fun getKey(index: Long): TKey {
		return keys[index]
	}

	override fun flush() {
		super.flush()
		(keys as? Flushable)?.flush()
	}

	/**
	 * Rebuilds the hash entries from keys already stored, so it requires an empty entry list and
	 * adds entries only, without appending the keys again; the message reports the key and its row
	 * when an index comes back negative.
	 */
	fun buildDictionary() {
		require(entries.count == 0L)
		resize(keys.count)
		for (i in 0 until keys.count) {
			val index = getOrAdd(keys[i], _addEntryOnlyFunction)
			require(index >= 0) { "存在重复的维度组合[${keys[i]}] 在第 $i 行。" }
		}
	}
}
