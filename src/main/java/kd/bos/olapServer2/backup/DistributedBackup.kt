package kd.bos.olapServer2.backup

import java.io.DataOutputStream

/**
 * An item made of the items registered as its proxies, handled in registration order.
 */
internal open class DistributedBackup<T : IBackupItem> : IBackupItem {
    private val _proxies = ArrayList<T>()

    protected fun registerProxy(item: T) {
        _proxies.add(item)
    }

    override fun init(parallelTasks: MutableList<() -> Unit>) {
        for (proxy in _proxies) proxy.init(parallelTasks)
    }

    override fun writeTo(out: DataOutputStream) {
        for (proxy in _proxies) proxy.writeTo(out)
    }
}
