/*
 * Benchmarks reads from a run-length encoded int list stored in memory-mapped temp files under the
 * benchmark's "hardware" directory. Construction fixes the file names and the buffer provider.
 * init opens or builds the list and chooses random or sequential access. execute then reads
 * statisticCount elements. clone gives a second task that reads the same files in another access
 * order without rebuilding them.
 */
package kd.bos.olapServer2.performanceStatistics

import java.util.Random

import kd.bos.olapServer2.common.Paths
import kd.bos.olapServer2.memoryMappedFiles.DynamicIntMetadata
import kd.bos.olapServer2.memoryMappedFiles.HeadFieldCollectionBuilder
import kd.bos.olapServer2.memoryMappedFiles.ListMetadata
import kd.bos.olapServer2.memoryMappedFiles.MutableCanSetListLong
import kd.bos.olapServer2.memoryMappedFiles.byteBufferProviders.DefaultByteBufferProvider
import kd.bos.olapServer2.memoryMappedFiles.runLengthEncoding.RunLengthMutableListInt
import kd.bos.olapServer2.tools.FileTools

class RunLengthBenchmarkTask constructor(
    name: String,
    ctx: BenchmarkContext,
    private val dataTotal: Int,
    private val isCompress: Boolean,
    private val statisticCount: Long,
    var isRandom: Boolean = true,) : BenchmarkTask(name, ctx) {
    /**
     * Set either by init or beforehand by clone; init only builds the list when it is still null.
     */
    private var operateSegment: RunLengthMutableListInt? = null
    private var files: DefaultByteBufferProvider
    private var indexGenerator: IndexGenerator? = null
    /**
     * Property initializers run before the init block, and isCompress is already a constructor
     * property, so the template can be built here.
     */
    private val templateArray: IntArray = createTemplateArray()
    private val rkFilePath: String
    private val indexFilePath: String

    init {

        // The nanoTime suffix keeps the file names of separately constructed tasks apart.
        rkFilePath = "rk${System.nanoTime()}.temp"
        indexFilePath = "index${System.nanoTime()}.temp"
        val path = Paths.get(ctx.dataProvider.benchmarkPath, "hardware").toString()
        FileTools.autoMakeDir(path)
        this.files = DefaultByteBufferProvider(path)
    }


    override fun getStatisticCount(): Long {
        return statisticCount
    }


    override fun init() {
        // Reuses a list injected by clone, otherwise builds one and caches it for execute.
        val segment = operateSegment ?: getOrCreateRunLengthData(templateArray).also { operateSegment = it }
        indexGenerator = if (isRandom) {
            RandomIndexGenerator(segment.count)
        } else {
            OrderIndexGenerator(segment.count)
        }
    }

    private fun getOrCreateRunLengthData(templateData: IntArray): RunLengthMutableListInt {
        val rkList = open(indexFilePath, rkFilePath)
        // A count of zero means the files are new, so they are filled once; a non-empty list is
        // used as is. For example, dataTotal 100 with the 64-entry template writes entries 0..63
        // and then entries 0..35 again.
        if (rkList.count == 0L) {
            for (i in 0 until dataTotal) {
                rkList.add(templateData[i % templateData.size])
            }
            // Flushes after the bulk fill so the list is persisted before timing starts.
            rkList.flush()
        }
        return rkList
    }

    private fun open(indexFilePath: String, rkFilePath: String): RunLengthMutableListInt {
        val indexRes = files.create(indexFilePath, false)
        val indexHeadItems = ListMetadata.ListHeadFieldCollection(
                HeadFieldCollectionBuilder.build("Examplesoft Shrek Benchmark RunLengthListInt Index"))
        val indexMetadata = ListMetadata<Long>(indexRes.open(indexHeadItems), indexHeadItems)
        val index = MutableCanSetListLong(indexMetadata, indexRes)
        val rkByteResource = files.create(rkFilePath, false)
        val rkItems = DynamicIntMetadata.DynamicIntHeadFieldCollection(HeadFieldCollectionBuilder.build("Examplesoft shrek Benchmark RunLengthListInt RK"))
        val rkMetadata = DynamicIntMetadata(rkByteResource.open(rkItems), rkItems)
        // The run-length list combines a long list over the index file with int metadata over the
        // second file.
        return RunLengthMutableListInt(index, rkMetadata, rkByteResource)
    }


    private fun createTemplateArray(): IntArray {
        // In compress mode each 64-value cycle is three runs: 20 zeros, 25 ones and 19 zeros.
        return if (isCompress) {
            // long runs of equal values so the run-length encoding compresses well
            IntArray(64) { if (it in 20..44) 1 else 0 }
        } else {
            // Every neighbouring pair differs, so no runs form and encoding gains nothing.
            IntArray(64) { it }
        }
    }

    override fun execute() {
        val gen = indexGenerator!!
        val segment = operateSegment!!
        // Each iteration reads one element and discards the value, so only access cost is
        // measured.
        for (i in 0 until statisticCount) {
            segment[gen.index]
        }
    }

    fun clone(isRandom: Boolean): RunLengthBenchmarkTask {
        return RunLengthBenchmarkTask(name, ctx, dataTotal, isCompress, statisticCount, isRandom).also {
            // Opens this task's files through this task's provider, so the clone's init sees a
            // non-null list and skips filling. The clone's own file names stay unused for reading.
            it.operateSegment = open(indexFilePath, rkFilePath)
        }
    }

    override fun close() {
        files.close()
    }

    private interface IndexGenerator {
        val index: Long
    }

    /**
     * Yields indices in 0 until count. Random.nextInt throws if count is not positive.
     */
    private class RandomIndexGenerator internal constructor(count: Long) : IndexGenerator {
        private val maxInt: Int
        private val random = Random()

        init {
            maxInt = count.toInt()
        }

        override val index: Long
            get() {
                return random.nextInt(maxInt).toLong()
            }
    }

    /**
     * Cycles through indices in order and wraps: with count 3 it yields 0, 1, 2, 0, 1 and so on.
     */
    class OrderIndexGenerator(val count: Long) : IndexGenerator {
        private var _currentIndex: Long = 0
        override val index: Long
            get() = (_currentIndex++) % count
    }
}
