/*
 * Adapts an iterator of key/result map entries to the cursor-style IComputingResultIterator.
 * next() moves to the following entry and reports whether one exists, and the three properties
 * read the main-cube row index, the measure value and the key of the entry that next() stored
 * last.
 */
package kd.bos.olapServer2.computingEngine

import java.util.AbstractMap

import kd.bos.olapServer2.dataEntities.IDimensionKeys

class MapEntryIterator(private val source: Iterator<Map.Entry<IDimensionKeys, ComputingResult>>) : IComputingResultIterator {
    /**
     * Starts as an entry with a null key and value and is replaced only when next() returns true.
     */
    private var _current: Map.Entry<IDimensionKeys, ComputingResult> =
        AbstractMap.SimpleEntry<IDimensionKeys?, ComputingResult?>(null, null) as Map.Entry<IDimensionKeys, ComputingResult>

    override val mainCubeRowIndex: Long
        get() = _current.value.targetKeyIndexAtMainCube

    override val targetValue: Any?
        get() = _current.value.measureValue

    override val targetKey: IDimensionKeys
        get() = _current.key

    override fun next(): Boolean {
        if (source.hasNext()) {
            _current = source.next()

            return true
        } else {
            return false
        }
    }
}
