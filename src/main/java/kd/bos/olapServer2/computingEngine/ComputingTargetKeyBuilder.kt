/*
 * Builds the target row keys for a computation. The constructor fixes, for every dimension, the
 * member positions a computation may write to: the filter's members where the dimension is
 * filtered, otherwise all of its members. buildTargetKey then picks candidate positions per
 * dimension from a base row key and two override arrays, and returns a TargetKeyIterator over
 * those candidates.
 */
package kd.bos.olapServer2.computingEngine

import kd.bos.olapServer2.collections.IReferenceIterator
import kd.bos.olapServer2.common.emptyIntArray
import kd.bos.olapServer2.dataEntities.IDimensionKeys
import kd.bos.olapServer2.metadata.Cube
import kd.bos.olapServer2.tools.Res

internal class ComputingTargetKeyBuilder(private val cube: Cube, filter: DimensionFilterCollection) {
	private val dimensions = cube.dimensions
	/**
	 * Indexed by dimension position; the constructor fills every slot.
	 */
	private val membersPosition = Array(dimensions.count) { intArrayOf() }

	init {
		val hasDimension = Array(dimensions.count) { false }

		filter.forEach { fItem ->
			val index = fItem.dimension.position
			hasDimension[index] = true
			val arr = IntArray(fItem.members.size)
			var count = 0
			for (member in fItem.members) {
				arr[count++] = member.position
			}
			membersPosition[index] = arr
		}

		for (i in 0 until dimensions.count) {
			if (!hasDimension[i]) {
				val members = dimensions[i].members
				val positions = IntArray(members.realCount)
				var count = 0

				members.forEach { positions[count++] = it.position }
				// Checks that forEach visited exactly realCount members, so no slot of positions
				// is left at its default of zero.
				require(members.realCount == count)
				membersPosition[i] = positions
			}
		}
	}

	fun buildTargetKey(
		baseRowKey: IDimensionKeys, left: OverrideData, override: OverrideData)
		: IReferenceIterator<IDimensionKeys>
	{
		// left and override must give one entry per dimension; -1 in either marks a dimension they
		// leave unset.
		require(left.count == override.count)
		var candidates : Array<IntArray> = Array(left.count) { emptyIntArray }
		for (i in 0 until left.count) {
			if (left[i] == -1) {
				if (override[i] == -1) {
					// Neither side sets the dimension, so the base row's member is kept: base [3,
					// 5], left [-1, 7], override [-1, 2] gives [[3], [7]].
					candidates[i] = intArrayOf(baseRowKey[i])
				}
				else {
					// Only override sets it, so every allowed member of the dimension becomes a
					// candidate.
					candidates[i] = membersPosition[i]
				}
			}
			else {
				if (override[i] == -1) {
					// A left member without an override member is not supported.
					throw Res.getNotSupportedException(
						Res.ComputingTargetKeyBuilderException_1)
				}
				candidates[i] = intArrayOf(left[i])
			}
		}

		return TargetKeyIterator(cube, candidates)
	}
}
