/*
 * Buffers redo records in a local heap ByteBuffer and passes them to the replication master in
 * chunks of at most one redo page payload. Each add method stores the record's start in
 * lastRecordPosition and writes a fixed head (type, body length, cube id, tid) plus a body. For
 * most record types the head is back-filled after the body, since the length is only known then.
 * When little space is left, forceMerge sends the buffered bytes through master.forceMerge and
 * keeps the returned LSN. flushSyncSlaves then hands that LSN to master.syncSlaves.
 */
package kd.bos.olapServer2.replication

import java.nio.ByteBuffer
import kd.bos.olapServer2.common.setTrue
import kd.bos.olapServer2.common.undefined
import kd.bos.olapServer2.dataEntities.IDimensionKeys
import kd.bos.olapServer2.dataEntities.IMeasureValues
import kd.bos.olapServer2.memoryMappedFiles.dynamicData.EncodeContext
import kd.bos.olapServer2.memoryMappedFiles.dynamicData.Encoding
import kd.bos.olapServer2.transactions.TransactionStatus

/**
 * 操作redo日志的合并以及record的写入
 */
class LocalRedo(private val master: IReplicationMaster) {
    /**
     * Capacity is one page payload plus maxRecordLen, so a record that pushes the data past the
     * payload limit still fits and can be carried over by merge.
     */
    private val buffer: ByteBuffer = ByteBuffer.allocate(localRedoBufferLen)

    /**
     * Start offset of the most recently added record; forceMerge uses it to split off that record
     * when the buffer exceeds maxCopyBufferLen, and merge resets it to 0.
     */
    private var lastRecordPosition: Int = 0
    /**
     * LSN returned by the last master.forceMerge call; -1 means nothing has been merged yet, and
     * flushSyncSlaves then skips syncSlaves.
     */
    private var lastMergePageLSN = -1L
    private val encoder: Encoding = Encoding()
    private val encodeContext: EncodeContext = EncodeContext()


    /**
     * 写入RecordHead
     *
     * @param buf
     * @param position
     * @param redoType
     * @param length
     * @param cubeId
     * @param tid
     * @return
     */
    private fun writeRecordHead(buf: ByteBuffer, position: Int, redoType: RedoType, length: Int,
                                cubeId: Int, tid: Long): Int {
        // Example: type code 1 and length 100 give (1 shl 13) or 100 = 8292; toShort keeps the bit
        // pattern even when a code of 4 or more makes the short negative.
        require(length < (1 shl 13) && length >= 0)
        //type占RecordType的高3位, length占RecordType的低13位(0-8191)
        buf.putShort(position, ((redoType.code shl 13) or length).toShort())
        // Absolute puts at offsets 0, 2 and 6 from position fill a 14-byte head without moving the
        // buffer position, which the caller has already set past the body.
        buf.putInt(position + 2, cubeId)
        buf.putLong(position + 6, tid)
        return RedoRecordHead.size
    }

    /**
     * The relative variant advances the position and is used where the body length is known before
     * the head is written.
     */
    private fun writeRecordHead(buf: ByteBuffer, redoType: RedoType, length: Int,
                                cubeId: Int, tid: Long): Int {
        require(length < (1 shl 13) && length >= 0)
        //type占RecordType的高3位, length占RecordType的低13位(0-8191)
        buf.putShort(((redoType.code shl 13) or length).toShort())
        buf.putInt(cubeId)
        buf.putLong(tid)
        return RedoRecordHead.size
    }

    /**
     * Each key member takes 4 bytes, so a 5-member key adds 20 bytes; a key with count 0 adds
     * nothing.
     */
    private fun writeKey(buf: ByteBuffer, key: IDimensionKeys): Int {
        for (i in 0 until key.count) {
            buf.putInt(key.get(i))
        }
        return key.count * 4
    }

