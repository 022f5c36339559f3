/*
 * Collects the observers that event handlers add. These are then folded into the one observer a
 * writer uses: none, the single observer itself, or a list that forwards each callback to all of
 * them.
 */
package kd.bos.olapServer2.storages.plugins

import kd.bos.olapServer2.common.EventArgs
import kd.bos.olapServer2.dataEntities.IDimensionKeys
import kd.bos.olapServer2.dataEntities.IMeasureValues
import kd.bos.olapServer2.storages.ICubeDataObserver
import kd.bos.olapServer2.storages.ICubeDataObserverContext

/**
 * Raised when a writer is created; handlers add the observers the writer reports its rows to.
 */
class InputRowWriterCreatingEventArgs(val context: ICubeDataObserverContext) : EventArgs() {
    /**
     * Observers are called in the order they were added.
     */
    private val _observers = ArrayList<ICubeDataObserver>()

    fun addObserver(observer: ICubeDataObserver) {
        _observers.add(observer)
    }

    /**
     * Call this after the handlers have run. The list case copies the observers, so any added
     * later are not in an observer already returned.
     */
    fun createCubeDataObserver(): ICubeDataObserver? = when (_observers.size) {
        0 -> null
        1 -> _observers[0]
        else -> ObserverList(_observers.toTypedArray())
    }

    private class ObserverList(private val items: Array<ICubeDataObserver>) : ICubeDataObserver {
        /**
         * Each callback goes to every item in turn; an exception from one item stops the items
         * after it.
         */
        override fun onAdded(key: IDimensionKeys, value: IMeasureValues) = items.forEach { it.onAdded(key, value) }

        override fun onUpdated(key: IDimensionKeys, value: IMeasureValues) = items.forEach { it.onUpdated(key, value) }

        override fun onFlush() = items.forEach { it.onFlush() }

        override fun onForcePartition() = items.forEach { it.onForcePartition() }
    }
}
