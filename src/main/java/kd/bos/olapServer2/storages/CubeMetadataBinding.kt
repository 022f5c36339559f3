/*
 * Ties metadata change events on a cube to the matching changes in its row data, using the cube
 * resource pool's data storage and its row and split counts. Each handler puts work into the
 * event's before or core phases rather than running it at once. Dropping a dimension first scans
 * its column to see whether any row uses a non-zero member. Dropping members checks whether rows
 * still refer to them. The two key views let a row's dimension keys be read as if one dimension
 * were removed or inserted.
 */
package kd.bos.olapServer2.storages

import kd.bos.olapServer2.common.emptyIntArray
import kd.bos.olapServer2.dataEntities.IDimensionKeys
import kd.bos.olapServer2.metadata.events.CreateDimensionEvent
import kd.bos.olapServer2.metadata.events.CreateMemberEvent
import kd.bos.olapServer2.metadata.events.DropDimensionEvent
import kd.bos.olapServer2.metadata.events.DropMemberEvent
import kd.bos.olapServer2.metadata.events.MetadataEvent
import kd.bos.olapServer2.tools.Res

/// <summary>
/// 处理某些Cube的元数据更新后连带更新数据的情形。
/// </summary>
internal class CubeMetadataBinding(private val pool: CubeResourcePool) {
    /**
     * Only the four event kinds below are handled; any other metadata event passes through
     * unchanged.
     */
    fun bind(event: MetadataEvent) {
        when (event) {
            is DropMemberEvent -> dropMemberBind(event)
            is DropDimensionEvent -> dropDimensionBind(event)
            is CreateMemberEvent -> createMemberBind()
            is CreateDimensionEvent -> createDimensionBind(event)
        }
    }

    private fun createDimensionBind(event: CreateDimensionEvent) {
        event.core {
            // The storage change runs in the core phase, so it happens together with the metadata
            // change itself.
            pool.dataStorage.addDimension(event.dimension)
        }
    }

    private fun dropDimensionBind(event: DropDimensionEvent) {
        // The counts are read once, when the handler is bound, so the before and core phases both
        // use the same snapshot of the row and split counts.
        val rowCount = pool.rowCount
        val splitCount = pool.splitCount

        event.before {
            // An empty cube skips the scan, so onlyDefaultMember keeps its existing value.
            if (pool.rowCount != 0L) {
                val storage = pool.dataStorage
                val result = storage.createImmutableListInt(event.dimension, splitCount, rowCount)

                // Stops at the first non-zero value, so one row with a member other than 0 is
                // enough to clear onlyDefaultMember.
                for (i in 0L until result.count) {
                    if (result.get(i) != 0) {
                        event.onlyDefaultMember = false
                        return@before
                    }
                }
            }
        }

        event.core {
            pool.dataStorage.dropDimension(event.dimension, splitCount, rowCount)
        }
    }

    private fun createMemberBind() {}

    private fun dropMemberBind(event: DropMemberEvent) {
        val splitCount = pool.splitCount;
        val rowCount = pool.rowCount;
        // Partition dimensions get no reference check here.
        if (!event.isPartitionDimension) {
            event.before {
                val dimension = event.dimension
                val members = event.dropMembers
                val queryBitmap = pool.dataStorage.createQueryBitmap(dimension, members, splitCount, rowCount)
                // A non-zero bitmap means some rows still refer to a member being dropped. The
                // drop then fails with the dimension and member names, unless the event allows it,
                // in which case it is only marked as referenced.
                if (!queryBitmap.afterValueIsZero(0)) {
                    if (!event.allowDropMemberWhenRowReferenced) {
                        throw Res.getRuntimeException(Res.MemberMetadataCommandException_3, dimension.name, members.joinToString(transform = { it.name }))
                    }
                    event.markHasReference()
                }
            }
        }
    }

    /**
     * Read-only view of a key with one dimension left out. For example, source [a, b, c] with
     * deleteDimension 1 reads as [a, c], and get(1) returns source.get(2).
     */
    class DeleteOneDimensionKey(private val source: IDimensionKeys, private val deleteDimension: Int) : IDimensionKeys {
        override fun get(dimensionIndex: Int): Int {
            if (dimensionIndex >= deleteDimension) return source.get(dimensionIndex + 1)
            return source.get(dimensionIndex)
        }

        override val count: Int
            get() = source.count - 1
        /**
         * A single buffer is reused and refilled on every read of array, so a caller that keeps an
         * earlier result sees it overwritten.
         */
        private var _array: IntArray = emptyIntArray
        override val array: IntArray
            get() {
                if (_array.size != count) {
                    _array = IntArray(count) { i -> get(i) }
                } else {
                    repeat(count) { i -> _array[i] = get(i) }
                }
                return _array
            }

    }

    /**
     * View of a key with addMember inserted at addDimension. For example, source [a, b] with
     * addDimension 1 and member m reads as [a, m, b], and count grows from 2 to 3.
     */
    class AddOneDimensionKey(private val source: IDimensionKeys, private val addDimension: Int, private val addMember: Int) : IDimensionKeys {
        override fun get(dimensionIndex: Int): Int {
            when {
                dimensionIndex > addDimension -> return source.get(dimensionIndex - 1)
                dimensionIndex == addDimension -> return addMember
                else -> return source.get(dimensionIndex)
            }

        }

        override val count: Int
            get() = source.count + 1

        private var _array: IntArray = emptyIntArray
        override val array: IntArray
            get() {
                if (_array.size != count) {
                    _array = IntArray(count) { i -> get(i) }
                } else {
                    repeat(count) { i -> _array[i] = get(i) }
                }
                return _array
            }

    }
}
