/*
 * Saves the records of a save command into a cube workspace. Each record is an array that holds
 * the measure values first and then the values of the listed dimensions. Records come from an
 * iterator, or from a reader parsed by one of three iterator classes chosen by the command's
 * version. The constructor checks the dimension layout, and `write` then fills one shared
 * `InputRow` per record and runs the dynamic-storage and valid-data filters on it. Rows that pass
 * both filters go to a writer whose strategy either overwrites values or adds increments to them.
 */
package kd.bos.olapServer2.storages

import java.io.BufferedReader
import java.io.Reader
import java.io.StringReader

import kd.bos.olapServer.grammar.DragonEngine
import kd.bos.olapServer2.collections.IAddOrUpdateStrategy
import kd.bos.olapServer2.collections.NumberToElementMap
import kd.bos.olapServer2.common.CancellableToken
import kd.bos.olapServer2.common.NotSupportedException
import kd.bos.olapServer2.common.ParallelTaskManager
import kd.bos.olapServer2.common.dynamicCalcEnabled
import kd.bos.olapServer2.common.undefined
import kd.bos.olapServer2.computingEngine.AggShieldRuleFilterBuilder
import kd.bos.olapServer2.computingEngine.AlwaysTrueDimensionKeysFilter
import kd.bos.olapServer2.computingEngine.IDimensionKeysFilter
import kd.bos.olapServer2.computingEngine.StoredFilter
import kd.bos.olapServer2.dataEntities.IMeasureValues
import kd.bos.olapServer2.dataEntities.InputRow
import kd.bos.olapServer2.dataSources.ArrayJsonReader
import kd.bos.olapServer2.dataSources.IntStringPair
import kd.bos.olapServer2.dataSources.SaveCommandInfo
import kd.bos.olapServer2.dataSources.SaveCommandInfoV1
import kd.bos.olapServer2.dataSources.SaveCommandInfoV2
import kd.bos.olapServer2.metadata.Cube
import kd.bos.olapServer2.metadata.Dimension
import kd.bos.olapServer2.metadata.Measure
import kd.bos.olapServer2.metadata.Member
import kd.bos.olapServer2.metadata.OlapDataTypes
import kd.bos.olapServer2.performanceStatistics.CommandStatisticsItem
import kd.bos.olapServer2.performanceStatistics.StandardCommandStatistics
import kd.bos.olapServer2.tools.Res
import kd.bos.olapServer2.transactions.WriteTransaction

/**
 * Call `write` once after construction. The single `row` is reused for every record and is also
 * changed by the strategy during updates.
 */
