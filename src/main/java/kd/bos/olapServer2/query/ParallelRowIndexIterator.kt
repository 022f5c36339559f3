/*
 * Hands out row indexes to one consumer by repeatedly claiming a range from a Spliterator that
 * other iterators may share, then iterating only the rows inside that range. next() drains the
 * current range's iterator and asks getNextRange for another range only once it is exhausted.
 * getNextRange builds each range iterator in one of two ways: from the filter plan's index scanner
 * and bitmap, ANDed with the valid-row bitmap when one is given, or from the valid-row bitmap
 * alone. Forecasting-load events of the current range iterator are re-raised with this iterator as
 * sender.
 */
package kd.bos.olapServer2.query

import kd.bos.olapServer2.collections.IImmutableBitmap
import kd.bos.olapServer2.collections.IIndexScanner
import kd.bos.olapServer2.common.EventHandlerList
import kd.bos.olapServer2.common.bitCountToLongCount

/**
 * 范围分片并行读行索引器
 *
 * @property res 资源容器
 * @property sharedRangeSpliterator 并行范围分片拆分器
 * @property rootNode 执行计划的根任务节点（可能为空）
 * @property validBitmap 有效数据的位图（可能为空）
 * @property forecastingLoading 预测加载行索引范围事件
 */
class ParallelRowIndexIterator(
    private val res: IBitmapResourceContainer,
    private val sharedRangeSpliterator: Spliterator,
    private val rootNode: QueryExecutionPlan.ITaskNode?,
    private val validBitmap: IImmutableBitmap? = null
) : IRowIndexIterator, IPossibleRowIndexIterator {
    /**
     * Null until the first filtered range; getNextRange sets it together with _bitmap and then
     * reuses both for every later range of this instance.
     */
    private var _indexScanner: IIndexScanner? = null
    private var _bitmap: IImmutableBitmap? = null
    override val forecastingLoading = EventHandlerList<IPossibleRowIndexIterator, ForecastingLoadingRowIndexesEventArgs>()
    //子分片的预测读事件转发
    private fun onRangeForecastingLoading(sender: IPossibleRowIndexIterator, e: ForecastingLoadingRowIndexesEventArgs) {
        forecastingLoading.invoke(this, e)
    }
    private var _currentItr: IRowIndexIterator = IRowIndexIterator.Empty

    override val current: Long
        get() = _currentItr.current

    override fun next(): Boolean {
        //先继续遍历当前分片
        if (_currentItr.next()) {
            return true
        }
        // 遍历分片
        var currentItr = getNextRange()
        // Keeps claiming ranges past those that contain no matching row; an Empty result means the
        // spliterator has no ranges left, so iteration ends.
        while (currentItr != IRowIndexIterator.Empty) {
            if (currentItr.next())
                return true
            else
                currentItr = getNextRange()
        }
        return false
    }

    /**
     * 获取下一个范围
     */
    private fun getNextRange(): IRowIndexIterator {
        // 解除预测读响应
        (_currentItr as? IPossibleRowIndexIterator)?.forecastingLoading?.minusAssign(this::onRangeForecastingLoading)
        //调用共享范围分片器切割器接口
        val currentRange = sharedRangeSpliterator.nextRange()
        val currentItr: IRowIndexIterator
        //分片遍历结束
        if (currentRange.count == 0L) {
            currentItr = IRowIndexIterator.Empty
        } else {
            currentItr = if (rootNode != null) {
                //索引扫描器与位图只创建一次，各分片共用
                var indexScanner = _indexScanner
                var bitmap = _bitmap
                if (indexScanner == null || bitmap == null) {
                    indexScanner = rootNode.createIndexScanner(res).also { _indexScanner = it }
                    bitmap = rootNode.createBitmap(res).also { _bitmap = it }
                }
                // With a filter the plan builds the spliterator over bitmap words, so start and
                // count are word positions and go straight to the scanner.
                val rangeIndexes = IndexIterator(indexScanner, currentRange.start, currentRange.count)
                val andBitmap = if (validBitmap == null) bitmap else ImmutableAndBitmap2(bitmap, validBitmap)
                RowIndexIterator(ValidValueIterator(andBitmap, rangeIndexes))
            } else {
                // Reached only without a filter, where the spliterator counts rows; the plan
                // serves the all-valid, no-filter case with AllRowParallelIndexIterator, so this
                // branch reads a concrete valid bitmap.
                require(validBitmap !is AllValidQueryBitmap)
                // The range counts rows, the bitmap words: each word is read by the range holding
                // its first row, so start 100 with count 50 reads word 2 (rows 128 until 192).
                RowIndexIterator(validBitmap!!.getValidValues(currentRange.start.bitCountToLongCount() until (currentRange.start + currentRange.count).bitCountToLongCount()))
            }
        }
        //分片迭代器订阅预测读事件
        (currentItr as? IPossibleRowIndexIterator)?.forecastingLoading?.plusAssign(this::onRangeForecastingLoading)
        // Stored so that next() continues from this range and the following getNextRange can
        // unsubscribe it.
        _currentItr = currentItr
        return currentItr
    }
}
