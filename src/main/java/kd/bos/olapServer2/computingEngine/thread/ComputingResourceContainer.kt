package kd.bos.olapServer2.computingEngine.thread

import kd.bos.olapServer2.common.IEqualityComparer
import kd.bos.olapServer2.dataEntities.IDimensionKeys
import kd.bos.olapServer2.metadata.Measure

/**
 * The private resources of one worker thread: its temporary cube of aggregated targets.
 */
class ComputingResourceContainer internal constructor(
    private val tempCubeStorage: TempCubeStorage,
    private val comparer: () -> IEqualityComparer<IDimensionKeys>
) {
    var tempCube: ComputingTempCube? = null
        private set

    fun getTempCube(mainMeasure: Measure): ComputingTempCube =
        tempCube ?: tempCubeStorage.createComputingTempCube(comparer()).also { tempCube = it }
}
