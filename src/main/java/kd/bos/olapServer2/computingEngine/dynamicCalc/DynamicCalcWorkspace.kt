/*
 * Gives each computing thread a DynamicCalcResourceContainer built over the workspace's temporary
 * cube storage, while the base workspace holds the cube and pool.
 */
package kd.bos.olapServer2.computingEngine.dynamicCalc

import kd.bos.olapServer2.computingEngine.AbstractComputingWorkspace
import kd.bos.olapServer2.memoryMappedFiles.byteBufferProviders.ByteBufferResourcePool
import kd.bos.olapServer2.metadata.Cube

class DynamicCalcWorkspace(cube: Cube, resourcePool: ByteBufferResourcePool) :
    AbstractComputingWorkspace<DynamicCalcResourceContainer>(cube, resourcePool) {

    override fun createThreadResource() =
        DynamicCalcResourceContainer(tempCubeStorage)

}
