/*
 * Routes writes of dimension keys and measure values to the partition each key maps to, and keeps
 * one partition's input row list open at a time. Every write goes through getSubInputRowList. When
 * the partition changes, it flushes the old list, releases its lock and, if withLock is set, takes
 * a write lock on the new partition. Flushing adds up write counts, tells the data observer, and
 * submits zip tasks for segments added since the list was opened. Under a transaction, each
 * partition's tid map records the version that last touched each row, and rollback uses it to
 * restore undo values; force flushes pending rows, while close only releases the held lock.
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
import kd.bos.olapServer2.metadata.Cube
import kd.bos.olapServer2.metadata.EmptyPartitionItem
import kd.bos.olapServer2.metadata.IPartitionItem
import kd.bos.olapServer2.performanceStatistics.CommandStatisticsItem
import kd.bos.olapServer2.performanceStatistics.StandardCommandStatistics
import kd.bos.olapServer2.storages.gc.RuntimeZipTaskExecutor
import kd.bos.olapServer2.storages.plugins.InputRowWriterCreatingEventArgs
import kd.bos.olapServer2.transactions.WriteTransaction

/**
 * Also acts as the observer context, so partitionId, index, keyInPartition and undoTid describe
 * the most recently written row.
 */
internal class PartitionInputRowWriter(
	private val cubeWorkspace:CubeWorkspace
	,override val transaction:WriteTransaction?
	,override val strategy: IAddOrUpdateStrategy<IMeasureValues>?
	,private val subCubeWorkspaces: IPartitionCubeWorkspaceCollection<PartitionCubeWorkspace>
	,val withLock:Boolean):IInputRowWriter,ICubeDataObserverContext,IMutableDictionaryObserver<IDimensionKeys,IMeasureValues>  {
	private val creatingEventArgs= InputRowWriterCreatingEventArgs(this);
	private var _lockTime:Long=0L

	private inline val metadata:Cube get()=cubeWorkspace.metadata

	private var currentLock:Closeable?=null
	private var currentInputRowList:InputRowList?=null
	private var currentPartition:PartitionCubeWorkspace?=null
	/**
	 * Segment index of the row list when it was opened or refreshed; flush compares against it to
	 * count new segments.
	 */
	private var currentPartitionInitSegmentIndex:Long=0L
	//当前分区位置
	private var currentPartitionPosition:Int=-1
	//当前分区的分区项

	private var currentPartitionItem:IPartitionItem= EmptyPartitionItem
	//上次字典输入的标记key
	private var currentMarkKey=MarkDimensionKeys(metadata, EmptyDimensionKeys)
	/**
	 * On each refresh inside a transaction, this is replaced by a new TransactionStrategy wrapping
	 * strategy and the partition's tid map.
	 */
	private var currentStrategy: IAddOrUpdateStrategy<IMeasureValues>?= strategy

	init{
		cubeWorkspace.inputRowWriterCreating(cubeWorkspace.plugins.context, creatingEventArgs)
	}
	/**
	 * Must come after the init block, since Kotlin runs initializers in declaration order and
	 * plugins have to handle creatingEventArgs before the observer is created.
	 */
	private val dataObserver:ICubeDataObserver? = creatingEventArgs.createCubeDataObserver()

	private var currentTidMap:IMutableMapLong2Long?=null
	//当前分区已经写入多少的数据
	private var partitionWriteCount:Long=0L
	//已经写入多少了数据
	private var writeCount:Long=0L
	/**
	 * Counts writes reported to the observer since the last flush; a non-zero value at flush sets
	 * hasValidWrite.
	 */
	private var partitionValidWriteCount:Long=0L
	private var hasValidWrite=false
	/**
	 * Row index last reported to the observer, or -1 before any report.
	 */
	private var _index:Long=-1L
	private var _undoTid:Long=-1L

	/**
	 * Overload for callers that have already computed the partition position, so the key is not
	 * mapped twice.
	 */
	private fun getSubInputRowList(key: IDimensionKeys, partitionPosition: Int): InputRowList {
		val inputRowList = getSubInputRowList(partitionPosition)
		currentMarkKey.baseKeys=key
		return inputRowList
	}
	/**
	 * 获取key所在分区的InputRowList，并设置当前的标记key
	 */
	private fun getSubInputRowList(key: IDimensionKeys): InputRowList {
		val partitionPosition=metadata.partition.getPartitionPosition(key)
		val inputRowList = getSubInputRowList(partitionPosition)//同样存在不同分区的问题，要切换
		currentMarkKey.baseKeys=key
		return inputRowList
	}

	private fun getSubInputRowList(partitionPosition:Int): InputRowList {
		var inputRowList=currentInputRowList
		val cp=this.currentPartition
		val result= if(cp== null || partitionPosition!=this.currentPartitionPosition ||inputRowList==null){
			//当前分区不同或尚未打开，则切换分区并加锁
			switchInputRowList(partitionPosition)
		}else if(partitionWriteCount>= 524287L) {
			if (cp.dataLock.hasQueuedThreads) {
				switchInputRowList(partitionPosition)
			} else {
				flushCurrentInputRowList()
				refreshInputRowList(cp)
			}
		}else{
			inputRowList
		}
		return result
	}

	private fun getLastSegmentIndex(inputRowList: InputRowList):Long{
		// Segments hold 65536 rows, so a count of 200000 gives index 3.
		return inputRowList.count shr 16
	}
	private fun switchInputRowList(partitionPosition:Int):InputRowList{
		val cp=switchLock(partitionPosition)
		currentPartition=cp
		currentPartitionPosition=partitionPosition
		// The mark key is rebuilt against the new partition's metadata, which drops the previous
		// base key.
		currentMarkKey=MarkDimensionKeys(cp.metadata,EmptyDimensionKeys)
		currentPartitionItem = cp.partitionItem
		return refreshInputRowList(cp)
	}

	private fun refreshInputRowList(cpw:PartitionCubeWorkspace):InputRowList{
		val inputRowList=cpw.inputRowList
		currentInputRowList=inputRowList
		// Taking the segment index here means only segments written after this point are zipped.
		currentPartitionInitSegmentIndex=getLastSegmentIndex(inputRowList)
		if(transaction!=null){
			currentTidMap=cpw.tidMap
			currentStrategy= TransactionStrategy(strategy,requireNotNull(currentTidMap))
		}
		return inputRowList
	}

	private fun flushCurrentInputRowList(){
		currentInputRowList?.let {
			it.flush()
			if(partitionWriteCount>0) {
				// Write counters are folded into totals and reset only when something was written
				// since the last flush.
				writeCount+=partitionWriteCount
				if(partitionValidWriteCount>0){
					hasValidWrite=true
					dataObserver?.onForcePartition()
					partitionValidWriteCount=0L
				}
				StandardCommandStatistics.inc(CommandStatisticsItem.writeCount, partitionWriteCount)
				partitionWriteCount = 0L
			}
			val lastIndex=getLastSegmentIndex(it)
			// Example: opened at segment 3 and now at segment 5, so 2 zip tasks are submitted.
			if(lastIndex>currentPartitionInitSegmentIndex){
				submitDataZip(lastIndex-currentPartitionInitSegmentIndex)
			}
		}
	}

	private fun switchLock(index:Int):PartitionCubeWorkspace{
		// Flushing happens before the old lock is closed so buffered rows are written while it is
		// still held.
		flushCurrentInputRowList()
		currentLock?.close()
		val cw=subCubeWorkspaces.getOrCreate(index)
		if(this.withLock){
			val startTime=System.nanoTime()
			// Waits at most 30 minutes; the time spent waiting is added to _lockTime in
			// nanoseconds.
			currentLock=cw.dataLock.getWriteLock(60*30,TimeUnit.SECONDS)
			_lockTime+=System.nanoTime()-startTime
		}
		return cw
	}

	override fun addOrUpdate(key: IDimensionKeys, value: IMeasureValues): Boolean {
		val inputRowList=getSubInputRowList(key)
		// A negative result from the row list is returned as true; this writer is passed as
		// observer only when a data observer exists.
		val updated=inputRowList.addOrUpdate(currentMarkKey,value,currentStrategy,if(dataObserver==null) null else this)<0
		partitionWriteCount++
		return updated
	}

	override fun addOrUpdate4Calc(key: IDimensionKeys, value: IMeasureValues) {
		addOrUpdate(key,value)
	}

	override fun add4Calc(key: IDimensionKeys,  values: IMeasureValues) {
		// Proceeds when there is no strategy or the strategy allows adding.
		if(currentStrategy?.canAdd()!=false) {
			val index = getSubInputRowList(key).add(currentMarkKey, values)
			onAdded(index, key, values)
			partitionWriteCount++
		}
	}

	override fun update4Calc(rowIndex: Long, values: IMeasureValues) {
		// rowIndex packs the partition position and the in-partition index together.
		val current=RowIndexUtil.getPartitionRowIndex(rowIndex)
		val inputRowList=getSubInputRowList(RowIndexUtil.getPartitionPosition(rowIndex))
		val cs=currentStrategy
		val nv= if(cs!=null && cs.supportModifiedValue) {
			cs.modifiedValue(inputRowList.getMeasureValues(current), values,current)
		}else values
		val key=inputRowList.update(current, nv)
		// The key stored in the row is wrapped with the partition item before it is reported to
		// the observer.
		currentMarkKey.baseKeys= UnMarkDimensionKeys(cubeWorkspace.metadata,currentPartitionItem,key)
		onUpdated(current, currentMarkKey.baseKeys, nv)
		partitionWriteCount++
	}


	/**
	 * Redo writes skip the strategy, the counters and the observer.
	 */
	override fun add4Redo(partitionId:Int, key: IDimensionKeys, values: IMeasureValues) {
		getSubInputRowList(partitionId).add(key, values)
	}

	override fun update4Redo(partitionId:Int, rowIndex: Long, values: IMeasureValues) {
		getSubInputRowList(partitionId).update(rowIndex,values)
	}

	override fun getKeyIndex(key: IDimensionKeys): Long {
		partitionWriteCount++
		val partitionPosition=metadata.partition.getPartitionPosition(key)
		// Returns a global index that combines the partition position with the in-partition index.
		return RowIndexUtil.getRowIndex(partitionPosition,getSubInputRowList(key,partitionPosition).getKeyIndex(currentMarkKey))
	}


	override fun onAdded(addIndex:Long,key: IDimensionKeys, value: IMeasureValues) {
		dataObserver?.let{
			setRowTid(addIndex)
			_index=addIndex
			it.onAdded(currentMarkKey.baseKeys,value)
			partitionValidWriteCount++
		}
	}

	/**
	 * The row's tid is recorded even when every value is undefined, but the observer is notified
	 * only when some value is defined.
	 */
	override fun onUpdated(updateIndex:Long,key: IDimensionKeys, value: IMeasureValues) {
		dataObserver?.let{
			setRowTid(updateIndex)
			if(!value.allValuesIsUndefined()){
				_index=updateIndex
				it.onUpdated(currentMarkKey.baseKeys, value)
				partitionValidWriteCount++
			}
		}
	}

	override val cubeId: Int get() {
		return cubeWorkspace.cubeId
	}

	override val partitionId: Int get() {
		return currentPartitionPosition
	}

	override val index: Long get() {
		return _index
	}

	override val globalIndex: Long get()=RowIndexUtil.getRowIndex(currentPartitionPosition, _index)

	override val keyInPartition: IDimensionKeys get() {
		return currentMarkKey
	}

	/**
	 * Zip tasks carry both the metadata lock and the partition's data lock.
	 */
	private fun submitDataZip(taskCount:Long){
		val metadataLock=cubeWorkspace.metadataLock
		currentPartition?.let {
			val ctx= RuntimeZipTaskExecutor.ZipTaskContext(cubeWorkspace.healthReports,it.resourcePool,metadataLock,it.dataLock)
			it.resourcePool.zipTaskExecutor.submit(ctx,taskCount)
		}
	}

	override fun force() {
		// Refreshing after the flush resets the segment baseline and the transaction strategy
		// while keeping the lock.
		flushCurrentInputRowList()
		currentPartition?.let {
			refreshInputRowList(it)
		}
		if(hasValidWrite) {
			dataObserver?.onFlush()
		}
	}

	override fun close() {
		// Nothing is flushed here, so pending rows need force first.
		currentLock?.close()
	}
	private fun setRowTid(index:Long){
		val writeTransaction=transaction?:return
		// Long.MIN_VALUE marks no row; a negative index n refers to row -n-1, so -4 becomes 3.
		if(index!=Long.MIN_VALUE) {
			val i=if(index<0) -index-1 else index
			val tidMap=currentTidMap!!
			// The previous tid is kept as the undo tid before the current transaction version
			// overwrites it.
			_undoTid=tidMap.get(i)
			tidMap.set(i, writeTransaction.version)
		}
	}
	override fun isRowNeedRollback(partitionId: Int, rowIndex: Long, rollbackTid: Long): Boolean {
		// Called only to switch to the partition, so currentTidMap points at its tid map.
		getSubInputRowList(partitionId)
		return currentTidMap!!.get(rowIndex)==rollbackTid
	}

	override fun rollback(partitionId: Int, rowIndex: Long, undoTid:Long, undoValues: IMeasureValues) {
		val key= getSubInputRowList(partitionId).update(rowIndex,undoValues)
		currentMarkKey.baseKeys= UnMarkDimensionKeys(cubeWorkspace.metadata,currentPartitionItem,key)
		// The row's tid goes back to undoTid, reversing setRowTid.
		currentTidMap!!.set(rowIndex, undoTid)
		_undoTid=undoTid
		dataObserver?.let{
			_index=rowIndex
			it.onUpdated(currentMarkKey.baseKeys,undoValues)
			partitionValidWriteCount++
		}
	}

	override val undoTid: Long get()=_undoTid

	override val undoValues: IMeasureValues? get() {
		// Throws unless a transaction installed a TransactionStrategy.
		return (currentStrategy as? TransactionStrategy)?.originalValues?:throw  NotSupportedException("no undovalues because of no transaction")
	}
}