    /**
     * 写入度量值的head: 最高bit是DecodeType, 接下来是index(左移11位), 低位是length
     *
     * @param buf
     * @param decodeType DecodeType 最高bit
     * @param index      度量索引(0-15)
     * @param length     度量值的字节长度(0-2047)
     * @return
     */
    private fun writeRecordMeasureHead(buf: ByteBuffer, decodeType: Boolean, index: Int,
                                       length: Int): Int {
        // Example: decodeType true, index 3, length 4 gives 0x8000 | 0x1800 | 4 = 0x9804.
        require(index in 0..15 && length >= 0 && length < (1 shl 11))
        val head =
            (if (decodeType) (index shl 11) or length or 0x8000 else (index shl 11) or length).toShort()
        buf.putShort(head)
        return 2
    }

    /**
     * Insert 记录度量值
     *
     * @param buf
     * @param value
     * @return
     */
    private fun writeInsertMeasure(buf: ByteBuffer, value: IMeasureValues): Int {
        // Every measure slot is written, including undefined and null ones, so the reader sees one
        // head per index in order.
        var result = 0
        for (i in 0 until value.count) {
            var intValue:Int  = if (value.get(i) != undefined && value.get(i) != null) {

                encoder.encode(value.get(i), encodeContext)
            } else {
                //特殊值直接写入,采用0代表默认值
                0
            }

            // A negative encode result means the bytes are in encodeContext.current with
            // encodeContext.len bytes; a non-negative result is stored inline as a 4-byte int.
            val length = if ( intValue< 0 ) {
                encodeContext.len
            } else {
                //特殊值直接写入,采用4字节存储
                Int.SIZE_BYTES
            }
            //写入head
            result += writeRecordMeasureHead(buf, intValue>=0 , i, length)
            //写入数据
            if (intValue < 0) {
                // Copies only the first length bytes of the encoder's scratch array, which is
                // reused for the next measure.
                buf.put(encodeContext.current, 0, length)
            } else {
                if (value.get(i) != undefined && value.get(i) != null) {
                    // Defined inline values go through setTrue on bit Int.SIZE_BITS - 1; null and
                    // undefined are written as a plain 0 under the same inline head.
                    buf.putInt(setTrue(intValue, Int.SIZE_BITS - 1 ))
                } else {
                    buf.putInt(0)
                }
            }
            result += length
        }
        return result
    }

    /**
     * Update记录新的度量值
     *
     * @param buf
     * @param value
     * @return
     */
    private fun writeUpdateMeasure(buf: ByteBuffer, value: IMeasureValues): Int {
        // Unlike the insert form, undefined measures are skipped entirely, so the index in each
        // head is what ties a value to its measure; null still writes an inline 0.
        var result = 0
        for (i in 0 until value.count) {
            // undefined值不输出
            if (value.get(i) != undefined) {
                var intValue = if(value.get(i) == null){
                    0
                } else{
                    encoder.encode(value.get(i), encodeContext)
                }
                val length = if ( intValue < 0) {
                    encodeContext.len
                } else {
                    //特殊值直接写入,采用4字节存储
                    4
                }

                //写入head
                result += writeRecordMeasureHead(buf, intValue>=0, i, length)
                //写入数据
                if (intValue < 0) {
                    buf.put(encodeContext.current, 0, length)
                } else {
                    if(value.get(i) == null){
                        buf.putInt(0)
                    }else{
                        //最高bit是1
                        buf.putInt(setTrue(intValue, Int.SIZE_BITS - 1))
                    }
                }
                result += length
            }
        }
        // Throws IllegalArgumentException when nothing was written, which includes a value with
        // count 0.
        require(result > 0) { "all value is undefined" }

        return result
    }

