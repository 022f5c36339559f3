/*
 * Runs a full BenchmarkTaskBuilder pass on a scratch database and checks its outputs. These are
 * the benchmark.profile JSON written under olaplogs/profile beside the database, a positive
 * throughput for every profile field, and the order of stage captions reported through
 * StandardCommandStatistics.stateChanged. The scratch directory must be empty at the end.
 */
package kd.bos.olapServer2.performanceStatistics

import java.io.File
import java.nio.file.Path
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import kd.bos.olapServer2.tools.JsonHelper

class BenchmarkTaskBuilderTest {
    @TempDir
    lateinit var root: Path

    @Test
    fun everyStageReportsItsThroughputIntoTheProfile() {
        val db = File(root.toFile(), "db").also { it.mkdirs() }
        val stages = ArrayList<String>()
        // Adding to stages under a lock keeps the list consistent if stateChanged fires from more
        // than one thread.
        val listener = { _: ICommandStatistics, item: CommandStatisticsItem -> synchronized(stages) { stages.add(item.captionResKey) }; Unit }
        StandardCommandStatistics.stateChanged += listener
        try {
            BenchmarkTaskBuilder(db.path, true).use { it.run() }
        } finally {
            // The listener is removed in finally, so a failed run does not leave it attached to
            // the static event.
            StandardCommandStatistics.stateChanged -= listener
        }
        val profile = JsonHelper.mapper.readValue(File(root.toFile(), "olaplogs/profile/benchmark.profile"), BenchmarkThroughput::class.java)
        val values = JsonHelper.mapper.convertValue(profile, Map::class.java)
        // The profile serializes to 16 fields, and each must be a positive number.
        assertEquals(16, values.size)
        assertTrue(values.values.all { (it as Number).toLong() > 0 }, values.toString())
        // Captions starting with CommandStatisticsItem_ are skipped, so the first three stage
        // captions are compared.
        assertEquals(listOf("WriteCube", "UpdateCube", "SingThreadSelect"), stages.filter { !it.startsWith("CommandStatisticsItem_") }.take(3))
        // the scratch database is gone
        assertEquals(emptyList(), db.list()!!.toList())
    }
}
