/*
 * Holds the shared state of one computing run: the cube workspace, the optional main dimension,
 * the main measure, a counter that parallel workers can increment, and the key comparer of
 * temporary cubes.
 */
package kd.bos.olapServer2.computingEngine.batchTasks

import java.util.concurrent.atomic.AtomicLong

import kd.bos.olapServer2.common.DefaultEqualityComparer
import kd.bos.olapServer2.common.IEqualityComparer
import kd.bos.olapServer2.dataEntities.IDimensionKeys
import kd.bos.olapServer2.metadata.Cube
import kd.bos.olapServer2.metadata.Dimension
import kd.bos.olapServer2.metadata.Measure
import kd.bos.olapServer2.storages.CubeWorkspace

class ComputingContext(val cubeWorkspace: CubeWorkspace, val mainDimension: Dimension?, val mainMeasure: Measure) {
    /**
     * Read through on each access, not cached.
     */
    val cube: Cube get() = cubeWorkspace.metadata

    /**
     * How many factors or aggregation sources were computed.
     */
    val factorCount = AtomicLong()

    /**
     * Key equality of the temporary cubes.
     */
    var targetKeyComparer: IEqualityComparer<IDimensionKeys> = DefaultEqualityComparer
}
