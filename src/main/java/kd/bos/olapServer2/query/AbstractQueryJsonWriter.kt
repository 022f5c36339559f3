/*
 * Base class for writers that stream a query result as JSON to an output stream. Construction
 * reports the calculating phase and wraps the stream in a UTF-8 writer, and subclasses fill the
 * writers slots. writeHead serializes the select metadata followed by the dataValues key, writeRow
 * hands each row to writeCore and counts it, and writeEnd flushes and reports the finishing phase
 * with that count. writeHead requires state to equal 1 and moves it to 2.
 */
package kd.bos.olapServer2.query

import java.io.OutputStream
import java.io.OutputStreamWriter
import java.util.ArrayList

import kd.bos.olapServer2.performanceStatistics.CommandStatisticsItem
import kd.bos.olapServer2.performanceStatistics.StandardCommandStatistics
import kd.bos.olapServer2.selects.ISelectFieldWriter
import kd.bos.olapServer2.tools.JsonHelper
import kd.bos.olapServer2.tools.Res

internal abstract class AbstractQueryJsonWriter<TMetadata, TD, TM>(
    private val selectMetadata: TMetadata,
    protected val dimensions: ArrayList<TD>,
    protected val measures: ArrayList<TM>,
    outputStream: OutputStream
) : IQueryJsonWriter {
    init {
        StandardCommandStatistics.reportTimeState(CommandStatisticsItem.calculating)
    }
    //region fields
    protected var state: Int = 0
    /**
     * One slot per dimension plus one per measure. Every slot must be filled before writeHead, or
     * checkWriter throws.
     */
    protected val writers: Array<ISelectFieldWriter?>
    protected val outputWriter: OutputStreamWriter
    private var _filledWriters: Array<ISelectFieldWriter>? = null
    /**
     * Non-null copy of writers built by checkWriter. Reading it before writeHead has run throws a
     * NullPointerException.
     */
    protected val rowWriters: Array<ISelectFieldWriter>
        get() = _filledWriters!!
    private var selectCount: Long = 0
    //endregion
    companion object {
        /**
         * Written right after the metadata JSON, starting with the platform line separator.
         */
        private val dataValues = System.getProperty("line.separator") + "\"dataValues\":"
    }

    init {
        writers = arrayOfNulls<ISelectFieldWriter>(dimensions.size + measures.size)
        outputWriter = OutputStreamWriter(outputStream, "UTF-8")
    }

    //region private methods
    private fun checkWriter() {
        // Copies writers into a non-null array and throws the resource exception at the first
        // empty slot.
        _filledWriters = Array<ISelectFieldWriter>(writers.size) {
            return@Array writers[it]
                ?: throw Res.getRuntimeException(Res.QueryJsonWriterException_1)
        }
    }
    //endregion

    override fun writeHead() {
        // require throws IllegalArgumentException in any other state, so the head is written at
        // most once per state 1.
        require(state == 1)

        checkWriter()

        val json = JsonHelper.mapper.writeValueAsString(selectMetadata)
        outputWriter.write(json)
        outputWriter.write(dataValues)

        state = 2
    }

    override fun writeRow() {
        writeCore()
        ++selectCount
    }

    protected abstract fun writeCore()

    /**
     * Returns the first index whose element satisfies findFun, or throws the resource
     * IndexOutOfBoundsException when none does. filter tests every element before the first is
     * taken. For example, [a, b, c] with a match only at b yields 1.
     */
    protected fun <E> getIndex(list: ArrayList<E>, findFun: (E) -> Boolean): Int {
        return list
            .indices
            .filter {
                return@filter findFun(list[it])
            }
            .firstOrNull()?.also {
                return@getIndex it
            }
            ?: throw Res.getIndexOutOfBoundsException(Res.CommonException_3)
    }

    /**
     * Flushes but does not close outputWriter. The count added equals the number of writeRow
     * calls.
     */
    override fun writeEnd() {
        outputWriter.flush()
        StandardCommandStatistics.reportTimeState(CommandStatisticsItem.finishing)
        StandardCommandStatistics.inc(CommandStatisticsItem.selectOutputCount, selectCount)
    }
}
