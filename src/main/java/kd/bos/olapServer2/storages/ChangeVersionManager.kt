package kd.bos.olapServer2.storages

import java.util.ConcurrentModificationException

/**
 * Counts the swaps of a workspace's resource pool; a list made before the last swap is stale.
 */
class ChangeVersionManager {
    @Volatile
    var changeVersion: Long = 0
        private set

    @Synchronized
    fun updateChangeVersion() {
        changeVersion++
    }

    fun checkVersion(version: Long) {
        if (version != changeVersion) throw ConcurrentModificationException()
    }
}
