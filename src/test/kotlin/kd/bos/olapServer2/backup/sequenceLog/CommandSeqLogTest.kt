/*
 * Tests the command sequence log. SeqLogger writes records keyed by id and reads them back by a
 * starting id or a list of ids, and its static readers scan a whole directory with time and id
 * filters. Records are LogMessage data built from MetadataCommandInfo, and their command field is
 * JSON that is decoded again through JsonHelper's mapper. Other tests cover collecting a read flow
 * on a different thread, the low-level row parser and line splitter, and stopping 7z archiving
 * through an IContinueToken.
 */
package kd.bos.olapServer2.backup.sequenceLog

import java.io.File
import java.nio.file.Files
import java.time.Instant
import java.time.LocalDateTime
import java.time.ZoneId
import java.util.concurrent.CancellationException
import kd.bos.olapServer2.common.CommandTypes
import kd.bos.olapServer2.common.IContinueToken
import kd.bos.olapServer2.dataSources.CommandInfo
import kd.bos.olapServer2.dataSources.MetadataCommandInfo
import kd.bos.olapServer2.tools.JsonHelper
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertIs

class CommandSeqLogTest {
    /**
     * Each test instance gets its own temporary directory, which clean deletes afterwards.
     */
    private val dir: File = Files.createTempDirectory("commands").toFile()
    /**
     * The logger and the static directory readers share this strategy and reader, so they agree on
     * the record type and on file naming.
     */
    private val strategy = SeqLogger.createStrategy(CommandLogRecord::class.java, "commands")
    private val reader = SeqLogger.createReader(CommandLogRecord::class.java)

    @AfterTest
    fun clean() {
        dir.deleteRecursively()
    }

    // a record reads its fields from the shared row parser, so it is taken apart as it is emitted
    private suspend fun Flow<CommandLogRecord>.ids() = map { it.id }.toList()

    /**
     * The command JSON is decoded while the flow emits each record and is paired with its id and
     * traceId.
     */
    private suspend fun Flow<CommandLogRecord>.commands() =
        map { Triple(it.id, it.traceId, JsonHelper.mapper.readValue(it.command, CommandInfo::class.java)) }.toList()

    /**
     * Id 1 becomes a create of cube1 and every other id a drop of cube<id>. The long array carries
     * id*10, which is read back as traceId (30 for id 3), and a time.
     */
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
                // Each record's time is now plus id seconds, so id 3 is at now+3000 ms and id 4 at
                // now+4000 ms.
                log.write(id, message(id, now + id * 1000).logData)
            }
            // Reads come after flush, so all five writes are visible to them.
            log.flush()
            runBlocking {
                // read(3L) yields ids from 3 onward in id order. The array form yields only the
                // listed ids.
                assertEquals(listOf(3L, 4L, 5L), log.read(3L, reader).ids())
                assertEquals(listOf(2L, 5L), log.read(arrayOf(2L, 5L), reader).ids())
            }
            assertEquals(5L, log.getLastCommandId())
        }

        // After the logger is closed, the directory is read with no logger open.
        runBlocking {
            // Ids 2 to 4 are read inclusively, with no time bounds.
            val records = SeqLogger.readDirectoryFlow(strategy, dir.path, null, null, 2L, 4L, reader).commands()
            assertEquals(listOf(2L, 3L, 4L), records.map { it.first })
            // The traceId of id 3 is 3*10 = 30, taken from message.
            assertEquals(30L, records[1].second)
            val cmd = records[1].third
            assertIs<MetadataCommandInfo>(cmd)
            assertEquals("cube3", cmd.name)
            assertEquals(CommandTypes.drop, cmd.action)

            // A start at now+3500 falls between id 3 (now+3000) and id 4 (now+4000), so only ids 4
            // and 5 pass the filter.
            val start = LocalDateTime.ofInstant(Instant.ofEpochMilli(now + 3500), ZoneId.systemDefault())
            assertEquals(listOf(4L, 5L), SeqLogger.readDirectoryFlow(strategy, dir.path, start, null, null, null, reader).ids())

            // Only id 1 was written with the create action.
            val first = SeqLogger.readDirectoryFlow(strategy, dir.path, arrayOf(1L), reader).commands().single()
            assertEquals(CommandTypes.create, (first.third as MetadataCommandInfo).action)
        }
    }

    @Test
    fun aFlowIsCollectedOnAnotherThread() {
        SeqLogger(dir.path, 100, 100, 4, seqLogNameStrategy = strategy).use { log ->
            log.write(1, message(1, 0).logData)
            log.flush()
            // The flow is built inside one runBlocking and collected on an IO thread, so
            // collection must not depend on the thread that created the flow.
            val flow = runBlocking { log.read(1L, reader) }
            assertEquals(listOf(1L), runBlocking(Dispatchers.IO) { flow.ids() })
        }
    }

    @Test
    fun rowsAndHeadsAreParsed() {
        // parseFields reads a name:type list, and the first field here is named id.
        val field = SeqLogRowParser.parseFields("id:LongDecimal")[0]
        assertEquals("id", field.name)
        // a single field takes the whole row, separators and all
        val parser = SeqLogRowParser(arrayOf(field), ','.code.toByte())
        parser.parse("1,2".byteInputStream())
        assertEquals("1,2", parser.getStringValue(field))
        // Lines split on both CRLF and LF. The empty line between two LFs is kept as an empty
        // string.
        val lines = SeqLogLnRowInputStream("a\r\nb\n\nc".byteInputStream())
        assertEquals(listOf("a", "b", "", "c"), List(4) { String(lines.createLineInputStream().readBytes()) })
    }

    @Test
    fun aStoppedZipLeavesNoArchive() {
        // Before zipping, the directory holds only this small log2 file containing "1,".
        val file = SeqLogV2FileEntry(strategy, File(dir, "commands_1_1.log2").apply { writeText("1,") })
        assertFailsWith<CancellationException> {
            // The token refuses at once, so archiving must throw CancellationException.
            SeqLog7zEntry.create7zFile(dir.path, "commands_1_1.logz", arrayOf(file), strategy, object : IContinueToken {
                override fun canContinue() = false
            })
        }
        // Only the source file remains, so no partial logz archive is left.
        assertEquals(listOf("commands_1_1.log2"), dir.list()!!.toList())
    }
}
