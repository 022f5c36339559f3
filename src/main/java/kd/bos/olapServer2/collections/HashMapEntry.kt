package kd.bos.olapServer2.collections

class HashMapEntry {
    var hashCode: Long = 0L

    /**
     * Index of the next entry in the same bucket, -1 at the end of the chain.
     */
    var next: Long = -1L
}
