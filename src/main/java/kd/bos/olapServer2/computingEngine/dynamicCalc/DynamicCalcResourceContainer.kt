/*
 * Keeps one temporary cube per container, created lazily. The first getTempCube call builds it
 * from the storage with the given comparer. Later calls return that same cube.
 */
package kd.bos.olapServer2.computingEngine.dynamicCalc

import kd.bos.olapServer2.common.IEqualityComparer
import kd.bos.olapServer2.computingEngine.thread.TempCube
import kd.bos.olapServer2.computingEngine.thread.TempCubeStorage
import kd.bos.olapServer2.dataEntities.IDimensionKeys
import kd.bos.olapServer2.metadata.Measure

/**
 * The private resources of one dynamic-calc reader: its temporary cube of computed members.
 */
class DynamicCalcResourceContainer(private val tempCubeStorage: TempCubeStorage) {
    var tempCube: TempCube<Any?>? = null
        private set

    /**
     * Once the cube exists, a later call returns it even when it passes a different comparer.
     */
    fun getTempCube(mainMeasure: Measure, comparer: IEqualityComparer<IDimensionKeys>): TempCube<Any?> =
        tempCube ?: tempCubeStorage.createTempCube<Any?>(comparer).also { tempCube = it }
}
