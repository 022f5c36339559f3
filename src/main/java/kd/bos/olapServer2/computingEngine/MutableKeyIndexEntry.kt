/*
 * A key and a Long value that can both be reassigned in place.
 */
package kd.bos.olapServer2.computingEngine

data class MutableKeyIndexEntry<K>(var key: K, var value: Long)
