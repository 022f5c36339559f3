/*
 * Pluggable equality with a Long hash code, for keys compared by custom rules.
 */
package kd.bos.olapServer2.common

interface IEqualityComparer<in T> {
    fun equals(x: T, y: T): Boolean

    fun getHashCode(obj: T): Long
}
