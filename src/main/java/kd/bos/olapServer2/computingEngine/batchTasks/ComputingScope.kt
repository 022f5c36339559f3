/*
 * Supplies factor values to a computing unit while it is evaluated against one target row. The
 * caller sets the current unit, the target row key and a values array indexed by factor id through
 * switch. getValue then resolves a factor from a joined in-memory sub-cube or from that array.
 * getInternalVariable lazily builds and returns the JavaScript or Dragon bindings. Requesting the
 * JavaScript context also switches value conversion to JavaScript rules.
 */
package kd.bos.olapServer2.computingEngine.batchTasks

import kd.bos.olapServer2.common.NotSupportedException
import kd.bos.olapServer2.common.undefined
import kd.bos.olapServer2.computingEngine.ComputeMode
import kd.bos.olapServer2.computingEngine.Factor
import kd.bos.olapServer2.computingEngine.IComputingScope
import kd.bos.olapServer2.computingEngine.IComputingUnit
import kd.bos.olapServer2.computingEngine.IFactorCollection
import kd.bos.olapServer2.computingEngine.OverrideData
import kd.bos.olapServer2.computingEngine.OverrideSingleData
import kd.bos.olapServer2.computingEngine.scriptBindings.DragonObjectBinding
import kd.bos.olapServer2.computingEngine.scriptBindings.JavaScriptBuiltin
import kd.bos.olapServer2.computingEngine.scriptBindings.JavaScriptObjectBindings
import kd.bos.olapServer2.dataEntities.IDimensionKeys
import kd.bos.olapServer2.metadata.Cube
import kd.bos.olapServer2.metadata.Dimension
import kd.bos.olapServer2.metadata.Member
import kd.bos.olapServer2.storages.SimpleRowKey
import kd.bos.olapServer2.storages.tempStorages.MemorySubCube
import kd.bos.olapServer2.storages.tempStorages.MemorySubCubeCollection
import kd.bos.olapServer2.tools.Res
import org.decimal4j.immutable.Decimal6f

internal class ComputingScope(
    private val cube: Cube,
    internal val mainDimension: Dimension?,
    private val joinedCubes: MemorySubCubeCollection
)
    : IComputingScope {
    private var _baseRowKey: IDimensionKeys = SimpleRowKey(cube)
    private var _values = emptyArray<Any>()
    /**
     * EmptyUnit throws on factors, so any getValue that resolves through the unit fails until
     * switch sets a real unit.
     */
    private var _unit: IComputingUnit = EmptyUnit
    private val jsContext by lazy {
        JavaScriptBuiltin.createJsContext(JavaScriptObjectBindings(_members = mainDimension?.members, computingContext = this))
    }
    private val dragonBindings by lazy {
        DragonObjectBinding(_members = mainDimension?.members, computingContext = this)
    }

    private var isJsEngine = false

    private val targetKey: IDimensionKeys get() = _baseRowKey

    /**
     * Replaces only the values and keeps the current unit and target key.
     */
    fun switch(values: Array<Any>) {
        _values = values
    }

    fun switch(unit: IComputingUnit, baseRowKey: IDimensionKeys, values: Array<Any>) {
        _unit = unit
        _baseRowKey = baseRowKey
        _values = values
    }

    override fun getValue(factor: Factor): Any? {
        // A non-zero cubeId refers to a joined cube. If that cube is not in the collection, lookup
        // falls back to the local values array.
        if (factor.cubeId != 0) {
            val otherCube = joinedCubes.getOrNull(factor.cubeId)
            if (otherCube != null)
                return getHashJoinedValue(factor, otherCube)
        }
        return _values.size.let {
            // Any id outside 0 until size yields null before conversion. With 3 values, id 3 gives
            // null without the JavaScript context and Decimal6f.ZERO with it.
            convertValue(if (factor.id in 0..it - 1) _values[factor.id] else null)
        }
    }

    private fun getHashJoinedValue(factor: Factor, otherCube: MemorySubCube): Any? {
        // Fixed member positions are copied from the factor. For each open slot (-1), the member
        // is taken from the target row on the main-cube dimension of the same name, then looked up
        // by name in the joined dimension. If the row's Period member is M03, the joined cube's
        // M03 position is used.
        val memberPositions = IntArray(factor.data.count)
        repeat(memberPositions.size) { i ->
            val dim = factor.data.dimensions[i]
            val memPos = factor.data[i]
            if (memPos >= 0)
                memberPositions[i] = memPos
            else {
                val targetDim = cube.dimensions[dim.name]
                val targetMem = targetDim.members[targetKey[targetDim.position]]
                memberPositions[i] = dim.members[targetMem.name].position
            }
        }
        return otherCube[memberPositions]
    }

    override fun getValue(data: OverrideData): Any? {
        return getValue(_unit.factors.getFactor(data))
    }

    override fun getValue(member: Member): Any? {
        if (mainDimension == null)
            throw Res.getNullPointerException(Res.ComputingScopeException_1, member.name)
        // Builds a single-member override on the main dimension and resolves it through the
        // current unit's factors.
        val data: OverrideData = OverrideSingleData(cube.dimensions, mainDimension.position, member.position)
        return getValue(data)
    }

    private fun convertValue(value: Any?): Any? {
        // JavaScript rules map both undefined and null to zero. Otherwise undefined becomes null
        // and every other value passes through unchanged.
        return if (isJsEngine)
            if (value == undefined || value == null) Decimal6f.ZERO else value
        else
            if (value == undefined) null else value
    }

    override fun getValue(dimAndMembers: String): Any? {
        return getValue(_unit.factors.getFactor(dimAndMembers))
    }

    override fun getInternalVariable(varIndex: Int): Any {
        //return java script object binding and java dragon binding
        return when (varIndex) {
            JsComputingContext_Index -> {
                // The flag is set before the context is returned and is never cleared. All later
                // conversions in this scope therefore follow JavaScript rules.
                isJsEngine = true
                jsContext
            }
            DragonComputingContext_Index -> dragonBindings
            else -> undefined
        }
    }


    private object EmptyUnit : IComputingUnit {
        override val computeMode: ComputeMode
            get() = ComputeMode.Default
        override fun execute(scope: IComputingScope): Any? {
            throw NotSupportedException()
        }

        override val factors: IFactorCollection
            get() = throw NotSupportedException()
        override val target: OverrideData
            get() = throw NotSupportedException()
    }

    companion object {
        const val JsComputingContext_Index = 0
        const val FelComputingContext_Index = 1
        const val DragonComputingContext_Index = 2
    }
}