    /**
     * reocrd content 内容:
     * partition(4)
     * indexCurrent(8)
     * key(可变)
     * 度量值(可变)
     *
     * @param buf
     * @param partitionId
     * @param key
     * @param index
     * @return
     */
    private fun writeInsertRecordContent(
        buf: ByteBuffer,
        partitionId: Int,
        key: IDimensionKeys,
        value: IMeasureValues,
        index: Long
    ): Int {
        //写入内容
        buf.putInt(partitionId)
        // Body starts with partitionId (4 bytes) and index (8 bytes), so the running length begins
        // at 12.
        buf.putLong(index)
        var result = Int.SIZE_BYTES + Long.SIZE_BYTES

        //写入key
        result += writeKey(buf, key)

        //写入measure
        result += writeInsertMeasure(buf, value)

        return result
    }

    /**
     * 写入更新时的redo内容
     *
     * @param buf
     * @param partitionId
     * @param index
     * @param value
     * @param undoTid
     * @param undoValue
     * @return
     */
    private fun writeUpdateRecordContent(
        buf: ByteBuffer,
        partitionId: Int,
        index: Long,
        value: IMeasureValues,
        undoTid: Long,
        undoValue: IMeasureValues,
    ): Int {
        //写入内容
        buf.putInt(partitionId)
        // Layout: partitionId, index, 2-byte undo offset, new measures, undo tid, undo measures.
        buf.putLong(index)
        var result = Int.SIZE_BYTES + Long.SIZE_BYTES

        //预留undo区域的offset
        val undoStartPos = buf.position()
        // Placeholder for the undo offset, patched once the new measures' length is known.
        buf.putShort(0.toShort())
        result += 2

        //写入measure
        result += writeUpdateMeasure(buf, value)

        //将undo区域的offset写入记录
        buf.putShort(undoStartPos, result.toShort())

        //写入回滚tid
        buf.putLong(undoTid)
        // The offset stored earlier is measured from the body start; for example 12 + 2 + 6 bytes
        // of measures gives 20, where this undo tid begins.
        result += Long.SIZE_BYTES

        //写入回滚度量值
        result += writeUpdateMeasure(buf, undoValue)

        // The total must stay below 8192, or writeRecordHead's require rejects it after the body
        // has been written.
        return result
    }

    /**
     * 写入补偿日志的内容
     * @param buf
     * @param partitionId
     * @param index
     * @param value
     * @param rollbackTid
     * @return
     */
    private fun writeCompensationRecordContent(
        buf: ByteBuffer,
        partitionId: Int,
        index: Long,
        value: IMeasureValues,
        rollbackTid: Long,
    ): Int {
        //写入内容
        buf.putInt(partitionId)
        // Same layout as the update body up to the offset slot, but the offset points at
        // rollbackTid and no undo measures follow.
        buf.putLong(index)
        var result = Int.SIZE_BYTES + Long.SIZE_BYTES

        //预留undo区域的offset
        val undoStartPos = buf.position()
        buf.putShort(0.toShort())
        result += 2

        //写入measure
        result += writeUpdateMeasure(buf, value)

        //将undo区域的offset写入记录
        buf.putShort(undoStartPos, result.toShort())

        buf.putLong(rollbackTid)
        result += Long.SIZE_BYTES

        return result
    }

    /**
     * 添加Insert record
     *
     * @param tid
     * @param cubeId
     * @param key
     * @param value
     * @param index
     */
    fun addInsertRecord(
        tid: Long, cubeId: Int, partitionId: Int,
        key: IDimensionKeys, value: IMeasureValues, index: Long
    ) {
        // The head is skipped first and back-filled with the body length once
        // writeInsertRecordContent returns it.
        val startIndex = buffer.position()
        lastRecordPosition = startIndex
        buffer.position(startIndex + RedoRecordHead.size)
        //写入body尾部length, 包含key和值
        val length = writeInsertRecordContent(buffer, partitionId, key, value, index)

        //写入头
        writeRecordHead(buffer, startIndex, RedoType.INSERT, length, cubeId, tid)
        // Merging once no more than maxRecordLen bytes remain leaves room for the next record of
        // up to maxRecordLen bytes in the current buffer.
        if (buffer.remaining() <= maxRecordLen) {
            forceMerge()
        }
    }

