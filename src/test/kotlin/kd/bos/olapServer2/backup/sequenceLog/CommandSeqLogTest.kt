package kd.bos.olapServer2.backup.sequenceLog

import java.io.File
import java.nio.file.Files
import java.time.Instant
import java.time.LocalDateTime
import java.time.ZoneId
import kd.bos.olapServer2.common.CommandTypes
import kd.bos.olapServer2.dataSources.CommandInfo
import kd.bos.olapServer2.dataSources.MetadataCommandInfo
import kd.bos.olapServer2.tools.JsonHelper
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertIs

class CommandSeqLogTest {
    private val dir: File = Files.createTempDirectory("commands").toFile()
    private val strategy = SeqLogger.createStrategy(CommandLogRecord::class.java, "commands")
    private val reader = SeqLogger.createReader(CommandLogRecord::class.java)

    @AfterTest
    fun clean() {
        dir.deleteRecursively()
    }

    // a record reads its fields from the shared row parser, so it is taken apart as it is emitted
    private suspend fun Flow<CommandLogRecord>.ids() = map { it.id }.toList()

    private suspend fun Flow<CommandLogRecord>.commands() =
        map { Triple(it.id, it.traceId, JsonHelper.mapper.readValue(it.command, CommandInfo::class.java)) }.toList()

    private fun message(id: Long, time: Long) = LogMessage().apply {
        val cmd = MetadataCommandInfo()
        cmd.name = "cube$id"
        cmd.action = if (id == 1L) CommandTypes.create else CommandTypes.drop
        setCommand(id, cmd, arrayOf<Long?>(id * 10, time))
    }

    @Test
    fun commandsAreWrittenAndReadBackThroughFilters() {
        val now = System.currentTimeMillis()
        SeqLogger(dir.path, 3, 100, 4, seqLogNameStrategy = strategy).use { log ->
            // ids may arrive out of order; the log keeps them in id order
            for (id in longArrayOf(2, 1, 3, 4, 5)) {
                log.write(id, message(id, now + id * 1000).logData)
            }
            log.flush()
            runBlocking {
                assertEquals(listOf(3L, 4L, 5L), log.read(3L, reader).ids())
                assertEquals(listOf(2L, 5L), log.read(arrayOf(2L, 5L), reader).ids())
            }
            assertEquals(5L, log.getLastCommandId())
        }

        runBlocking {
            val records = SeqLogger.readDirectoryFlow(strategy, dir.path, null, null, 2L, 4L, reader).commands()
            assertEquals(listOf(2L, 3L, 4L), records.map { it.first })
            assertEquals(30L, records[1].second)
            val cmd = records[1].third
            assertIs<MetadataCommandInfo>(cmd)
            assertEquals("cube3", cmd.name)
            assertEquals(CommandTypes.drop, cmd.action)

            val start = LocalDateTime.ofInstant(Instant.ofEpochMilli(now + 3500), ZoneId.systemDefault())
            assertEquals(listOf(4L, 5L), SeqLogger.readDirectoryFlow(strategy, dir.path, start, null, null, null, reader).ids())

            val first = SeqLogger.readDirectoryFlow(strategy, dir.path, arrayOf(1L), reader).commands().single()
            assertEquals(CommandTypes.create, (first.third as MetadataCommandInfo).action)
        }
    }
}
