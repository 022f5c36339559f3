/*
 * Maps every combination of member positions across an ordered list of dimensions to one bit index
 * in a mixed-radix layout, and turns a Filter tree into a tree of bitmap nodes over that index
 * space. The constructor computes a stride per dimension and the total size. createMatchBitmap
 * then walks the filter recursively, expanding each dimension filter into every combination it
 * admits and combining children with and/or. setKey reverses the layout, and the position builder
 * with its array is kept as fields and reused by each expansion.
 */
package kd.bos.olapServer2.query.match

import java.util.BitSet

import kd.bos.olapServer2.collections.objectModel.IImmutableCollection
import kd.bos.olapServer2.collections.objectModel.ImmutableArray
import kd.bos.olapServer2.common.NotSupportedException
import kd.bos.olapServer2.computingEngine.IntArraySequenceBuilder
import kd.bos.olapServer2.metadata.Dimension
import kd.bos.olapServer2.query.models.AndFilter
import kd.bos.olapServer2.query.models.ContainerFilter
import kd.bos.olapServer2.query.models.DimensionFilter
import kd.bos.olapServer2.query.models.Filter
import kd.bos.olapServer2.query.models.OrFilter

class MatchBitmapFactory(private val dimensions: IImmutableCollection<Dimension>)
{
    constructor(dimensions: Array<Dimension>) : this(ImmutableArray(dimensions))


    /**
     * Indexed by Dimension.position; holds that dimension's index in dimensions, or -1 for
     * positions not covered.
     */
    private val dimensionMap: IntArray
    /**
     * Stride of each dimension: the product of nextUnusedPosition of all later dimensions, so the
     * last dimension has stride 1.
     */
    private val assistArray: IntArray

    /**
     * Number of bit indices, the product of every dimension's nextUnusedPosition.
     */
    val size: Int

    private val positionArray: IntArray
    private val positionBuilder: IntArraySequenceBuilder

    init
    {
        this.dimensionMap = IntArray(maxPosition()).map { -1 }.toIntArray()
        this.assistArray = IntArray(this.dimensions.count)

        // init() writes into dimensionMap and assistArray, so both must be allocated before it
        // runs.
        this.size = init()

        this.positionArray = IntArray(this.dimensions.count)
        // The builder writes each generated combination into positionArray, which setBitmap then
        // reads.
        this.positionBuilder = IntArraySequenceBuilder(this.positionArray)
    }

    private fun maxPosition() = this.dimensions.fold(-1) { acc, x -> Math.max(acc, x.position) } + 1

    private fun init(): Int
    {
        var result = 1L

        // Walks from the last dimension so each stride is the product of the later sizes, e.g.
        // sizes 3, 4, 5 give assistArray [20, 5, 1] and size 60.
        for (i in this.dimensions.count - 1 downTo 0)
        {
            dimensionMap[this.dimensions[i].position] = i
            assistArray[i] = result.toInt()

            // multiplyExact throws ArithmeticException if the Long product overflows; a result
            // above Int.MAX_VALUE is rejected below.
            result = Math.multiplyExact(result, this.dimensions[i].members.nextUnusedPosition.toLong())
        }

        return if (result in 0..Int.MAX_VALUE) result.toInt() else throw IllegalArgumentException("超出范围")
    }