    /**
     * 添加update record
     *
     * @param tid
     * @param cubeId
     * @param partitionId
     * @param index
     * @param value
     * @param undoTid
     * @param undoValue
     */
    fun addUpdateRecord(
        tid: Long,
        cubeId: Int,
        partitionId: Int,
        index: Long,
        value: IMeasureValues,
        undoTid: Long,
        undoValue: IMeasureValues
    ) {
        // Same reserve-body-then-head order as addInsertRecord.
        val startIndex = buffer.position()
        lastRecordPosition = startIndex
        buffer.position(startIndex + RedoRecordHead.size)
        //写入body尾部length, 包含新的度量值,undo写入点和undo度量值
        val length =
            writeUpdateRecordContent(buffer, partitionId, index, value, undoTid, undoValue)

        //写入头
        writeRecordHead(buffer, startIndex, RedoType.UPDATE, length, cubeId, tid)
        if (buffer.remaining() <= maxRecordLen) {
            forceMerge()
        }
    }

    /**
     * 添加补偿record
     *
     * @param tid
     * @param cubeId
     * @param partitionId
     * @param index
     * @param value
     */
    fun addCompensationRecord(
        tid: Long,
        cubeId: Int,
        partitionId: Int,
        index: Long,
        value: IMeasureValues,
        rollbackTid: Long,
    ) {
        // Same reserve-body-then-head order as addInsertRecord.
        val startIndex = buffer.position()
        lastRecordPosition = startIndex
        buffer.position(startIndex + RedoRecordHead.size)
        //写入body尾部length, 包含新的度量值,undo写入点和undo度量值
        val length =
            writeCompensationRecordContent(buffer, partitionId, index, value, rollbackTid)

        //写入头
        writeRecordHead(buffer, startIndex, RedoType.Compensation, length, cubeId, tid)
        if (buffer.remaining() <= maxRecordLen) {
            forceMerge()
        }
    }

    /**
     * redo metadataRecord
     */
    fun addDDLRecord(tid: Long, cubeId: Int, command: String) {
        // The command is terminated with a NUL character and encoded as UTF-8; the terminator
        // counts toward the length.
        val cmdBytes = StringBuilder(command).append('\u0000').toString().toByteArray(Charsets.UTF_8)
        lastRecordPosition = buffer.position()

        //大于一条日志则分拆来写
        if (buffer.remaining() - maxRecordLen - RedoRecordHead.size > cmdBytes.size) {
            writeRecordHead(buffer, RedoType.METADATA, cmdBytes.size, cubeId, tid)
            buffer.put(cmdBytes, 0, cmdBytes.size)
            if (buffer.remaining() <= maxRecordLen) {
                forceMerge()
            }
        } else {
            var offset = 0
            while (offset < cmdBytes.size) {
                // Example: 5000 bytes remaining and a 9000-byte command give chunks of 4096, then
                // 4096, then 808, because each forceMerge clears the buffer.
                val length = minOf(buffer.remaining() - RedoRecordHead.size, cmdBytes.size - offset, maxRecordLen)
                writeRecordHead(buffer, RedoType.METADATA, length, cubeId, tid)
                buffer.put(cmdBytes, offset, length)
                offset += length
                forceMerge()
            }
        }
    }

    /**
     * 写入Cube恢复的record,包括CubeName和fileName
     *
     * @param tid
     * @param cubeId
     * @param cubeName
     * @param fileName
     */
    fun addCubeRecoverRecord(tid: Long, cubeId: Int, cubeName: ByteArray, fileName: ByteArray) {
        // The head goes first at its absolute offset; the body is a length byte plus cubeName,
        // then a length byte plus fileName, hence the + 2.
        val startIndex = buffer.position()
        lastRecordPosition = startIndex
        writeRecordHead(buffer, startIndex, RedoType.CubeRecover, cubeName.size + fileName.size + 2, cubeId, tid)
        buffer.position(startIndex + RedoRecordHead.size)

        // Each name must fit a one-byte length, 0 to 255.
        require(cubeName.size < 256)
        buffer.put(cubeName.size.toByte())
        buffer.put(cubeName)
        require(fileName.size < 256)
        buffer.put(fileName.size.toByte())
        buffer.put(fileName)
        // This record is always merged right away, whatever space is left.
        forceMerge()
    }

