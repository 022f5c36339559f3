/*
 * Turns a computing command into work against one cube. getComputingUnit parses a single lambda
 * expression into an ExpressionComputingUnit. run builds a ComputingContext from the cube
 * workspace, the optional main dimension and the main measure, then passes it with the command,
 * the OLAP workspace and the optional write transaction to a ComputingTaskBuilder and runs it.
 */
package kd.bos.olapServer2.computingEngine

import javax.script.ScriptEngine

import kd.bos.olapServer2.computingEngine.batchTasks.ComputingContext
import kd.bos.olapServer2.computingEngine.batchTasks.ComputingTaskBuilder
import kd.bos.olapServer2.dataSources.ComputingCommandInfo
import kd.bos.olapServer2.dataSources.DragonLambdaExpression
import kd.bos.olapServer2.dataSources.JsLambdaExpression
import kd.bos.olapServer2.dataSources.LambdaExpression
import kd.bos.olapServer2.metadata.ILinkedCubeWorkspaceCollection
import kd.bos.olapServer2.storages.CubeWorkspace
import kd.bos.olapServer2.storages.OlapWorkspace
import kd.bos.olapServer2.tools.Res
import kd.bos.olapServer2.transactions.WriteTransaction

import kotlin.io.use

internal class ComputingCommandExecutor(
	private val command: ComputingCommandInfo,
	private val olapWorkspace: OlapWorkspace,
	private val cubeWorkspace: CubeWorkspace,
	private val transaction: WriteTransaction? = null)
{
	companion object {
		/**
		 * Held in the companion, so every executor shares one engine, and it is only created on
		 * first access.
		 */
		internal val jsScriptEngine: ScriptEngine by lazy { createJsScriptEngine() }
	}

	fun getComputingUnit(item: LambdaExpression): ExpressionComputingUnit {
		val cube = cubeWorkspace.metadata
		// An empty main dimension name means no main dimension, and null is passed on; otherwise
		// the dimension is looked up by name.
		val mainDimension = command.mainDimName.takeIf { it.isNotEmpty() }?.let { cube.dimensions[it] }

		val parserContext = LambdaExpressionParserContext(
			cubeWorkspace.metadata, mainDimension, ILinkedCubeWorkspaceCollection.EmptyLinkedCubeWorkspaceCollection)

		// Only JS and Dragon lambda expressions have parsers; any other kind throws a
		// not-supported exception naming its class.
		return when (item) {
			is JsLambdaExpression -> JsLambdaExpressionParser(parserContext).parse(item)
			is DragonLambdaExpression -> DragonLambdaExpressionParser(parserContext).parse(item)
			else -> throw Res.getNotSupportedException(
				Res.ComputingCommandExecutorException_2, item.javaClass.simpleName)
		}
	}

	private fun getComputingContext(): ComputingContext {
		val cube = cubeWorkspace.metadata
		val mainDimension = command.mainDimName.takeIf { it.isNotEmpty() }?.let { cube.dimensions[it] }

		// Unlike the main dimension, the main measure name is looked up without an empty-name
		// check.
		val mainMeasure = cubeWorkspace.metadata.measures[command.mainMeaName]

		return ComputingContext(cubeWorkspace, mainDimension, mainMeasure)
	}

	fun run() {
		// With no expression items, no task builder is created and run does nothing.
		if (command.expressionItems.isNotEmpty()) {
			// use closes the builder even when its run throws.
			ComputingTaskBuilder(command, olapWorkspace, getComputingContext(), transaction).use {
				it.run()
			}
		}
	}
}
