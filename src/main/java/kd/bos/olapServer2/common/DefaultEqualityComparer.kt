/*
 * Compares dimension keys position by position and hashes them to match, so keys with the same
 * positions meet in hashed lookups.
 */
package kd.bos.olapServer2.common

import kd.bos.olapServer2.dataEntities.IDimensionKeys

/**
 * 按维度逐个比较成员位置。
 */
object DefaultEqualityComparer : IEqualityComparer<IDimensionKeys> {
    override fun equals(x: IDimensionKeys, y: IDimensionKeys): Boolean {
        if (x === y) return true
        val count = x.count
        if (count != y.count) return false
        for (i in 0 until count) {
            if (x[i] != y[i]) return false
        }
        return true
    }

    override fun getHashCode(obj: IDimensionKeys): Long {
        var hash = 0L
        for (i in 0 until obj.count) {
            // A base-31 polynomial in Long that wraps on overflow; keys (1, 2) hash to 1*31 + 2 =
            // 33.
            hash = hash * 31 + obj[i]
        }
        return hash
    }
}