    /**
     * 添加事务状态Record
     *
     * @param tid
     * @param cubeId
     * @param staus
     */
    fun addTranStatusRecord(tid: Long, cubeId: Int, staus: TransactionStatus) {
        // The body is the single status code byte.
        val startIndex = buffer.position()
        lastRecordPosition = startIndex
        //写入头
        writeRecordHead(buffer, startIndex, RedoType.TranStatus, 1, cubeId, tid)
        buffer.position(startIndex + RedoRecordHead.size)
        buffer.put(staus.code)

        if (buffer.remaining() <= maxRecordLen) {
            forceMerge()
        }
    }

    /**
     * 合并日志到redoBuffer
     *
     * @param lastRecordEndPosition
     */
    private fun merge(lastRecordStartPosition: Int, lastRecordEndPosition: Int) {
        //读写切换
        buffer.flip()
        //第一条日志超出范围直接copy
        if (lastRecordStartPosition == 0) {
            // With the split point at 0, everything up to the end is copied in one call and the
            // buffer is emptied.
            localBuffToRedoBuff(lastRecordEndPosition)
            buffer.clear()
        } else {
            // Sends the bytes before the last record, then moves that last record to the front so
            // the next merge can send it.
            localBuffToRedoBuff(lastRecordStartPosition)
            //将剩余的局部buffer移动到最上面
            val tempBuffer = ByteBuffer.wrap(buffer.array(), lastRecordStartPosition,
                lastRecordEndPosition - lastRecordStartPosition)
            buffer.clear()
            buffer.put(tempBuffer)
        }
        // After a split the carried-over record starts at offset 0.
        lastRecordPosition = 0
    }


    private fun localBuffToRedoBuff(syncPosition: Int) {
        // Each master.forceMerge call receives at most one page payload: a view over the buffer's
        // array from 0 to syncPosition.
        require(syncPosition <= maxCopyBufferLen)
        val copyBuffer = ByteBuffer.wrap(buffer.array(), 0, syncPosition)
        val mergePage = master.forceMerge(copyBuffer)
        lastMergePageLSN = mergePage
    }

    /**
     * 将本地buffer的记录刷盘,准备好给slave redo日志的记录的格式
     */
    fun forceMerge() {
        // An empty buffer leaves lastMergePageLSN unchanged.
        if (buffer.position() == 0) {
            return
        }

        val size = buffer.position()

        //超出复制上限时先合并最后一条记录之前的部分
        if (size > maxCopyBufferLen) {
            // Example: with payload P, position P+100 and the last record at P-200, the first
            // merge sends P-200 bytes and moves 300 bytes to the front; the next call sends those
            // 300.
            merge(lastRecordPosition, size)
        }

        //将0~position部分copy到replication缓冲
        merge(0, buffer.position())
    }

    /**
     * 将所有的日志进行刷盘同步等待
     */
    fun flushSyncSlaves(): Long {
        // Returns -1 when no bytes have ever been merged; in that case slaves are not waited on.
        forceMerge()
        if (lastMergePageLSN != -1L) {
            master.syncSlaves(lastMergePageLSN)
        }
        return lastMergePageLSN
    }

    companion object {
        private const val maxRecordLen = 4096
        private const val prepareLen = 4096
        const val maxCopyBufferLen = RedoPage.payloadSize
        /**
         * Buffer capacity: one page payload plus one maximum-size record.
         */
        private const val localRedoBufferLen = maxCopyBufferLen + maxRecordLen
    }
}
