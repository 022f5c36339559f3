/*
 * Enumerates partition sub-workspaces, keeping those whose partition combination the filter can
 * match, and gives each one a reduced filter. A MatchBitmapFactory first turns the filter into a
 * FilterBitmapNode tree that mirrors it, with each node holding the combinations it can match. For
 * each workspace, the partition's bit index is computed and the tree is walked by reduce. Call
 * next before reading curWorkspace or curFilter; both then describe the last workspace that next
 * accepted.
 */
package kd.bos.olapServer2.query.match

import kd.bos.olapServer2.metadata.Cube
import kd.bos.olapServer2.metadata.IPartitionItem
import kd.bos.olapServer2.metadata.PartitionMetadata
import kd.bos.olapServer2.query.models.AndFilter
import kd.bos.olapServer2.query.models.ContainerFilter
import kd.bos.olapServer2.query.models.EmptyFilter
import kd.bos.olapServer2.query.models.Filter
import kd.bos.olapServer2.query.models.OrFilter
import kd.bos.olapServer2.storages.PartitionCubeWorkspace

/**
 * Walks the partitions the filter can match. For each one, curFilter is the filter left to run
 * inside it: the conditions on partition dimensions are decided there, so they are dropped
 * (null means every row).
 */
class MatchCubeWorkspaceIterator(
    private val filter: Filter?,
    cube: Cube,
    private val subCubeWorkspaces: Array<PartitionCubeWorkspace>
) {
    private val partitionDimensions = (cube.partition as PartitionMetadata).partitionDimensions
    /**
     * The node tree is built once for the filter and reused for every partition.
     */
    private val root = MatchBitmapFactory(partitionDimensions).createMatchBitmap(filter)
    /**
     * Starts before the first workspace because next pre-increments it.
     */
    private var _index = -1
    private var _curWorkspace: PartitionCubeWorkspace? = null

    /**
     * Fails with a null-pointer error until next has returned true.
     */
    val curWorkspace: PartitionCubeWorkspace
        get() = _curWorkspace!!

    var curFilter: Filter? = null
        private set

    fun next(): Boolean {
        while (++_index < subCubeWorkspaces.size) {
            val workspace = subCubeWorkspaces[_index]
            val bit = bitIndex(workspace.partitionItem)
            // A partition is skipped only when reduce yields the empty marker; a null result is
            // kept and means no filter is needed inside it.
            val partitionFilter = reduce(root, filter, bit)
            if (partitionFilter !== emptyMarker) {
                _curWorkspace = workspace
                curFilter = partitionFilter
                return true
            }
        }
        return false
    }

    // mixed radix over the partition dimensions, the last one fastest, as in MatchBitmapFactory
    private fun bitIndex(item: IPartitionItem): Int {
        var index = 0
        for (dim in partitionDimensions) {
            // For example, partition dimensions with 3 and 4 positions and an item at positions 2
            // and 1 give (0*3+2)*4+1 = 9.
            index = index * dim.members.nextUnusedPosition + item.getFixedMember(dim).position
        }
        return index
    }

    /**
     * Returns the empty marker when the partition cannot match, null when every row matches, and
     * otherwise the filter that still has to be applied.
     */
    private fun reduce(node: FilterBitmapNode, filter: Filter?, bit: Int): Filter? {
        if (!node.bitmap[bit]) return emptyMarker
        // A node on a non-partition dimension keeps a clone of its filter. Any other leaf is a
        // partition condition, already true here because its bit is set, so it reduces to null.
        val children = when (node) {
            is DimensionFilterBitmapNode -> return node.filter.clone()
            is AndFilterBitmapNode -> node.children
            is OrFilterBitmapNode -> node.children
            else -> return null
        }
        val isAnd = node is AndFilterBitmapNode
        val result = ArrayList<Filter>(children.size)
        // The filter is walked in step with the node tree, so its children must line up
        // one-to-one, in order, with the node's children.
        val childFilters = (filter as ContainerFilter).children.iterator()
        for (child in children) {
            val childFilter = reduce(child, childFilters.next(), bit)
            when {
                // Under AND, an impossible child makes the whole node impossible and a match-all
                // child is dropped. Under OR, a match-all child makes the whole node match
                // everything and an impossible child is dropped.
                childFilter === emptyMarker -> if (isAnd) return emptyMarker
                childFilter == null -> if (!isAnd) return null
                else -> result.add(childFilter)
            }
        }
        return when (result.size) {
            // With no children left, an AND node or an OR node with no children needs no filter.
            // An OR node whose children were all impossible is itself impossible.
            0 -> if (isAnd || children.isEmpty()) null else emptyMarker
            1 -> result[0]
            else -> (if (isAnd) AndFilter() else OrFilter()).also { c -> result.forEach { c.add(it) } }
        }
    }

    companion object {
        /**
         * The marker is checked with === and !==, so only this one instance counts as the marker.
         */
        private val emptyMarker = EmptyFilter()
    }
}
