/*
 * Turns comma-separated override texts into override data for the current cube or for a linked
 * cube, and caches each result by its text. Both public methods pass through
 * createOverrideDataCore, which fills one slot per dimension and hands the slots to a creator
 * lambda that picks the concrete type. Each comma part is split once and kept in
 * dimOrMemberMapCache, so texts that share a part reuse the split. The caches are plain HashMaps
 * with no locking.
 */
package kd.bos.olapServer2.computingEngine

import kd.bos.olapServer2.metadata.Dimension
import kd.bos.olapServer2.metadata.DimensionCollection
import kd.bos.olapServer2.tools.Res

class OverrideDataParser(private val ctx: LambdaExpressionParserContext) {
    /**
     * A split part with one item names a member of the main dimension; with two items it names a
     * dimension and then a member.
     */
    private val dimOrMemberMapCache: HashMap<String, List<String>> = HashMap()
    private val overrideDataMapCache: HashMap<String, OverrideData> = HashMap()
    private val otherCubeOverrideDataMapCache: HashMap<String, HashMap<String, OverrideOtherCubeData>> = HashMap()

    fun getOrCreateOverrideData(dimAndMembers: String): OverrideData {
        var data: OverrideData? = overrideDataMapCache[dimAndMembers]
        if (data == null) {
            data = this.createOverrideDataCore<OverrideData>(
                ctx.cube.dimensions, dimAndMembers, ctx.mainDimension,
                fun(single: Boolean, dimMemCount: Int, overrides: IntArray, dimIndex: Int, newValue: Int): OverrideData {
                    if (single) return OverrideSingleData(ctx.cube.dimensions, dimIndex, newValue)
                    return OverrideMultiData(ctx.cube.dimensions, overrides, dimMemCount)
                });
            overrideDataMapCache[dimAndMembers] = data
        }
        return data
    }

    fun getOrCreateOtherCubeOverrideData(
        cubeName: String,
        dimAndMembers: String,
        joinMode: JoinMode
    ): OverrideOtherCubeData {
        var overrideDataMap: HashMap<String, OverrideOtherCubeData>? = otherCubeOverrideDataMapCache[cubeName]
        var data: OverrideOtherCubeData? = overrideDataMap?.get(dimAndMembers)
        if (data == null) {
            val cubeWorkspace = ctx.linkedCubes.getCubeWorkspace(cubeName)
            val dims = cubeWorkspace.metadata.dimensions
            // The main dimension is looked up by name among the linked cube's dimensions. If
            // tryGet finds nothing, it stays null, and then any one-item part throws.
            val mainDimension = ctx.mainDimension?.name?.let { dims.tryGet(it) }
            data = this.createOverrideDataCore<OverrideOtherCubeData>(
                dims, dimAndMembers, mainDimension,
                { _, dimMemCount, overrides, _, _ ->
                    OverrideOtherCubeData(cubeWorkspace.cubeId, cubeName, dims, overrides, dimMemCount, joinMode)
                })
            // The result is stored only when this cube already has a map in
            // otherCubeOverrideDataMapCache.
            if (overrideDataMap != null) {
                overrideDataMap.put(dimAndMembers, data)
            }
        }
        return data
    }

    private fun <T : OverrideData> createOverrideDataCore(
        dims: DimensionCollection,
        dimAndMember: String,
        mainDimension: Dimension?,
        create: Function5<Boolean, Int, IntArray, Int, Int, T>
    ): T {
        val dimMembers: List<String> = dimAndMember.split(",")
        // Every slot starts at -1, which means that dimension is not overridden. For example, with
        // four dimensions and a part that resolves to dimension position 2 and member position 5,
        // the array ends as [-1, -1, 5, -1].
        val overrideArray = IntArray(dims.count)
        for (i in overrideArray.indices) {
            overrideArray[i] = -1
        }

        for (dimMember in dimMembers) {
            var dimOrMember = dimOrMemberMapCache[dimMember]
            if (dimOrMember == null) {
                dimOrMember = OverrideData.parseSplitData(dimMember)
                dimOrMemberMapCache[dimMember] = dimOrMember
            }

            when (dimOrMember.size) {
                1 -> if (mainDimension != null) {
                    if (dimMembers.size == 1) { // 如果只有一个维度成员，则记录lambda参数维度
                        val memberSign = dimOrMember.get(0)

                        val member = mainDimension.members.get(memberSign)
                        // Returns early with the array holding just this member, for a creator that
                        // builds the array form.
                        overrideArray[mainDimension.position] = member.position
                        return create(true, dimMembers.size, overrideArray, mainDimension.position, member.position)
                    }

                    // 否则记录维度-成员关系
                    overrideArray[mainDimension.position] = mainDimension.members.get(dimOrMember.get(0)).position
                } else {
                    throw Res.getRuntimeException(Res.ComputingScopeException_1, dimOrMember.get(0))
                }
                2 -> {
                    // A later part that names the same dimension overwrites its slot, while the
                    // count passed on stays the number of parts.
                    val dim = dims.get(dimOrMember.get(0))
                    overrideArray[dim.position] = dim.members.get(dimOrMember.get(1)).position
                }
                else -> throw Res.getRuntimeException(Res.OverrideDataException_1, dimOrMember)
            }
        }

        // The position arguments are zero because only the single-member path reads them.
        return create(false, dimMembers.size, overrideArray, 0, 0)
    }
}
