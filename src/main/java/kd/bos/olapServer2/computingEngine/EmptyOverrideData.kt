/*
 * Stands for a reference to another cube with no override scope: it spans all of that cube's
 * dimensions, fixes none, gives -1 for every dimension index and never reports an empty scope.
 */
package kd.bos.olapServer2.computingEngine

import kd.bos.olapServer2.metadata.DimensionCollection

// 引用其他模型但不指定覆盖范围时使用的覆盖数据
class EmptyOverrideData(cubeId: Int, cubeName: String, override val dimensions: DimensionCollection, override val joinMode: JoinMode)
    : OverrideOtherCubeData(cubeId, cubeName, dimensions, IntArray(0), 0,joinMode) {
    override val isEmptyScope: Boolean
        get() = false
    override val count: Int = dimensions.count()

    override fun get(dimensionIndex: Int): Int = -1

    override val overrideCount: Int
        get() = 0

    override fun createOverrideDimensionGroup(): OverrideDimensionGroup {
        return OverrideDimensionGroup(IntArray(0))
    }
}
