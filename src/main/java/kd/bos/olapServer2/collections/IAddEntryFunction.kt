package kd.bos.olapServer2.collections

interface IAddEntryFunction<TKey> {
    /**
     * Appends an entry for key whose chain continues at next (-1 for none).
     *
     * @return index of the added entry
     */
    fun invoke(key: TKey, hashcode: Long, next: Long): Long
}
