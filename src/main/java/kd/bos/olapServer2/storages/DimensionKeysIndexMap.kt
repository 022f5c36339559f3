package kd.bos.olapServer2.storages

import kd.bos.olapServer2.collections.HashMapEntry
import kd.bos.olapServer2.collections.IMutableArrayLong
import kd.bos.olapServer2.collections.IMutableList
import kd.bos.olapServer2.collections.IMutableListHashMapEntry
import kd.bos.olapServer2.collections.MutableIndexMap
import kd.bos.olapServer2.common.IEqualityComparer
import kd.bos.olapServer2.dataEntities.IDimensionKeys

/**
 * The persistent hash index of a partition's row keys: entry i belongs to key i and row i.
 */
class DimensionKeysIndexMap(
    buckets: IMutableArrayLong,
    entries: IMutableListHashMapEntry<HashMapEntry>,
    keys: IMutableList<IDimensionKeys>,
    comparer: IEqualityComparer<IDimensionKeys>
) : MutableIndexMap<IDimensionKeys>(buckets, entries, keys, comparer)
