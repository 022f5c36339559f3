package kd.bos.olapServer2.computingEngine

/**
 * One operand of a unit. id is its slot in the per-row factor value array.
 */
class Factor(val data: OverrideData, val id: Int) {
    /**
     * 0 is the own cube.
     */
    val cubeId: Int get() = (data as? OverrideOtherCubeData)?.cubeId ?: 0

    /**
     * A factor over the own cube describes cells of the target cube.
     */
    val isTarget: Boolean get() = data !is OverrideOtherCubeData

    override fun toString(): String = "$id:$data"
}

class FactorUnit(val factor: Factor, val unit: IComputingUnit, val unitSequence: Int)