    /**
     * Builds a node tree mirroring the filter, each node holding the bitmap of indices its subtree
     * admits; a null filter admits everything, and filter types other than DimensionFilter,
     * AndFilter and OrFilter throw NotSupportedException.
     */
    fun createMatchBitmap(filter: Filter?): FilterBitmapNode
    {
        if (filter == null)
        {
            return PartitionFilterBitmapNode(AbstractMatchBitmap.FullBitmap) //全匹配
        }
        else
        {
            when (filter)
            {
                is DimensionFilter ->
                {
                    val index = getDimensionIndex(filter.dimension)

                    if (index == -1)
                    {
                        // A dimension this factory does not index cannot narrow the bitmap, so the
                        // node keeps the filter with a full bitmap.
                        return DimensionFilterBitmapNode(AbstractMatchBitmap.FullBitmap, filter) //无对应的维度，全匹配
                    }
                    else
                    {
                        fun create(): AbstractMatchBitmap
                        {
                            fun create(): AbstractMatchBitmap
                            {
                                val bitMap = BitSet(this.size)

                                setBitmap(index, filter, bitMap)

                                return AbstractMatchBitmap.create(bitMap)
                            }

                            // An empty member list matches nothing, so no BitSet is allocated.
                            return if (filter.members.isEmpty()) AbstractMatchBitmap.EmptyBitmap else create()
                        }

                        return PartitionFilterBitmapNode(create())
                    }
                }

                is ContainerFilter ->
                {
                    val nodes = ArrayList<FilterBitmapNode>(filter.size).also {
                        it.addAll(filter.children.map{ x -> createMatchBitmap(x) })
                    }

                    fun create(bitmap: AbstractMatchBitmap): FilterBitmapNode
                    {
                        return when (filter)
                        {
                            is AndFilter -> AndFilterBitmapNode(bitmap).also { it.children.addAll(nodes) }
                            is OrFilter -> OrFilterBitmapNode(bitmap).also { it.children.addAll(nodes) }
                            else -> throw NotSupportedException("错误的条件:" + filter.toString())
                        }
                    }

                    // And starts from the full bitmap and narrows by each child; Or starts empty
                    // and widens, except that an Or with no children starts full and so matches
                    // everything.
                    return create(when (filter)
                                  {
                                      is AndFilter -> nodes.fold<FilterBitmapNode, AbstractMatchBitmap>(AbstractMatchBitmap.FullBitmap) { acc, x -> acc.and(x.bitmap) } //全量
                                      is OrFilter -> nodes.fold(if (filter.hasChildren) AbstractMatchBitmap.EmptyBitmap else AbstractMatchBitmap.FullBitmap) { acc, x -> acc.or(x.bitmap) }
                                      else -> throw NotSupportedException("错误的条件:" + filter.toString())
                                  })
                }

                else -> throw NotSupportedException("错误的条件:" + filter.toString())
            }
        }
    }

    private fun getDimensionIndex(dimension: Dimension): Int
    {
        // Positions past the map's end give -1, the same as unmapped positions inside it.
        return if (dimension.position >= this.dimensionMap.size) -1 else this.dimensionMap[dimension.position]
    }

    private fun setBitmap(index: Int, filter: DimensionFilter, bitMap: BitSet)
    {
        for (i in 0 until this.dimensions.count)
        {
            if (i == index) continue

            val members = this.dimensions[i].members

            // The range below enumerates every position up to nextUnusedPosition - 1, so all of
            // them must be in use; otherwise require throws IllegalArgumentException.
            require(members.realCount == members.nextUnusedPosition)

            // Every dimension other than the filtered one takes all its member positions.
            this.positionBuilder.setRangeValue(i, 0, members.nextUnusedPosition - 1)
        }

        if (filter.members.any())
        {
            if (filter.members.size == 1)
            {
                this.positionBuilder.setFixedValue(index, filter.members.first().position)
            }
            else
            {
                val value = IntArray(filter.members.size)

                filter.members.indices.forEach { j -> value[j] = filter.members.elementAt(j).position }

                this.positionBuilder.setArrayValue(index, value)
            }
        }

        val positionItr = this.positionBuilder.build()

        // Each step fills positionArray with one combination; its bit is the stride-weighted sum,
        // e.g. positions (2, 1, 3) with strides [20, 5, 1] give 48.
        while (positionItr.next())
        {
            var position = 0

            for (i in 0 until this.dimensions.count) position += this.positionArray[i] * this.assistArray[i]

            bitMap.set(position)
        }
    }

    fun setKey(position: Int, key: IntArray)
    {
        var remainder = position

        // Peels off dimensions from the largest stride down: 48 with strides [20, 5, 1] yields 2
        // remainder 8, then 1 remainder 3, then 3. key is indexed by Dimension.position, so it
        // must be longer than the largest position.
        for (i in 0 until this.dimensions.count)
        {
            key[this.dimensions[i].position] = remainder / this.assistArray[i]
            remainder -= key[this.dimensions[i].position] * this.assistArray[i]
        }
    }
}
