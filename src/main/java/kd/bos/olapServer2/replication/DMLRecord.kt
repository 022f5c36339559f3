/*
 * Decodes one row-change redo record from its body buffer and replays it through a row writer. An
 * INSERT body holds a partition int, then one int per dimension key, then one encoded entry per
 * measure. An UPDATE body holds a partition int, a row-index int at offset 4 and, from offset 8,
 * sparse measure entries in index order. replayDML picks the decoder by redo type, fills the
 * shared InputRow, then hands keys or values to the writer. The decoders set the buffer position
 * themselves, and partitionId and rowIndex use absolute reads, so the order in which these are
 * called does not change what they return.
 */
package kd.bos.olapServer2.replication

import java.nio.ByteBuffer

import kd.bos.olapServer2.common.NotSupportedException
import kd.bos.olapServer2.common.toLongNoNegative
import kd.bos.olapServer2.common.undefined
import kd.bos.olapServer2.dataEntities.InputRow
import kd.bos.olapServer2.memoryMappedFiles.dynamicData.Encoding
import kd.bos.olapServer2.storages.CubeWorkspace
import kd.bos.olapServer2.storages.IInputRowWriter

class DMLRecord(
        val head: RedoRecordHead,
        val body: ByteBuffer
) : IDMLRecord {

    override fun isOlapLevel(): Boolean {
        return false
    }

    override val redoType: RedoType
        get() = head.type

    override val cubeId: Int
        get() = head.cubeId

    override val tid: Long
        get() = head.tid

    override val partitionId: Int
        get() {
            require(head.type == RedoType.INSERT || head.type == RedoType.UPDATE)
            return body.getInt(0)
        }

    override val rowIndex: Long
        get() {
            require(head.type == RedoType.UPDATE)
            return body.getInt(4).toLongNoNegative()
        }

    /**前2bytes 是 index *
     */
    override fun getMeasures(row: InputRow) {
        require(head.type == RedoType.UPDATE)
        // pos tracks the body offset of the next unread entry; reading starts after the 4-byte
        // partition and the 4-byte row index.
        var pos = 8
        body.position(pos)
        val decoder = Encoding()
        for (i in 0 until row.values.count) {
            // Once pos reaches head.length there are no more entries, so every remaining measure
            // is marked undefined, which is distinct from the null that an entry with id 0 gives.
            if (pos >= head.length) { //到文件尾
                row.setMeasureValue(i, undefined)
                continue
            }
            val measureHead = RedoRecordMeasureHead(body.short)
            // Entries are sparse: with three measures and entries only for indexes 0 and 2, at i=1
            // the head of index 2 is read, measure 1 is marked undefined and the position rewinds
            // to pos, so at i=2 the same head is read again and matches.
            if (measureHead.index != i) { //这个index的值并不存在
                row.setMeasureValue(i, undefined)
                body.position(pos)
            } else {
                // pos advances by the 2-byte head plus the length that the head declares.
                pos += 2
                pos += measureHead.length
                // An encoded entry holds an int id whose top bit is masked off before decoding; id
                // 0 means the measure holds null.
                if (measureHead.decodeType) {
                    val id = body.int
                    if (id == 0) { //此位置没有值
                        row.setMeasureValue(measureHead.index, null)
                    } else {
                        row.setMeasureValue(measureHead.index, decoder.decode(id and 0x7fffffff))
                    }
                } else {
                    // A raw entry holds exactly the number of bytes given by the head's length,
                    // decoded directly.
                    val bs = ByteArray(measureHead.length)
                    body[bs, 0, measureHead.length]
                    row.setMeasureValue(measureHead.index, decoder.decode(bs, measureHead.length))
                }
            }
        }
        // The entries must fill the body exactly up to head.length, or this fails.
        require(pos == head.length)
    }

    override fun getRow(row: InputRow) {
        require(head.type == RedoType.INSERT)
        // Keys start after the 4-byte partition; unlike getMeasures, every measure has an entry,
        // and each value is stored under the index taken from its head rather than under i.
        body.position(4)
        for (i in 0 until row.keys.count) {
            row.setDimensionValue(i, body.int)
        }
        val decoder = Encoding()
        for (i in 0 until row.values.count) {
            val measureHead = RedoRecordMeasureHead(body.short)
            if (measureHead.decodeType) {
                val id = body.int
                if (id == 0) { //此位置没有值
                    row.setMeasureValue(measureHead.index, null)
                } else {
                    row.setMeasureValue(measureHead.index, decoder.decode(id and 0x7fffffff))
                }
            } else {
                val bs = ByteArray(measureHead.length)
                body[bs, 0, measureHead.length]
                row.setMeasureValue(measureHead.index, decoder.decode(bs, measureHead.length))
            }
        }
    }

    /**
     * Every measure that is not undefined becomes null; undefined ones are left as they are.
     */
    private fun clearMeasures(row: InputRow) {
        for (i in 0 until row.values.count) {
            if (row.values[i] != undefined) row.setMeasureValue(i, null)
        }
    }

    override fun replayDML(cube: CubeWorkspace, writer: IInputRowWriter, row: InputRow, isSkip: Boolean) {
        when (redoType) {
            RedoType.INSERT -> {
                getRow(row)
                // When skipping, the insert still reaches the writer, but with its measures
                // cleared.
                if (isSkip) {
                    clearMeasures(row)
                }
                writer.add4Redo(partitionId, row.keys, row.values)
            }
            RedoType.UPDATE -> {
                if (isSkip) {
                    // A skipped update is dropped entirely, without decoding its body.
                    return
                }
                getMeasures(row)
                writer.update4Redo(partitionId, rowIndex, row.values)
            }
            else -> throw NotSupportedException("not supported type: $redoType")
        }

    }

    /**
     * Neither undo member is supported for this record type: both always throw.
     */
    override val undoTid: Long
        get() = throw NotSupportedException()

    override fun getUndoValues(row: InputRow) {
        throw NotSupportedException()
    }

    private fun dmlRecordToString(): String {
        // The UPDATE text reads partitionId and rowIndex from the body; any type other than INSERT
        // or UPDATE throws.
        return when (redoType) {
            RedoType.INSERT -> """cubeID: ${head.cubeId}, tid: ${head.tid}, insert
"""
            RedoType.UPDATE -> """cubeID: ${head.cubeId}, tid: ${head.tid}, update, partitionID: ${partitionId}, rowIndex: $rowIndex
"""
            else -> throw NotSupportedException("Don't support such type: " + head.type.name)
        }
    }

    override fun toString(): String {
        return dmlRecordToString()
    }
}