class SaveCommandExecutor(private val cubeWorkspace: CubeWorkspace,
                          private val saveCommandInfo: SaveCommandInfo,
                          private val dataValuesList: Iterator<Array<Any?>>,
                          private val transaction: WriteTransaction? = null) {


    /**
     * Overwrite strategy used when the command is not incremental.
     */
    private class SaveStrategy(private val row: InputRow, private val meaArray: Array<Measure>) : IAddOrUpdateStrategy<IMeasureValues> {

        /**
         * A new cell is created only if at least one of the command's measures holds a value that
         * is neither undefined nor null. A record whose measures are all null adds nothing.
         */
        override fun canAdd(): Boolean {
            for (mea: Measure in meaArray) {
                val value = row.values.get(mea.position)
                if (value != undefined && value != null) {
                    return true
                }
            }
            return false
        }

        override val supportModifiedValue: Boolean get() {
            return true
        }

        /**
         * Changes the shared row, not `current`. Each measure whose incoming value equals the
         * stored one is set back to undefined there.
         */
        override fun modifiedValue(current: IMeasureValues, newValue: IMeasureValues, rowIndex: Long): IMeasureValues {
            for (mea: Measure in meaArray) {
                val i = mea.position
                val v = newValue.get(i)
                if (v != undefined) {
                    val cv: Any? = current.get(i)
                    if (DragonEngine.valueEquals(v, cv)) {
                        // 若计算后的值与现值相同，不保存
                        row.setMeasureValue(i, undefined)
                    }
                }
            }
            return newValue
        }
    }

    /**
     * Increment strategy: the incoming values are added to what is already stored.
     */
    private class IncrementStrategy(private val row: InputRow,
                                    private val meaArray: Array<Measure>,
                                    measureCount: Int) : IAddOrUpdateStrategy<IMeasureValues> {

        /**
         * A new cell is created only if some measure carries a non-default value, so a record of
         * only default values creates nothing.
         */
        override fun canAdd(): Boolean {
            for (mea: Measure in meaArray) {
                val value = row.values.get(mea.position)
                if (!DragonEngine.isDefaultValue(value)) {
                    return true
                }
            }
            return false
        }

        override val supportModifiedValue: Boolean get() {
            return true
        }

        /**
         * Each measure becomes current plus incoming, for example 5 and 3 give 8. If the incoming
         * value is undefined or a default value, the measure becomes undefined instead. The result
         * is the shared row's values, not `newValue`.
         */
        override fun modifiedValue(current: IMeasureValues, newValue: IMeasureValues, rowIndex: Long): IMeasureValues {
            for (mea: Measure in meaArray) {
                val i = mea.position
                val v = newValue.get(i)
                val nv = if ((v != undefined) && !DragonEngine.isDefaultValue(v)) {
                    DragonEngine.add(current.get(i), v)
                } else {
                    undefined
                }
                row.setMeasureValue(i, nv)
            }
            return row.values
        }
    }

    /**
     * Builds the record iterator from the reader; the format is picked by the runtime type of
     * `saveCommandInfo`.
     */
    constructor(cubeWorkspace: CubeWorkspace,
                saveCommandInfo: SaveCommandInfo,
                reader: BufferedReader,
                transaction: WriteTransaction? = null)
            : this(cubeWorkspace, saveCommandInfo, createDataValuesIterator(cubeWorkspace.metadata, saveCommandInfo, reader), transaction)

    /**
     * Fixed-dimension members are set on this row once in `init` and are never overwritten; the
     * listed dimensions and the measures are replaced for every record.
     */
    private val row = InputRow(cubeWorkspace.metadata)
    private val dimSize = saveCommandInfo.dimensions.size
    private val dims = cubeWorkspace.metadata.dimensions
    private val allDimSize = dims.count
    /**
     * The index order matches `saveCommandInfo.dimensions` and the order of the dimension values
     * that follow the measures in each record.
     */
    private val dimArray = Array(dimSize) { i: Int -> dims[saveCommandInfo.dimensions[i]] }

    private val measureSize = saveCommandInfo.measures.size
    private val meas = cubeWorkspace.metadata.measures
    private val meaArray = Array(measureSize) { i: Int -> meas[saveCommandInfo.measures[i]] }

    /**
     * Null when dynamic calculation is off, and then every row counts as storable.
     */
    private val storedFilter: StoredFilter?
    private val validFilter : IDimensionKeysFilter
    /**
     * Created on first use, with one map per listed dimension.
     */
    private var numberToMemberMaps: Array<NumberToElementMap<Member>>? = null

    /**
     * Every cube dimension must appear exactly once, either as fixed or as listed. For example, a
     * cube with 4 dimensions accepts 1 fixed plus 3 listed, but 1 plus 2 fails the count check,
     * and a name given twice fails the duplicate check.
     */
    init {
        if (0 >= measureSize) {
            throw Res.getRuntimeException(Res.SaveCommandExecutorException_1)
        }

        val dimSet = HashSet<Dimension>()
        val builder = AggShieldRuleFilterBuilder(cubeWorkspace.metadata)
        for (fixDim in saveCommandInfo.fixedDimensions) {
            val dimName = fixDim.name
            val dim = dims[dimName]
            // Fixed dimensions are passed to the filter builder together with their member, while
            // listed dimensions are passed without one.
            val mem : Member = dim.members[fixDim.value]
            if (!dimSet.add(dim)) {
                throw Res.getRuntimeException(Res.SaveCommandExecutorException_2, dimName)
            }
            builder.scanForSave(dim, mem)
            row.setDimensionValue(dimName, fixDim.value)
        }
        for (dimName in saveCommandInfo.dimensions) {
            if (!dimSet.add(dims[dimName])) {
                throw Res.getRuntimeException(Res.SaveCommandExecutorException_3, dimName)
            }
            builder.scanForSave(dims[dimName])
        }

        if (dimSet.size != allDimSize) {
            throw Res.getRuntimeException(Res.SaveCommandExecutorException_4, allDimSize)
        }

        this.storedFilter = if (dynamicCalcEnabled) builder.storedFilter else null
        this.validFilter = cubeWorkspace.metadata.validDataRules.validFilter
    }

    /**
     * Resolves numeric dimension codes to members, and each map looks up names through its
     * dimension's members.
     */
    private fun getNumberToMemberMap(dimIndex: Int): NumberToElementMap<Member> {
        if (numberToMemberMaps == null) {
            numberToMemberMaps = Array(dimSize) { i ->
                val dim = dimArray[i]
                NumberToElementMap<Member> { name -> dim.members[name] }
            }
        }
        return numberToMemberMaps!![dimIndex]
    }

    private var _resultCount = 0L;

    /**
     * Processes records until the input ends or the cancellation token stops it. The `finally`
     * block forces pending writes even when a record throws.
     */
    fun write() {
        StandardCommandStatistics.reportTimeState(CommandStatisticsItem.writing)
        val saveStrategy: IAddOrUpdateStrategy<IMeasureValues> = if (saveCommandInfo.isIncrement) IncrementStrategy(row, meaArray, meas.count) else SaveStrategy(row, meaArray)

        cubeWorkspace.createWriter(saveStrategy, transaction).use { writer ->
            try {
                val continueToken = CancellableToken.continueToken

                for (values in dataValuesList) {
                    if (!continueToken.canContinue()) {
                        break
                    }

                    // For example, 2 listed dimensions and 3 measures need exactly 5 values per
                    // record.
                    if (dimSize + measureSize != values.size) {
                        throw Res.getRuntimeException(Res.SaveCommandExecutorException_5, dimSize, measureSize, values.size)
                    }

                    for (i in 0 until measureSize) {
                        row.setMeasureValue(meaArray[i], values[i])
                    }
                    for (i in 0 until dimSize) {
                        val dim: Dimension = dimArray[i]
                        // A dimension value may be a numeric code, a code paired with a name, a
                        // member name, or a `Member`; any other type throws.
                        when (val d: Any? = values[measureSize + i]) {
                            is Int -> row.setDimensionValue(dim, getNumberToMemberMap(i).map(d))

                            is IntStringPair -> row.setDimensionValue(dim, getNumberToMemberMap(i).map(d.number, d.value))

                            is String -> row.setDimensionValue(dim, dim.members[d])

                            is Member -> row.setDimensionValue(dim, d)

                            else -> throw NotSupportedException()
                        }
                    }

                    // Outcomes: a stored and valid row is written and counted. A stored but
                    // invalid row throws if invalid data is disallowed, and is otherwise skipped.
                    // A row outside the stored region throws if dynamic data is disallowed.
                    // Otherwise it throws only if it is invalid and invalid data is disallowed;
                    // any other such row is skipped.
                    val dynamic : Boolean = storedFilter == null || storedFilter.match(row.keys)
                    val valid = validFilter === AlwaysTrueDimensionKeysFilter || validFilter.match(row.keys)
                    if (dynamic) {
                        if (valid) {
                            writer.addOrUpdate(row.keys, row.values)
                            _resultCount++
                        }
                        else if (saveCommandInfo.disallowInvalidData) {
                            // 无效禁存
                            throw Res.getRuntimeException(Res.SaveCommandExecutorException_9, row)
                        }
                        else {
                            // 无效并不禁存，什么都不用做
                        }
                    }
                    else {
                        // 动态数据禁存
                        if (saveCommandInfo.disallowDynamicData) {
                            throw Res.getRuntimeException(Res.SaveCommandExecutorException_8, row)
                        }
                        else if (!valid) {
                            // 无效禁存
                            if (saveCommandInfo.disallowInvalidData) {
                                throw Res.getRuntimeException(Res.SaveCommandExecutorException_9, row)
                            }
                            else {
                                // 无效并不禁存，什么都不用做
                            }
                        }
                    }
                }
            } finally {
                // 保险起见, 把未完成的保存数据确认提交
                ParallelTaskManager.begin().use { writer.force() }
            }
        }
        // Reached only when no record threw.
        StandardCommandStatistics.reportTimeState(CommandStatisticsItem.finishing)
    }

    /**
     * One JSON record per text line. `hasNext` reads the line, so it must be called exactly once
     * before each `next`; a second call skips a line.
     */
    private class DataValuesIteratorV1(private val br: BufferedReader, private val valueTypes: Array<OlapDataTypes>) : Iterator<Array<Any?>> {

        /**
         * The same array is returned for every record and is overwritten on each read.
         */
        private val values = arrayOfNulls<Any>(valueTypes.size)

        private var line: String? = null

        override fun hasNext(): Boolean {
            line = br.readLine()
            return line != null
        }

        override fun next(): Array<Any?> {
            val line = this.line
            try {
                StringReader(line!!).use { sr ->
                    //cut {"dataValues":
                    val p: Int = line.indexOf("{\"dataValues\":")
                    if (p >= 0) {
                        // 14 is the length of the prefix searched for above, so parsing starts
                        // right after it.
                        sr.skip((p + 14).toLong())
                    }

                    val reader = ArrayJsonReader(valueTypes, sr, 1)
                    if (reader.next()) {
                        reader.read(values)
                    }
                }
                return this.values
            } catch (e: Exception) {
                // The error message includes the raw line that failed.
                throw Res.getRuntimeException(Res.SaveCommandExecutorException_6, e, line, e.message)
            }
        }

    }

    /**
     * Parses the whole stream with one reader. The reading happens in `hasNext`, and `next` only
     * returns the shared array.
     */
    private class DataValuesIteratorV2(br: Reader, valueTypes: Array<OlapDataTypes>) : Iterator<Array<Any?>> {

        private var reader = ArrayJsonReader(valueTypes, br, 1)

        private val values = arrayOfNulls<Any>(valueTypes.size)

        private var lineCount = 0

        override fun hasNext(): Boolean {
            try {
                lineCount++
                return if (reader.next()) {
                    reader.read(values)
                } else {
                    false
                }
            } catch (e: Exception) {
                // `lineCount - 1` is the zero-based index of the record that failed.
                throw RuntimeException(Res.format(Res.SaveCommandExecutorException_6, lineCount - 1, e.message), e)
            }
        }

        override fun next(): Array<Any?> {
            return this.values
        }
    }

    /**
     * Same as V2, except the reader is built without the extra argument and errors go through
     * `Res.getRuntimeException`.
     */
    private class DataValuesIteratorV3(br: Reader, valueTypes: Array<OlapDataTypes>) : Iterator<Array<Any?>> {

        private var reader = ArrayJsonReader(valueTypes, br)

        private val values = arrayOfNulls<Any>(valueTypes.size)

        private var lineCount = 0

        override fun hasNext(): Boolean {
            try {
                lineCount++
                return if (reader.next()) {
                    reader.read(values)
                } else {
                    false
                }
            } catch (e: Exception) {
                throw Res.getRuntimeException(Res.SaveCommandExecutorException_6, e, lineCount - 1, e.message)
            }
        }

        override fun next(): Array<Any?> {
            return this.values
        }
    }

    companion object {
        /**
         * Measure columns take their measure's data type and all dimension columns are strings,
         * matching the record layout. For example, 2 measures and 3 dimensions give [type1, type2,
         * string, string, string].
         */
        private fun getDataTypes(cmd: SaveCommandInfo, cube: Cube): Array<OlapDataTypes> {
            val meas = cube.measures
            val measureSize = cmd.measures.size
            return Array(measureSize + cmd.dimensions.size) { i ->
                if (i < measureSize) {
                    val mea = meas[cmd.measures[i]]
                    mea.dataType
                } else {
                    OlapDataTypes.string
                }
            }
        }

        /**
         * V1 commands use the line format, V2 uses the V2 stream reader, and any other type falls
         * back to V3.
         */
        private fun createDataValuesIterator(cube: Cube, saveCommandInfo: SaveCommandInfo, br: BufferedReader): Iterator<Array<Any?>> {

            val valueTypes = getDataTypes(saveCommandInfo, cube);
            return when (saveCommandInfo) {
                is SaveCommandInfoV1 -> DataValuesIteratorV1(br, valueTypes)
                is SaveCommandInfoV2 -> DataValuesIteratorV2(br, valueTypes)
                else -> DataValuesIteratorV3(br, valueTypes)
            }
        }
    }
}
