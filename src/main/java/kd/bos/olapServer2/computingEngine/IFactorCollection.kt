package kd.bos.olapServer2.computingEngine

/**
 * Iterates the factors of the own cube only; factors of other cubes come from IOtherCubeFactorCollection.
 */
interface IFactorCollection : Iterable<Factor> {
    fun getFactor(data: OverrideData): Factor
    fun getFactor(text: String): Factor
}

interface IOtherCubeFactorCollection {
    val others: Map<Int, IFactorCollection>
    fun getOtherFactors(cubeId: Int): Iterable<Factor>
}
