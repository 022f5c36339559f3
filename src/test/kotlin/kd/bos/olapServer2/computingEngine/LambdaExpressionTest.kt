package kd.bos.olapServer2.computingEngine

import java.math.BigDecimal
import kotlin.test.Test
import kotlin.test.assertEquals

import kd.bos.olapServer2.computingEngine.scriptBindings.DragonObjectBinding
import kd.bos.olapServer2.computingEngine.scriptBindings.JavaScriptBuiltin
import kd.bos.olapServer2.computingEngine.scriptBindings.JavaScriptObjectBindings
import kd.bos.olapServer2.dataSources.DragonLambdaExpression
import kd.bos.olapServer2.dataSources.JsLambdaExpression
import kd.bos.olapServer2.metadata.ILinkedCubeWorkspaceCollection
import kd.bos.olapServer2.metadata.Member
import kd.bos.olapServer2.metadata.MemberStorageTypes
import kd.bos.olapServer2.metadata.builds.CubeBuilder
import kd.bos.olapServer2.metadata.builds.DimensionBuilder
import kd.bos.olapServer2.metadata.builds.MemberBuilder

class LambdaExpressionTest {
    private val cube = CubeBuilder().apply {
        name = "c"
        dimensions.add(DimensionBuilder("Account").apply {
            for (m in listOf("Sales", "Cost", "Profit")) members.add(MemberBuilder(m, MemberStorageTypes.Stored))
        })
        dimensions.add(DimensionBuilder("Period").apply { members.add(MemberBuilder("Jan", MemberStorageTypes.Stored)) })
    }.build()
    private val account = cube.dimensions["Account"]
    private val context = LambdaExpressionParserContext(cube, account, ILinkedCubeWorkspaceCollection.EmptyLinkedCubeWorkspaceCollection)

    /**
     * Sales = 10, Cost = 3; values are looked up by the factor's cell scope.
     */
    private inner class Scope(val unit: IComputingUnit) : IComputingScope {
        private fun cell(name: String): OverrideData = OverrideSingleData(cube.dimensions, account.position, account.members[name].position)
        private val values = mapOf<OverrideData, Any?>(cell("Sales") to 10L, cell("Cost") to BigDecimal("3"))
        override fun getValue(factor: Factor): Any? = values[factor.data]
        override fun getValue(data: OverrideData): Any? = getValue(unit.factors.getFactor(data))
        override fun getValue(member: Member): Any? = getValue(cell(member.name))
        override fun getValue(dimAndMembers: String): Any? = getValue(unit.factors.getFactor(dimAndMembers))
        override fun getInternalVariable(varIndex: Int): Any =
            if (varIndex == 2) DragonObjectBinding(_members = account.members, computingContext = this)
            else JavaScriptBuiltin.createJsContext(JavaScriptObjectBindings(_members = account.members, computingContext = this))
    }

    @Test
    fun dragonLambdaEvaluatesMemberReferences() {
        val parser = DragonLambdaExpressionParser(context)
        val unit = parser.parse(DragonLambdaExpression("Profit", "Sales - [Cost] * 2 + round(div(Sales, 3, 0), 2)"))
        assertEquals(ComputeMode.Default, unit.computeMode)
        assertEquals(0, BigDecimal("7.33").compareTo(unit.execute(Scope(unit)) as BigDecimal))
        // a constant added to a member makes the whole target range computed
        assertEquals(ComputeMode.Full, parser.parse(DragonLambdaExpression("Profit", "Sales + 1")).computeMode)
    }

    @Test
    fun jsLambdaEvaluatesMemberReferences() {
        val unit = JsLambdaExpressionParser(context).parse(JsLambdaExpression("Profit", "Sales - Cost * 2 + round(v('Cost') / 4, 2)"))
        assertEquals(4.75, (unit.execute(Scope(unit)) as Number).toDouble(), 1e-9)
    }
}
