/*
 * Turns a DragonLambdaExpression into a DragonExpressionComputingUnit. parse checks the text,
 * parses it with a pooled Dragon engine and resolves the left side to override data. It then
 * either registers the listed right-side factors by alias, or walks the parsed tree and swaps
 * value references, v()/value() calls, cube() calls and cross-cube references for FactoryExpr
 * nodes bound to registered factors. During the walk it records in _computeMode whether the
 * formula needs full computation, and computeMode turns that flag into the enum passed to the
 * unit.
 */
package kd.bos.olapServer2.computingEngine

import java.math.BigDecimal
import java.util.Stack

import kd.bos.olapServer.grammar.DragonEngine
import kd.bos.olapServer.grammar.exception.AbstractDragonException
import kd.bos.olapServer.grammar.expr.IExpr
import kd.bos.olapServer.grammar.expr.IFunctionExpr
import kd.bos.olapServer.grammar.expr.IOpExpr
import kd.bos.olapServer.grammar.expr.IRefExpr
import kd.bos.olapServer.grammar.expr.IVariantExpr
import kd.bos.olapServer.grammar.expr.RefOtherExpr
import kd.bos.olapServer2.computingEngine.scriptBindings.DragonScriptBuiltin
import kd.bos.olapServer2.computingEngine.scriptBindings.FactoryExpr
import kd.bos.olapServer2.dataSources.DragonLambdaExpression
import kd.bos.olapServer2.metadata.DimensionCollection
import kd.bos.olapServer2.tools.Res

