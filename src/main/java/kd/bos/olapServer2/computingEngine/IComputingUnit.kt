/*
 * One computation: a target, its factors, a compute mode and execute, which produces the value.
 */
package kd.bos.olapServer2.computingEngine

interface IComputingUnit {
    val target: OverrideData
    val factors: IFactorCollection
    val computeMode: ComputeMode
    fun execute(scope: IComputingScope): Any?
}
