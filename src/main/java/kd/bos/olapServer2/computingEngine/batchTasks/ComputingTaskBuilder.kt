/*
 * Turns a computing command's expression items into computing units on a ComputingLevel, then runs
 * them in a ComputingWorkspace and copies the results into the main cube. The constructor looks up
 * the main dimension and measure by name and builds the JS and Dragon lambda parsers on one shared
 * parse context. run first calls initTaskBuilder, which sorts each item into a multi-dimension
 * aggregation, a plain aggregation or a parsed lambda unit. Items whose target reaches a filtered
 * dimension are rejected. A state field follows progress from 0 to 3, and close releases the
 * linked cubes and the workspace, which run does itself through use.
 */
package kd.bos.olapServer2.computingEngine.batchTasks

import java.io.Closeable
import kd.bos.olapServer2.computingEngine.AggComputingUnit
import kd.bos.olapServer2.computingEngine.ComputeMode
import kd.bos.olapServer2.computingEngine.ComputingLevel
import kd.bos.olapServer2.computingEngine.DragonLambdaExpressionParser
import kd.bos.olapServer2.computingEngine.ExpressionComputingUnit
import kd.bos.olapServer2.computingEngine.JsLambdaExpressionParser
import kd.bos.olapServer2.computingEngine.LambdaExpressionParserContext
import kd.bos.olapServer2.computingEngine.OverrideData
import kd.bos.olapServer2.computingEngine.multiDimensionAgg.Axis
import kd.bos.olapServer2.computingEngine.multiDimensionAgg.MultiDimensionAggComputingUnit
import kd.bos.olapServer2.computingEngine.multiDimensionAgg.MultiDimensionAggUnit
import kd.bos.olapServer2.computingEngine.thread.ComputingWorkspace
import kd.bos.olapServer2.dataSources.AggExpression
import kd.bos.olapServer2.dataSources.ComputingCommandInfo
import kd.bos.olapServer2.dataSources.DragonLambdaExpression
import kd.bos.olapServer2.dataSources.JsLambdaExpression
import kd.bos.olapServer2.dataSources.LambdaExpression
import kd.bos.olapServer2.dataSources.MultiDimensionAggExpression
import kd.bos.olapServer2.metadata.Cube
import kd.bos.olapServer2.metadata.Dimension
import kd.bos.olapServer2.metadata.LinkedCubeWorkspaceCollection
import kd.bos.olapServer2.metadata.Measure
import kd.bos.olapServer2.performanceStatistics.CommandStatisticsItem
import kd.bos.olapServer2.performanceStatistics.StandardCommandStatistics
import kd.bos.olapServer2.storages.OlapWorkspace
import kd.bos.olapServer2.tools.Res
import kd.bos.olapServer2.transactions.WriteTransaction

