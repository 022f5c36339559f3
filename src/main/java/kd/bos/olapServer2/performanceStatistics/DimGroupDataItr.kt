package kd.bos.olapServer2.performanceStatistics

import java.util.Random
import kd.bos.olapServer2.computingEngine.IntArraySequenceBuilder
import kd.bos.olapServer2.metadata.Dimension
import kd.bos.olapServer2.metadata.Measure

/**
 * Walks the keys the sequence builder defines, refilling resultIntArray in place; each row gets
 * measure values drawn from a Random seeded with seed, so every run writes the same data.
 */
class DimGroupDataItr(dims: Array<Dimension>, measures: Array<Measure>, seq: IntArraySequenceBuilder, seed: Int) {
    private val iterator = seq.build()
    private val random = Random(seed.toLong())

    val resultIntArray: IntArray = seq.target

    val currentRowMeasureValue: Array<Any?> = arrayOfNulls(measures.size)

    init {
        require(resultIntArray.size == dims.size)
    }

    fun next(): Boolean {
        if (!iterator.next()) return false
        for (i in currentRowMeasureValue.indices) {
            currentRowMeasureValue[i] = random.nextInt(10000).toLong()
        }
        return true
    }
}
