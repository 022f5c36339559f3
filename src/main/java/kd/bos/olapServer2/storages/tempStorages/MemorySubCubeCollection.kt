package kd.bos.olapServer2.storages.tempStorages

import java.util.concurrent.ConcurrentHashMap

/**
 * The hash-joined linked cubes of a computation, by cube id.
 */
class MemorySubCubeCollection {
    private val _cubes = ConcurrentHashMap<Int, MemorySubCube>()

    fun getOrNull(cubeId: Int): MemorySubCube? = _cubes[cubeId]

    operator fun get(cubeId: Int): MemorySubCube = _cubes[cubeId] ?: throw NoSuchElementException(cubeId.toString())

    /**
     * Adds the member positions the join reads in one dimension of the cube.
     */
    fun merge(cubeId: Int, dimensionCount: Int, dimensionIndex: Int, memberPositions: IntArray) {
        _cubes.computeIfAbsent(cubeId) { MemorySubCube(dimensionCount) }.merge(dimensionIndex, memberPositions)
    }
}
