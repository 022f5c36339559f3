package kd.bos.olapServer2.metadata

import kd.bos.olapServer2.dataEntities.IDimensionKeys

/**
 * Partitions by the members of the trailing partition dimensions. The position is mixed-radix over the
 * member positions (the last partition dimension varies fastest, each radix is the dimension's
 * nextUnusedPosition); the key, the folder name of the partition, is the member positions joined by '_'.
 */
class PartitionMetadata private constructor(val xId: Int, val partitionDimensions: Array<Dimension>) : ICubePartitionMetadata {
    private val radixes = IntArray(partitionDimensions.size) { partitionDimensions[it].members.nextUnusedPosition }

    override fun getPartitionPosition(key: IDimensionKeys): Int {
        var position = 0
        for (i in partitionDimensions.indices) {
            position = position * radixes[i] + key[partitionDimensions[i].position]
        }
        return position
    }

    override val allPartitionItems: List<IPartitionItem> = object : AbstractList<IPartitionItem>() {
        override val size: Int = radixes.fold(1) { size, radix -> size * radix }

        override fun get(index: Int): IPartitionItem {
            if (index < 0 || index >= size) throw IndexOutOfBoundsException("$index")
            return PartitionItem(index)
        }
    }

    private inner class PartitionItem(override val position: Int) : IPartitionItem {
        private val memberPositions = IntArray(partitionDimensions.size).also {
            var rest = position
            for (i in partitionDimensions.indices.reversed()) {
                it[i] = rest % radixes[i]
                rest /= radixes[i]
            }
        }

        override val key: String = memberPositions.joinToString("_")

        override fun getFixedMember(dimension: Dimension): Member {
            val i = partitionDimensions.indexOf(dimension)
            require(i >= 0) { dimension.name }
            return dimension.members.getMemberByFixedNumber(memberPositions[i])
        }
    }

    companion object {
        fun create(id: Int, dims: Array<Dimension>): PartitionMetadata = PartitionMetadata(id, dims)
    }
}
