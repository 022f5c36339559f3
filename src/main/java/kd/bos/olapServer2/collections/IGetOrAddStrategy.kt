package kd.bos.olapServer2.collections

/**
 * Decides whether getOrAdd may add a missing key; when it may not, getOrAdd returns NotFound.
 */
interface IGetOrAddStrategy {
    fun canAdd(): Boolean

    companion object {
        const val NotFound = Long.MIN_VALUE
    }
}
