/*
 * Builds, for one dimension, a lookup from a member position to rows telling which target
 * positions that member feeds and with which operator. addAxis first registers each fixed member
 * as mapping to itself with PLUS and the stored flag. It then maps each unit's factors to that
 * unit's target, and under dynamic calculation also maps the target to itself. A flag makes fixed
 * members go in before any unit. tryGetMappingRows is the read path, and isAllMapToOneTarget tells
 * whether no position ever received a second row.
 */
package kd.bos.olapServer2.computingEngine.multiDimensionAgg

import kd.bos.olapServer2.collections.SplitIntHashMap
import kd.bos.olapServer2.common.dynamicCalcEnabled
import kd.bos.olapServer2.metadata.Dimension
import kd.bos.olapServer2.metadata.Member

/**
 * 维度聚合依赖映射表
 */
class DimensionAggDependencyMappingTable(private val dimension: Dimension) {

    val dimensionPosition : Int = dimension.position

    /**
     * Keyed by member position; each extra row copies the array with the row appended, so rows
     * keep the order they were added in.
     */
    private val mapToTarget = SplitIntHashMap.create<Array<MemberAggDependencyMappingRow>>(8)
    /**
     * Turns false once any position gets a second row, e.g. fixed member 3 that is also a factor
     * of target 5 maps to both 3 and 5.
     */
    private var _isAllMapToOneTarget = true
    /**
     * Cleared by addUnit, after which addStoredMember fails its require.
     */
    private var allowAddStoredMember = true

    constructor(axis:Axis,isDynamicCalc:Boolean) : this(axis.dimension) {
        addAxis(axis,isDynamicCalc)
    }

    private fun addStoredMember(storedMember: Member) {
        require(allowAddStoredMember){
            "必须在添加计算成员前调用此方法。"
        }
        // With dynamic calculation on, only members with a stored storage type may be fixed
        // members on the axis.
        if(dynamicCalcEnabled && !storedMember.storageType.isStored){
            throw IllegalArgumentException("放在轴上的固定成员 " + storedMember.name + " 不是存储类型。" + storedMember.storageType)
        }
        storedMember.position.also { position ->
            add(mapToTarget,position, MemberAggDependencyMappingRow(position,
                AggOperators.PLUS,true))
        }
    }

    private fun addUnit(targetPosition: Int,factors:Iterable<AggFactor>,isDynamicCalc:Boolean) {
        factors.forEach { it ->
            if(dynamicCalcEnabled && !it.factor.storageType.isStored){
                throw IllegalArgumentException(
                    "放在轴上的固定成员 " + it.factor.name + " 不是存储类型。" + it.factor.storageType
                )
            }
            add(mapToTarget,it.factor.position,
                MemberAggDependencyMappingRow(targetPosition,it.operator,false)
            )
        }
        if(isDynamicCalc){
            //动态成员也设置自关联，帮助过滤
            targetPosition.also {
                add(mapToTarget,it,MemberAggDependencyMappingRow(it,AggOperators.PLUS,true))
            }
        }
        // Set even when factors is empty, so adding any unit blocks further fixed members.
        allowAddStoredMember = false
    }

    fun addAxis(axis:Axis, isDynamicCalc:Boolean){
        axis.fixedMembers.forEach { addStoredMember(it) }
        axis.units.forEach {
            val targetPosition = it.target.position
            val factors = it.factors
            addUnit(targetPosition, factors, isDynamicCalc)
        }
    }

    fun tryGetMappingRows(memberPosition: Int): Array<MemberAggDependencyMappingRow>? {
        return mapToTarget[memberPosition]
    }

    private fun add(map:SplitIntHashMap<Array<MemberAggDependencyMappingRow>>,
                    memberPosition:Int,row:MemberAggDependencyMappingRow){
        var list = map[memberPosition]
        if(list == null){
            map[memberPosition] = arrayOf(row)
        }else{
            map[memberPosition] = list + row
            _isAllMapToOneTarget = false
        }
    }

    fun isAllMapToOneTarget():Boolean{
        return _isAllMapToOneTarget
    }

    class MemberAggDependencyMappingRow(
        val memberPosition: Int, val operator: AggOperators, val isStored: Boolean
    )

    override fun toString(): String {
        val sb = StringBuilder()
        sb.append(dimension.name +'['+dimension.position+"]:")
        val members = dimension.members
        mapToTarget.foreach { i, r ->
            sb.append(' ' + getMemberName(members[i]) + ":{")
            sb.append(r.joinToString(transform = {
                (if(it.isStored)"*" else "")+getMemberName(members[it.memberPosition]) +
                        if (it.operator == AggOperators.PLUS) "" else it.operator.code
            }))
            sb.append("}")
        }
        return sb.toString()
    }

    internal fun getMemberName(member:Member):String{
        return member.name+'['+member.position+']'
    }

}