class ComputingTaskBuilder(
    private val command: ComputingCommandInfo,
    private val olapWorkspace: OlapWorkspace,
    private val ctx: ComputingContext,
    private val transaction: WriteTransaction? = null,
    val computingLevel: ComputingLevel = ComputingLevel(ctx.cubeWorkspace.metadata, command)
) : Closeable {

    /**
     * Shared by the parse context and the computing workspace, and released in close.
     */
    private val linkedCubes: LinkedCubeWorkspaceCollection = LinkedCubeWorkspaceCollection(olapWorkspace, ctx.cubeWorkspace)
    private var computingWorkspace: ComputingWorkspace? = null
    var mainDimension: Dimension? = null
    var mainMeasure: Measure? = null
    /**
     * 0 before computing, 1 while computing, 2 while writing, 3 once the write has finished; an
     * exception inside run leaves it at 1 or 2.
     */
    private var state: Int = 0
    private val jsParser: JsLambdaExpressionParser
    private val dragonParser: DragonLambdaExpressionParser

    init {
        val cube = ctx.cubeWorkspace.metadata
        // An empty name yields null rather than a lookup.
        val mainDim = this.getMainDim(cube, command.mainDimName)
        val mainMea = this.getMainMea(cube, command.mainMeaName)
        val parseContext: LambdaExpressionParserContext = LambdaExpressionParserContext(cube, mainDim, linkedCubes)
        this.jsParser = JsLambdaExpressionParser(parseContext)
        this.dragonParser = DragonLambdaExpressionParser(parseContext)
        this.mainDimension = mainDim
        this.mainMeasure = mainMea
    }

    fun initTaskBuilder() {
        val cube = ctx.cubeWorkspace.metadata
        val mainDim = mainDimension
        var axis: Axis? = null
        for (item in command.expressionItems) {
            if (item is MultiDimensionAggExpression) {
                // The filter's dimension names are copied into a new set before being handed to
                // the multi-aggregation factory.
                val filterScope = hashSetOf<String>().apply { addAll(computingLevel.filter.dimensionNames) }
                val mult = MultiDimensionAggComputingUnit.getMultiAggComputingUnit(cube, item, mainDim, filterScope)
                val aggUnits = mult.axes
                // A multi-aggregation that produces no axes is dropped instead of being added.
                if (aggUnits.isNotEmpty()) {
                    computingLevel.add(mult)
                }
            } else if (item is AggExpression) {
                if (mainDim == null) {
                    throw Res.getNotSupportedException(Res.ComputingTaskBuilderException_2)
                }
                // An aggregation over the main dimension cannot run when that dimension is itself
                // restricted by the filter.
                if (computingLevel.filter.contains(mainDim)) {
                    throw Res.getRuntimeException(Res.CheckScopeAndExpress_1, item.toString(), mainDim.name)
                }
                // Convertible aggregations are all collected on one Axis over the main dimension,
                // created on the first unit, so they run together as one multi-dimension unit; the
                // rest become separate units in Default mode.
                if (item.canChangeToMultiAgg()) {
                    val multiDimensionAggUnit = MultiDimensionAggUnit.create(mainDim, item)
                    // When create returns null the item adds nothing.
                    if (multiDimensionAggUnit != null) {
                        axis = axis ?: Axis(mainDim)
                        axis.add(multiDimensionAggUnit)
                    }
                } else {
                    computingLevel.add(AggComputingUnit(cube.dimensions, item, mainDim, ComputeMode.Default))
                }
            } else {
                if (item !is LambdaExpression) {
                    throw Res.getNotSupportedException(Res.ComputingCommandExecutorException_1, item.javaClass)
                }
                computingLevel.add(this.getComputingUnit(item))
            }
        }
        // The collected axis is wrapped, checked, and added once, after every item has been seen.
        if (axis != null) {
            if (axis.units.isNotEmpty()) {
                computingLevel.add(MultiDimensionAggComputingUnit(cube).apply {
                    add(axis!!)
                    check()
                })
            }
        }
    }

    private fun getComputingUnit(item: LambdaExpression): ExpressionComputingUnit {
        val unit: ExpressionComputingUnit = when (item) {
            is JsLambdaExpression -> {
                this.jsParser.parse(item)
            }
            is DragonLambdaExpression -> {
                this.dragonParser.parse(item)
            }
            else -> {
                throw Res.getNotSupportedException(Res.ComputingCommandExecutorException_2, item.javaClass.simpleName)
            }
        }
        // The parsed target is checked against the filter before the unit is accepted.
        this.checkScopeAndExpress(unit.target, item)
        return unit
    }

    private fun checkScopeAndExpress(target: OverrideData, item: LambdaExpression) {
        val dims = this.ctx.cubeWorkspace.metadata.dimensions
        val filters = this.computingLevel.filter
        var dimIndex = 0
        val dimCount = target.count
        while (dimIndex < dimCount) {
            // Dimensions are matched by position, so target index i pairs with the cube's
            // dimension i; for example, a value of 3 at index 2 while dimension 2 is filtered
            // throws, naming dimension 2.
            if (target.get(dimIndex) > -1 && filters.contains(dims[dimIndex])) {
                throw Res.getRuntimeException(Res.CheckScopeAndExpress_1, item.expressLeft + " = " + item.expression, dims[dimIndex].name)
            }
            ++dimIndex
        }
    }

    private fun getMainDim(cube: Cube, mainDimName: String): Dimension? {
        return if (mainDimName.isNotEmpty()) cube.dimensions[mainDimName] else null
    }

    private fun getMainMea(cube: Cube, mainMeaName: String): Measure? {
        return if (mainMeaName.isNotEmpty()) cube.measures[mainMeaName] else null
    }

    fun run() {
        // Units are built here, so callers do not call initTaskBuilder first.
        this.initTaskBuilder()
        // A builder that reached state 3 fails this on a second run.
        require(this.state == 0)
        // With neither plain nor multi-aggregation units there is nothing to compute; run returns
        // and state stays 0.
        if (this.computingLevel.count != 0 || this.computingLevel.multiAggUnits.isNotEmpty()) {
            // Validation happens before the workspace is created, so a missing main measure throws
            // without allocating anything.
            this.check()
            val cw = ComputingWorkspace(this.ctx, this.linkedCubes, this.computingLevel, this.olapWorkspace.tempPool, this.transaction)
            this.computingWorkspace = cw
            // closes the builder itself, releasing linked cubes and the computing workspace
            this.use {
                this.state = 1
                StandardCommandStatistics.reportTimeState(CommandStatisticsItem.calculating)
                // Results go to a temporary cube first; the copy below moves them into the main
                // cube only after the whole computation has succeeded.
                cw.compute()
                this.state = 2
                StandardCommandStatistics.reportTimeState(CommandStatisticsItem.writing)
                cw.copyTempCubeDataToMainCube()
                StandardCommandStatistics.reportTimeState(CommandStatisticsItem.finishing)
            }
            // Reached only when the use block finished without an exception.
            this.state = 3
        }
    }

    private fun check() {
        // Only the main measure is required here; a null main dimension is rejected earlier, and
        // only for aggregation items.
        if (this.mainMeasure == null) {
            throw Res.getNullPointerException(Res.ComputingTaskBuilderException_1)
        } else {
            this.computingLevel.check()
        }
    }

    override fun close() {
        this.linkedCubes.close()
        // The workspace is null unless run got as far as creating it.
        this.computingWorkspace?.close()
    }
}
