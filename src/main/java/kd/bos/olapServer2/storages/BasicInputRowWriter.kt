/*
 * Writes dimension-key and measure rows into a cube workspace's input row list while holding the
 * cube data write lock. The lock is taken in construction and released by close. Every 0x80000
 * writes, the list is flushed, finished 64K-row segments are handed to the zip executor, and the
 * lock is briefly given up if other threads are queued, after which the row list is fetched again.
 * With a transaction, the strategy is wrapped and each touched row's tid map entry is stamped with
 * the transaction version so rollback can find and restore it. Observers hear of each add, each
 * non-empty update, and each flush done by force.
 */
package kd.bos.olapServer2.storages

import java.io.Closeable
import java.util.concurrent.TimeUnit

import kd.bos.olapServer2.collections.IAddOrUpdateStrategy
import kd.bos.olapServer2.collections.IMutableDictionaryObserver
import kd.bos.olapServer2.collections.IMutableMapLong2Long
import kd.bos.olapServer2.common.NotSupportedException
import kd.bos.olapServer2.dataEntities.IDimensionKeys
import kd.bos.olapServer2.dataEntities.IMeasureValues
import kd.bos.olapServer2.dataEntities.allValuesIsUndefined
import kd.bos.olapServer2.performanceStatistics.CommandStatisticsItem
import kd.bos.olapServer2.performanceStatistics.StandardCommandStatistics
import kd.bos.olapServer2.storages.gc.RuntimeZipTaskExecutor
import kd.bos.olapServer2.storages.plugins.InputRowWriterCreatingEventArgs
import kd.bos.olapServer2.transactions.WriteTransaction

