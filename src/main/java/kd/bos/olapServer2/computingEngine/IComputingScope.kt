/*
 * What a unit's execute reads from: factor values by factor, data, member or text, plus internal
 * variables by index.
 */
package kd.bos.olapServer2.computingEngine

import kd.bos.olapServer2.metadata.Member

interface IComputingScope {
    fun getValue(factor: Factor): Any?
    fun getValue(data: OverrideData): Any?
    fun getValue(member: Member): Any?
    fun getValue(dimAndMembers: String): Any?
    fun getInternalVariable(varIndex: Int): Any
}
