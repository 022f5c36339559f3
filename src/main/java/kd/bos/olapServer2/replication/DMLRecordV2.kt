/*
 * Decodes and replays one row-change redo record that can also be a Compensation record and, for
 * UPDATE and Compensation, carries an undo section. Every body starts with a partition int and a
 * row-index long at offset 4. INSERT then holds one int per key from offset 12 and one measure
 * entry per measure. UPDATE and Compensation hold a short at offset 12 that gives where the undo
 * section starts, sparse redo entries from offset 14 up to that point, and then an undo tid long
 * followed by one undo entry per measure. replayDML applies INSERT through add4Redo and the other
 * two types through update4Redo, while undoTid and getUndoValues read the undo section.
 */
package kd.bos.olapServer2.replication

import java.nio.ByteBuffer

import kd.bos.olapServer2.common.NotSupportedException
import kd.bos.olapServer2.common.undefined
import kd.bos.olapServer2.dataEntities.InputRow
import kd.bos.olapServer2.memoryMappedFiles.dynamicData.Encoding
import kd.bos.olapServer2.storages.CubeWorkspace
import kd.bos.olapServer2.storages.IInputRowWriter

class DMLRecordV2(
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
            require(head.type == RedoType.INSERT || head.type == RedoType.UPDATE || head.type == RedoType.Compensation)
            return body.getInt(0)
        }

    override val rowIndex: Long
        get() {
            // The row index is an 8-byte long at offset 4 and is present for all three supported
            // types.
            require(head.type == RedoType.UPDATE || head.type == RedoType.INSERT
                    || head.type == RedoType.Compensation)
            return body.getLong(4)
        }

    private val undoStartOffset: Short
        get() {
            // Reading this moves the buffer position to 14, so every caller that reads relatively
            // afterwards (getMeasures, undoTid, getUndoValues) sets the position again itself.
            require(head.type == RedoType.UPDATE || head.type == RedoType.Compensation)
            val pos = 12
            body.position(pos)
            return body.getShort()
        }

    /**
     * 前2bytes 是 index
     */
    override fun getMeasures(row: InputRow) {
        require(head.type == RedoType.UPDATE || head.type == RedoType.Compensation)
        // The undo offset is read first because its getter moves the buffer position; the redo
        // entries lie between offset 14 and that offset.
        val undoStartOffset = undoStartOffset
        // 14 is the 4-byte partition plus the 8-byte row index plus the 2-byte undo offset.
        var pos = 4 + 8 + 2
        body.position(pos)
        val decoder = Encoding()
        for (i in 0 until row.values.count) {
            // Reaching the undo section means no more redo entries, so the remaining measures are
            // undefined; an undo offset of 14, for example, leaves every measure undefined.
            if (pos >= undoStartOffset) { //到文件尾
                row.setMeasureValue(i, undefined)
                continue
            }
            val measureHead = RedoRecordMeasureHead(body.getShort())
            // An entry whose index is not i marks measure i undefined and rewinds to pos, so the
            // same head is read again at the next i until its index matches.
            if (measureHead.index != i) { //这个index的值并不存在
                row.setMeasureValue(i, undefined)
                body.position(pos)
            } else {
                // pos advances by the 2-byte head plus the length that the head declares.
                pos += 2
                pos += measureHead.length
                // An encoded entry holds an int id with the top bit masked off before decoding; id
                // 0 stores null.
                if (measureHead.decodeType) {
                    val id = body.getInt()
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
        // The redo entries must end exactly at the undo section; pos is truncated to Short before
        // this comparison.
        require(pos.toShort() == undoStartOffset)
    }

    override fun getRow(row: InputRow) {
        require(head.type == RedoType.INSERT)
        // Keys start at offset 12, after the partition int and the row-index long; every measure
        // has an entry, stored under the index from its head.
        body.position(4 + 8)
        for (i in 0 until row.keys.count) {
            row.setDimensionValue(i, body.getInt())
        }
        val decoder = Encoding()
        for (i in 0 until row.values.count) {
            val measureHead = RedoRecordMeasureHead(body.getShort())
            if (measureHead.decodeType) {
                val id = body.getInt()
                if (id == 0) { //此位置没有值
                    row.setMeasureValue(measureHead.index, null)
                } else {
                    row.setMeasureValue(measureHead.index, decoder.decode(id and 0x7fffffff))
                }
            } else {
                val bs = ByteArray(measureHead.length)
                body.get(bs, 0, measureHead.length)
                row.setMeasureValue(measureHead.index, decoder.decode(bs, measureHead.length))
            }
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
            // Compensation is replayed exactly like UPDATE.
            RedoType.UPDATE, RedoType.Compensation -> {
                if (isSkip) {
                    // A skipped update or compensation is dropped without decoding its body.
                    return
                }
                getMeasures(row)
                writer.update4Redo(partitionId, rowIndex, row.values)
            }
            else -> throw NotSupportedException("not supported type: $redoType")
        }
    }

    /**
     * Every measure that is not undefined becomes null; undefined ones stay undefined.
     */
    private fun clearMeasures(row: InputRow) {
        for (i in 0 until row.values.count) {
            if (row.values[i] != undefined) row.setMeasureValue(i, null)
        }
    }

    override val undoTid: Long
        get() {
            when (head.type) {
                // An INSERT has no undo section and reports -1.
                RedoType.INSERT -> return -1
                RedoType.UPDATE, RedoType.Compensation -> {
                    // The undo section begins with the undo tid stored as a long.
                    val pos = undoStartOffset
                    body.position(pos.toInt())
                    return body.getLong()
                }
                else -> throw NotSupportedException("unexpected record type " + head.type.name)
            }
        }

    override fun getUndoValues(row: InputRow) {
        when (head.type) {
            RedoType.INSERT -> {
                // For INSERT nothing is read from the body: every measure is set to null.
                for (i in 0 until row.values.count) {
                    row.setMeasureValue(i, null)
                }
            }
            RedoType.UPDATE -> {
                // The 8-byte undo tid is skipped; after it there is one undo entry per measure,
                // read as getRow reads them, with no end check. A Compensation record is not
                // handled here and falls to the throwing branch.
                val pos = undoStartOffset + 8
                body.position(pos)
                val decoder = Encoding()
                for (i in 0 until row.values.count) {
                    val measureHead = RedoRecordMeasureHead(body.getShort())
                    if (measureHead.decodeType) {
                        val id = body.getInt()
                        if (id == 0) { //此位置没有值
                            row.setMeasureValue(measureHead.index, null)
                        } else {
                            row.setMeasureValue(measureHead.index, decoder.decode(id and 0x7fffffff))
                        }
                    } else {
                        val bs = ByteArray(measureHead.length)
                        body.get(bs, 0, measureHead.length)
                        row.setMeasureValue(measureHead.index, decoder.decode(bs, measureHead.length))
                    }
                }
            }
            else -> throw NotSupportedException("unexpected record type " + head.type.name)
        }
    }

    private fun dmlRecordToString(): String {
        return when (redoType) {
            RedoType.INSERT -> """cubeID: ${head.cubeId}, tid: ${head.tid}, insert, index: $rowIndex
"""
            RedoType.UPDATE -> """cubeID: ${head.cubeId}, tid: ${head.tid}, update, partitionID: ${partitionId}, rowIndex: ${rowIndex}, undoTid : $undoTid
"""
            // The Compensation text shows undoTid under the label rollbackTid and leaves out
            // cubeId and tid.
            RedoType.Compensation -> """partitionID: $partitionId, compensation, rowIndex: $rowIndex, rollbackTid: ${undoTid}
"""
            else -> throw NotSupportedException("not support such type: " + head.type.name)
        }
    }

    override fun toString(): String {
        return dmlRecordToString()
    }
}