class BasicInputRowWriter(
    private val cubeWorkspace: CubeWorkspace,
    private val realWorkspace: AbstractCubeWorkspace,
    override val transaction: WriteTransaction?,
    override val strategy: IAddOrUpdateStrategy<IMeasureValues>?,
    private val dataLock: ICubeDataLock?
) : IInputRowWriter, ICubeDataObserverContext, IMutableDictionaryObserver<IDimensionKeys, IMeasureValues> {

    override val undoValues: IMeasureValues?
        get() {
            // Only a TransactionStrategy keeps original values, so this throws whenever no
            // transaction was supplied at construction.
            return (_strategy as? TransactionStrategy)?.originalValues
                ?: throw NotSupportedException("no undovalues because of no transaction")
        }

    override val undoTid: Long
        get() = _undoTid

    override val cubeId: Int

    override val partitionId: Int
        get() = -1

    override val index: Long
        get() = _index

    override val globalIndex: Long
        get() = _index

    override val keyInPartition: IDimensionKeys
        get() = _currentKey

    private var _writeLock: Closeable?
    private var inputRowList: InputRowList
    private var writeCount: Long = 0
    private var validWriteCount: Long = 0
    private var initSegmentIndex: Long = 0
    private val creatingEventArgs: InputRowWriterCreatingEventArgs
    private val _observer: ICubeDataObserver?
    private val _tidMap: IMutableMapLong2Long?
    private val _strategy: IAddOrUpdateStrategy<IMeasureValues>?
    private var _index: Long
    private var _currentKey: IDimensionKeys
    private var _undoTid: Long

    init {
        creatingEventArgs = InputRowWriterCreatingEventArgs(this)
        _tidMap = if (transaction == null) null else realWorkspace.tidMap
        // With a transaction, the caller's strategy is wrapped together with the tid map, so
        // _tidMap must be assigned first; requireNotNull fails if the workspace has none.
        _strategy = if (transaction == null) strategy else TransactionStrategy(strategy, requireNotNull(_tidMap))

        // The write lock is taken before the row list is read, and the 1800-second timeout throws
        // rather than waiting forever.
        _writeLock = dataLock?.getWriteLock(1800, TimeUnit.SECONDS)
        try {
            inputRowList = realWorkspace.inputRowList
            initSegmentIndex = getLastSegmentIndex(inputRowList)
            cubeWorkspace.inputRowWriterCreating(cubeWorkspace.plugins.context, creatingEventArgs)
            _observer = creatingEventArgs.createCubeDataObserver()
        } catch (ex: Throwable) {
            // The lock is released if any setup step fails, because close can never be called on a
            // writer whose constructor threw.
            _writeLock?.close()
            throw ex
        }

        _index = -1
        _currentKey = EmptyDimensionKeys
        cubeId = cubeWorkspace.cubeId
        _undoTid = -1
    }

    private fun getLastSegmentIndex(inputRowList: InputRowList): Long {
        // Rows are grouped in 65536-row segments, so for example 200000 rows gives segment index 3
        // (200000 shr 16).
        return inputRowList.count shr 16
    }

    // every 0x80000 writes, give queued lock waiters a chance
    private fun incrementWriteCount() {
        // writeCount keeps growing across yields when nobody is queued; it is reset only after a
        // real lock hand-off or by force.
        writeCount++
        if (writeCount and 0x7ffffL == 0L) yieldLock()
    }

    private fun yieldLock() {
        inputRowList.flush()
        trySubmitDataZip()
        if (dataLock != null && dataLock.hasQueuedThreads) {
            // The field is nulled before reacquiring, so if the timed acquire throws, close does
            // not release the already released lock again.
            _writeLock?.close()
            _writeLock = null
            _writeLock = dataLock.getWriteLock(1800, TimeUnit.SECONDS)
            // The row list and segment baseline are fetched again because other writers may have
            // changed the workspace while the lock was released.
            inputRowList = realWorkspace.inputRowList
            initSegmentIndex = getLastSegmentIndex(inputRowList)
            StandardCommandStatistics.inc(CommandStatisticsItem.writeCount, writeCount)
            writeCount = 0
        }
    }

    override fun addOrUpdate(key: IDimensionKeys, value: IMeasureValues): Boolean {
        // A negative result marks an existing row that was updated, and a zero or positive one is
        // a new row index. Passing this as the callback only when an observer exists skips onAdded
        // and onUpdated entirely otherwise.
        val updated = inputRowList.addOrUpdate(key, value, _strategy, if (_observer == null) null else this) < 0
        incrementWriteCount()
        return updated
    }

    override fun addOrUpdate4Calc(key: IDimensionKeys, value: IMeasureValues) {
        addOrUpdate(key, value)
    }

    override fun add4Calc(key: IDimensionKeys, values: IMeasureValues) {
        if (_strategy == null || _strategy.canAdd()) {
            val newIndex = inputRowList.add(key, values)
            onAdded(newIndex, key, values)
            incrementWriteCount()
        }
    }

    override fun update4Calc(rowIndex: Long, values: IMeasureValues) {
        val partitionRowIndex = RowIndexUtil.getPartitionRowIndex(rowIndex)
        val realValues: IMeasureValues
        realValues =
            if (_strategy != null && _strategy.supportModifiedValue) _strategy.modifiedValue(
                inputRowList.getMeasureValues(partitionRowIndex), values, partitionRowIndex
            ) else values
        val key = inputRowList.update(partitionRowIndex, realValues)
        onUpdated(partitionRowIndex, key, realValues)
        incrementWriteCount()
    }

    /**
     * Redo replay writes straight to the row list, with no strategy, observer, tid stamping or
     * write counting.
     */
    override fun add4Redo(partitionId: Int, key: IDimensionKeys, values: IMeasureValues) {
        inputRowList.add(key, values)
    }

    override fun update4Redo(partitionId: Int, rowIndex: Long, values: IMeasureValues) {
        inputRowList.update(rowIndex, values)
    }

    override fun getKeyIndex(key: IDimensionKeys): Long {
        incrementWriteCount()
        return inputRowList.getKeyIndex(key)
    }

    override fun onAdded(addIndex: Long, key: IDimensionKeys, value: IMeasureValues) {
        if (_observer == null) return
        setRowTid(addIndex)
        _index = addIndex
        _currentKey = key
        validWriteCount++
        _observer.onAdded(key, value)
    }

    override fun onUpdated(updateIndex: Long, key: IDimensionKeys, value: IMeasureValues) {
        if (_observer == null) return
        setRowTid(updateIndex)
        // The tid is stamped even for an all-undefined update, but the observer and the
        // current-row fields are skipped for it.
        if (!value.allValuesIsUndefined()) {
            _index = updateIndex
            _currentKey = key
            validWriteCount++
            _observer.onUpdated(key, value)
        }
    }

    private fun trySubmitDataZip() {
        val lastSegmentIndex: Long = getLastSegmentIndex(inputRowList)
        if (lastSegmentIndex > initSegmentIndex) {
            // Each segment completed since the baseline becomes one zip task; for example,
            // baseline 3 and current 5 submit 2.
            val taskCount = lastSegmentIndex - initSegmentIndex
            val metadataLock = cubeWorkspace.metadataLock
            realWorkspace.resourcePool.zipTaskExecutor.submit(
                RuntimeZipTaskExecutor.ZipTaskContext(
                    cubeWorkspace.healthReports, realWorkspace.resourcePool, metadataLock,
                    realWorkspace.dataLock
                ), taskCount
            )
            initSegmentIndex = lastSegmentIndex
            inputRowList = realWorkspace.inputRowList
            initSegmentIndex = getLastSegmentIndex(inputRowList)
        }
    }

    override fun force() {
        inputRowList.flush()
        trySubmitDataZip()
        // Observers are flushed only if at least one add or update reached them since the last
        // force.
        if (validWriteCount > 0) {
            _observer?.onForcePartition()
            _observer?.onFlush()
            validWriteCount = 0
        }
        if (writeCount > 0) {
            StandardCommandStatistics.inc(CommandStatisticsItem.writeCount, writeCount)
            writeCount = 0
        }
    }

    override fun close() {
        if (_writeLock != null) _writeLock!!.close()
    }

    private fun setRowTid(index: Long) {
        if (transaction == null) return
        // Long.MIN_VALUE has no positive counterpart, so decoding it as -index - 1 would overflow
        // to Long.MAX_VALUE.
        if (index == Long.MIN_VALUE) return
        // a negative index refers to an existing row, encoded as -(rowIndex + 1)
        val realIndex: Long
        realIndex = if (index < 0) -index - 1 else index
        requireNotNull(_tidMap)
        // The previous tid is kept as undoTid for the observer before the row is stamped with this
        // transaction's version.
        _undoTid = _tidMap.get(realIndex)
        _tidMap.set(realIndex, transaction.version)
    }

    override fun isRowNeedRollback(partitionId: Int, rowIndex: Long, rollbackTid: Long): Boolean {
        requireNotNull(_tidMap)
        return _tidMap.get(rowIndex) == rollbackTid
    }

    override fun rollback(partitionId: Int, rowIndex: Long, undoTid: Long, undoValues: IMeasureValues) {
        requireNotNull(_tidMap)
        val partitionRowIndex: Long = RowIndexUtil.getPartitionRowIndex(rowIndex)
        // Undo values are written back, the old tid is restored, and the observer is told as for
        // an ordinary update, even when the values are all undefined.
        val key = inputRowList.update(partitionRowIndex, undoValues)
        _tidMap.set(partitionRowIndex, undoTid)
        _undoTid = undoTid
        if (_observer != null) {
            _index = partitionRowIndex
            _currentKey = key
            validWriteCount++
            _observer.onUpdated(key, undoValues)
        }
    }
}
