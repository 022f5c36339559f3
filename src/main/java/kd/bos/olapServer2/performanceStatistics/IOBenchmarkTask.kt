package kd.bos.olapServer2.performanceStatistics

import java.io.File
import java.io.RandomAccessFile
import java.util.concurrent.atomic.AtomicInteger
import kd.bos.olapServer2.common.Paths
import kd.bos.olapServer2.tools.FileTools

/**
 * Sequential disk I/O: each run writes a file block by block, forces it to disk and reads it back;
 * the count is the bytes written and read. Every task (and clone) has its own numbered file under
 * the benchmark's hardware folder.
 */
class IOBenchmarkTask(name: String, private val fileCounter: AtomicInteger, ctx: BenchmarkContext) : BenchmarkTask(name, ctx) {
    private val file: File

    init {
        val path = Paths.get(ctx.dataProvider.benchmarkPath, "hardware").toString()
        FileTools.autoMakeDir(path)
        file = File(path, "io${fileCounter.incrementAndGet()}.temp")
    }

    override fun getStatisticCount(): Long = 2L * BLOCK_SIZE * BLOCK_COUNT

    override fun execute() {
        val block = ByteArray(BLOCK_SIZE) { it.toByte() }
        RandomAccessFile(file, "rw").use { raf ->
            raf.setLength(0)
            for (i in 0 until BLOCK_COUNT) {
                raf.write(block)
            }
            raf.fd.sync()
            raf.seek(0)
            for (i in 0 until BLOCK_COUNT) {
                raf.readFully(block)
            }
        }
    }

    fun clone(): IOBenchmarkTask = IOBenchmarkTask(name, fileCounter, ctx)

    override fun close() {
        file.delete()
    }

    companion object {
        private const val BLOCK_SIZE = 64 * 1024
        private const val BLOCK_COUNT = 256
    }
}