class DragonLambdaExpressionParser(ctx: LambdaExpressionParserContext)
    : LambdaExpressionParser<DragonLambdaExpression, DragonExpressionComputingUnit>(ctx) {
    override fun parse(item: DragonLambdaExpression): DragonExpressionComputingUnit {
        val expression: String = item.expression
        //表达式校验使用
        if (expression.isEmpty()) {
            throw Res.getRuntimeException(Res.ExpressionParserException_5)
        } else if (expression.startsWith("= ")) {
            throw Res.getRuntimeException(Res.ExpressionParserException_6)
        }
        // The engine is borrowed and must go back through releaseDragonEngine; the finally block
        // returns it after a successful parse and on both failure paths.
        val engine = DragonScriptBuiltin.dragonEngine
        val felNode: IExpr
        try {
            felNode = engine.parse(expression)
        } catch (e: AbstractDragonException) {
            val realExceptionMsg = DragonEngine.getDragonEngineExceptionMsg(e)
            throw Res.getRuntimeException(Res.ExpressionParserException_3 + "\ndragonEngineMsg\uff1a" + realExceptionMsg, expression)
        } catch (e: Exception) {
            throw Res.getRuntimeException(Res.ExpressionParserException_3, expression)
        } finally {
            DragonScriptBuiltin.releaseDragonEngine(engine)
        }
        //左成员
        val target = getOrCreateOverrideData(item.expressLeft)
        //右成员
        val rightFactor: Pair<FactorCollection, IExpr> = if (item.expressRight.isNotEmpty()) {
            _computeMode = "DEFAULT"
            val factors: FactorCollection = FactorCollection()
            for (factor in item.expressRight) {
                factors.registerAlias(factor, getOrCreateOverrideData(factor))
            }
            Pair(factors, felNode)
        } else {
            getRightMember(expression, felNode)
        }
        //校验范围
        checkScopeAndExpress(target, rightFactor.first, item)
        //公式编译
        val factors = rightFactor.first
        // computeMode is read only here, after either branch above has set it.
        return DragonExpressionComputingUnit(expression, target, factors, computeMode, rightFactor.second)
    }

    /**
     * Handles cube(name[, override[, "hashjoin"]]) with one to three arguments. Each string
     * argument loses its first and last character to drop the quotes. A second argument that is
     * not a string expression leaves the override empty. A third argument must read hashjoin
     * exactly, or the call fails.
     */
    private fun parseCubeFun(node: IFunctionExpr, factors: FactorCollection): IExpr {
        val expSize = node.subExprs.count()
        if (expSize < 1 || expSize > 3) {
            throw Res.getIllegalArgumentException(Res.ExpressionParserException_7)
        }
        val cubeNameExp = node.subExprs[0].encode()
        val cubeName = cubeNameExp.substring(1, cubeNameExp.length - 1)
        var override: String = ""
        var joinMode: JoinMode = JoinMode.Normal
        if (expSize > 1) { // 第二个参数
            val onlyChild = node.subExprs[1]
            if (DragonEngine.isStringExpr(onlyChild)) {
                val quoted = onlyChild.encode()
                override = quoted.substring(1, quoted.length - 1)
            }
            if (expSize > 2) { // 第三个参数
                val hashJoin = node.subExprs[2].encode()
                val hashJoinName = hashJoin.substring(1, hashJoin.length - 1)
                if ("hashjoin" != hashJoinName) {
                    throw Res.getIllegalArgumentException(Res.ExpressionParserException_7)
                }
                joinMode = JoinMode.HashJoin
            }
        }
        return createCubeFun(cubeName, override, factors, node.charIndexAtFormula, joinMode)
    }

    /**
     * Registers the cube with ctx.linkedCubes before asking for its workspace. An empty override
     * registers an empty factor spanning all of the linked cube's dimensions; otherwise the
     * override text is resolved against that cube's metadata.
     */
    private fun createCubeFun(cubeName: String, override: String, factors: FactorCollection, charIndexAtFormula: Int, joinMode: JoinMode): IExpr {
        ctx.linkedCubes.register(cubeName)
        val linkedCubeWorkspace = ctx.linkedCubes.getCubeWorkspace(cubeName)
        val factor: Factor = if (override.isEmpty()) {
            factors.registerEmpty(linkedCubeWorkspace.cubeId, linkedCubeWorkspace.metadata.name, linkedCubeWorkspace.metadata.dimensions, joinMode)
        } else {
            factors.register(linkedCubeWorkspace.cubeId, getOrCreateOtherCubeOverrideData(linkedCubeWorkspace.metadata, override, joinMode))
        }
        return FactoryExpr(factor, charIndexAtFormula)
    }

    /**
     * v(...) and value(...) take exactly one string argument, for example v("X"), which registers
     * a factor for the override data named X; any other shape fails with
     * ExpressionParserException_4.
     */
    private fun execVFun(node: IFunctionExpr, factors: FactorCollection, expression: String): IExpr {
        if (node.subExprs.size != 1) {
            throw Res.getRuntimeException(Res.ExpressionParserException_4, expression, node.name)
        }
        val onlyChild = node.subExprs[0]
        if (DragonEngine.isStringExpr(onlyChild)) {
            val quoted: String = onlyChild.encode()
            val factorText = quoted.substring(1, quoted.length - 1)

            val overrideData: OverrideData = getOrCreateOverrideData(factorText)
            val factor: Factor = factors.register(overrideData)
            return FactoryExpr(factor, node.charIndexAtFormula)
        }
        throw Res.getRuntimeException(Res.ExpressionParserException_4, expression, node.name)
    }

    /**
     * A stack entry holds a node and the parent whose subExprs slot index it fills; the root has
     * no parent and index -1.
     */
    private data class IExprNode(val node: IExpr, val parentNode: IOpExpr?, val index: Int)
    /**
     * An iterative depth-first walk that rewrites the tree in place. A replaced node is written
     * back into its parent's slot. When the root itself is replaced, the new node is returned at
     * once, since nothing else remains to visit. Otherwise the original root, with its children
     * possibly changed, is returned.
     */
    private fun execIExprIterator(nodeParam: IExpr, factors: FactorCollection, dims: DimensionCollection, expression: String): IExpr {
        val nodeStack = Stack<IExprNode>()
        nodeStack.push(IExprNode(nodeParam, null, -1))
        while (true) {
            if (nodeStack.isEmpty()) {
                break
            }
            val nodeData = nodeStack.pop()
            val node = nodeData.node
            val parentNode = nodeData.parentNode
            if (node is IOpExpr) {
                if (node is IFunctionExpr && (node.name == "v" || node.name == "value")) {
                    val newNode = execVFun(node, factors, expression)
                    if (replaceNode(nodeData, newNode)) {
                        return newNode
                    }
                    continue
                } else if (node is IFunctionExpr && node.name == "cube") {
                    val newNode = parseCubeFun(node, factors)
                    if (replaceNode(nodeData, newNode)) {
                        return newNode
                    }
                    continue
                }
                // Function calls handled above are replaced whole; for any other operator, every
                // child is pushed and constant children are counted.
                val list = node.subExprs
                var constCount = 0
                if (list.any()) {
                    for (i in list.indices) {
                        if (DragonEngine.isConstant(list[i])) {
                            constCount++
                        }
                        nodeStack.push(IExprNode(list[i], node, i))
                    }
                }
                // A one-child node with a constant child sets FULL if it is the root and
                // isNegative accepts it, or if its parent passes isOpPlus or isOpMinus. A node
                // with several children, any of them constant, sets FULL if it passes isOpPlus or
                // isOpMinus itself. For example, A + 5 gives FULL, while A * 5 stays DEFAULT.
                if (constCount > 0) {
                    //(5,1,+) 或者 (5,-(1)) 这类公式应该全量计算才能得到正确的结果
                    if (list.size == 1) {
                        if (parentNode == null && DragonEngine.isNegative(node) ||
                                parentNode != null && (DragonEngine.isOpPlus(parentNode) || DragonEngine.isOpMinus(parentNode))) {
                            _computeMode = "FULL"
                        }
                    } else if (list.size != 1 && (DragonEngine.isOpPlus(node) || DragonEngine.isOpMinus(node))) {
                        _computeMode = "FULL"
                    }
                }
                continue
            } else if (node is IVariantExpr) {
                val newNode = execVariantExpr(node, factors, dims)
                if (replaceNode(nodeData, newNode)) {
                    return newNode
                }
                continue
            } else if (node is RefOtherExpr) {
                //跨模型引用
                val newNode = createCubeFun(node.target, node.name, factors, node.charIndexAtFormula, JoinMode.Normal)
                if (replaceNode(nodeData, newNode)) {
                    return newNode
                }
                continue
            } else if (node is IRefExpr) {
                val overrideData: OverrideData = getOrCreateOverrideData(node.name)
                val factor: Factor = factors.register(overrideData)
                val newNode = FactoryExpr(factor, node.charIndexAtFormula)
                if (replaceNode(nodeData, newNode)) {
                    return newNode
                }
            }
        }
        return nodeParam
    }

    /**
     * Returns true only for the root, which has no parent slot to write into; the caller then uses
     * newNode as the whole tree.
     */
    private fun replaceNode(oldNode: IExprNode, newNode: IExpr): Boolean {
        val parentNode = oldNode.parentNode ?: return true
        parentNode.subExprs[oldNode.index] = newNode
        return false
    }

    /**
     * Fails if ctx.mainDimension is null or has no member with this name; the factor fixes that
     * one member at the main dimension's position within dims.
     */
    private fun execVariantExpr(node: IVariantExpr, factors: FactorCollection, dims: DimensionCollection): IExpr {
        val mainDimension = ctx.mainDimension
        if (mainDimension == null) {
            throw Res.getRuntimeException(Res.ExpressionParserException_1, node.name)
        }
        val member = mainDimension.members.tryGet(node.name)
                ?: throw Res.getRuntimeException(Res.ExpressionParserException_2, mainDimension.name, node.name)
        val overrideData: OverrideData = OverrideSingleData(dims, mainDimension.position, member.position)
        val factor: Factor = factors.register(overrideData)
        return FactoryExpr(factor, node.charIndexAtFormula)
    }

    /**
     * The mode flag for the current parse, "DEFAULT" or "FULL". Each right-side path resets it
     * first, and only later steps move it to FULL.
     */
    private var _computeMode: String = "DEFAULT"
    /**
     * A constant right side needs no factors, and its mode depends only on isNeedFullCompute;
     * anything else is walked against the cube's dimensions.
     */
    private fun getRightMember(expression: String, felNode: IExpr): Pair<FactorCollection, IExpr> {
        val factors = FactorCollection()
        _computeMode = "DEFAULT"
        if (DragonEngine.isConstant(felNode)) {//表达式右边是常量
            if (isNeedFullCompute(felNode)) {
                _computeMode = "FULL"
            }
            return Pair(factors, felNode)
        }
        val dims = ctx.cube.dimensions
        val newFelNode = execIExprIterator(felNode, factors, dims, expression)
        return Pair(factors, newFelNode)
    }

    /**
     * Null and numeric zero keep DEFAULT. Strings and any other constant text, such as 3 or text
     * that BigDecimal cannot parse, give FULL.
     */
    private fun isNeedFullCompute(felNode: IExpr): Boolean { //这里来判断是否全量计算
        if (DragonEngine.isNull(felNode)) { //null也不需全量计算
            return false
        } else if (DragonEngine.isStringExpr(felNode)) { //字符串需要全量计算
            return true
        } else {
            val text: String = felNode.encode()
            return !isZero(text)
        }
    }

    /**
     * compareTo ignores scale, so "0.00" counts as zero where equals would not; unparsable text
     * returns false.
     */
    private fun isZero(text: String): Boolean {
        try {
            val number = BigDecimal(text)
            return number.compareTo(BigDecimal.ZERO) == 0
        } catch (e: Exception) {
        }

        return false
    }

    /**
     * Any flag value other than "FULL" maps to Default.
     */
    val computeMode: ComputeMode
        get() = if (_computeMode == "FULL")
            ComputeMode.Full
        else
            ComputeMode.Default

}
