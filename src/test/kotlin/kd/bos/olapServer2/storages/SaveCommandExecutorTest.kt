/*
 * Exercises SaveCommandExecutor directly on an OlapWorkspace in a temporary folder, with no
 * server. Helpers create a cube of Account and Period and save rows given as one JSON array per
 * line, with the amount first. A value is read back by looking up the row's key in partition -1's
 * input row list. Tests close the workspace and open it again on the same folder to check what
 * persists. They cover increment saves, dynamic-calc members, rows zipped by gc, adding and
 * dropping a dimension, and a zip executor that survives a failing task.
 */
package kd.bos.olapServer2.storages

import java.io.BufferedReader
import java.io.StringReader
import java.nio.file.Path
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import java.util.concurrent.locks.Lock
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertNull
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import kd.bos.olapServer2.common.CommandTypes
import kd.bos.olapServer2.dataEntities.InputRow
import kd.bos.olapServer2.dataSources.MetadataCommandInfo
import kd.bos.olapServer2.dataSources.SaveCommandInfoV2
import kd.bos.olapServer2.metadata.CubeCreateMetadataCommand
import kd.bos.olapServer2.metadata.MetadataCommandExecutor
import kd.bos.olapServer2.metadata.MetadataTypes
import kd.bos.olapServer2.metadata.OlapMetadata
import kd.bos.olapServer2.storages.gc.ZipTaskExecutor

class SaveCommandExecutorTest {
    @TempDir
    lateinit var root: Path

    /**
     * Metadata is read from the same folder the workspace stores into.
     */
    private fun open() = OlapWorkspace(OlapMetadata.ReadFrom(root.toString()), root.toString())

    private fun createCube(olap: OlapWorkspace, periodCount: Int) {
        fun dimension(name: String, members: List<String>) = MetadataCommandInfo.DimensionInfo().also {
            it.name = name
            it.members = members.map { m -> MetadataCommandInfo.MemberInfo().also { i -> i.name = m } }
        }
        val cmd = MetadataCommandInfo()
        cmd.name = "sales"
        cmd.action = CommandTypes.create
        cmd.metadataType = MetadataTypes.Cube
        cmd.dimensions = listOf(dimension("Account", listOf("a1", "a2")), dimension("Period", (0 until periodCount).map { "p$it" }))
        cmd.measures = listOf(MetadataCommandInfo.MeasureInfo().also { it.name = "amount" })
        // The cube takes the next id the workspace assigns.
        CubeCreateMetadataCommand(cmd, olap, olap.assignNextId()).execute()
    }

    private fun save(olap: OlapWorkspace, data: String, increment: Boolean = false, disallowDynamicData: Boolean = false) {
        // Saves run inside execute for the cube, which hands the cube workspace to the executor.
        olap.execute("sales") { cubeWorkspace ->
            val info = SaveCommandInfoV2()
            info.measures = listOf("amount")
            info.dimensions = listOf("Account", "Period")
            info.isIncrement = increment
            info.disallowDynamicData = disallowDynamicData
            SaveCommandExecutor(cubeWorkspace, info, BufferedReader(StringReader(data))).write()
        }
    }

    /**
     * A version is set only once the Version dimension exists; a negative key index means no
     * stored row, read as null.
     */
    private fun read(olap: OlapWorkspace, account: String, period: String, version: String? = null): Any? {
        val cubeWorkspace = olap.getCubeWorkspace("sales")
        val row = InputRow(cubeWorkspace.metadata)
        row.setDimensionValue("Account", account)
        row.setDimensionValue("Period", period)
        if (version != null) row.setDimensionValue("Version", version)
        val list = cubeWorkspace.partitionWorkspaces.getOrCreate(-1).inputRowList
        val index = list.getKeyIndex(row.keys)
        return if (index < 0) null else list.getMeasureValues(index)[0]
    }

    @Test
    fun savedRowsAreReadAfterReopening() {
        open().use { olap ->
            createCube(olap, 2)
            // The string x is stored as given, and the later 2.5 replaces 1.5, so two rows remain.
            save(olap, "[1.5,\"a1\",\"p1\"]\n[\"x\",\"a2\",\"p0\"]")
            save(olap, "[2.5,\"a1\",\"p1\"]")
        }
        open().use { olap ->
            assertEquals(2L, olap.getCubeWorkspace("sales").rowCount)
            assertEquals(2.5, read(olap, "a1", "p1"))
            assertEquals("x", read(olap, "a2", "p0"))
            assertNull(read(olap, "a1", "p0"))
        }
    }

    @Test
    fun incrementAddsToTheStoredValue() {
        open().use { olap ->
            createCube(olap, 2)
            save(olap, "[5,\"a1\",\"p0\"]")
            // a1/p0 becomes 5 + 3 = 8, while the new a2/p1 row simply takes 4.
            save(olap, "[3,\"a1\",\"p0\"]\n[4,\"a2\",\"p1\"]", increment = true)
            assertEquals(8L, (read(olap, "a1", "p0") as Number).toLong())
            assertEquals(4L, (read(olap, "a2", "p1") as Number).toLong())
        }
    }

    @Test
    fun listedDynamicMemberIsNotStored() {
        open().use { olap ->
            createCube(olap, 2)
            val cmd = MetadataCommandInfo()
            cmd.name = "all"
            cmd.metadataType = MetadataTypes.Member
            cmd.parentName = "Account"
            cmd.storageType = "dynamicCalc"
            olap.execute("sales") { MetadataCommandExecutor(cmd, olap, "sales").run() }
            // The row for all is skipped without error; with disallowDynamicData the same kind of
            // row throws.
            save(olap, "[1,\"a1\",\"p0\"]\n[2,\"all\",\"p0\"]")
            assertNull(read(olap, "all", "p0"))
            assertFailsWith<RuntimeException> { save(olap, "[2,\"all\",\"p1\"]", disallowDynamicData = true) }
            // Only the a1/p0 row was stored.
            assertEquals(1L, olap.getCubeWorkspace("sales").rowCount)
        }
    }

    /**
     * 80000 rows, of which the first 65536 are zipped.
     */
    private fun fillAndZip(olap: OlapWorkspace) {
        // Two accounts times 40000 periods give 80000 rows, a1 holding i and a2 holding -i for
        // period pi.
        val periods = 40000
        createCube(olap, periods)
        save(olap, (0 until periods).joinToString("\n") { "[$it,\"a1\",\"p$it\"]\n[-$it,\"a2\",\"p$it\"]" })
        val cubeWorkspace = olap.getCubeWorkspace("sales")
        // The split count is polled for up to a minute after gc until it reaches 65536.
        cubeWorkspace.gc()
        val pool = cubeWorkspace.partitionWorkspaces.getOrCreate(-1).resourcePool
        val deadline = System.currentTimeMillis() + 60000
        while (pool.splitCount < 65536L && System.currentTimeMillis() < deadline) Thread.sleep(20)
        assertEquals(65536L, pool.splitCount)
    }

    private fun updateDimension(olap: OlapWorkspace, action: CommandTypes) {
        val cmd = MetadataCommandInfo()
        cmd.name = "Version"
        cmd.action = action
        cmd.metadataType = MetadataTypes.Dimension
        cmd.members = listOf("v0", "v1").map { m -> MetadataCommandInfo.MemberInfo().also { it.name = m } }
        olap.execute("sales") { MetadataCommandExecutor(cmd, olap, "sales").run() }
    }

    @Test
    fun zippedRowsAreFoundAfterReopening() {
        open().use { fillAndZip(it) }
        open().use { olap ->
            assertEquals(80000L, olap.getCubeWorkspace("sales").rowCount)
            assertEquals(7L, (read(olap, "a1", "p7") as Number).toLong())
            assertEquals(-39999L, (read(olap, "a2", "p39999") as Number).toLong())
            // Overwriting a row in the zipped range changes its value but not the row count.
            save(olap, "[1,\"a2\",\"p3\"]")
            assertEquals(80000L, olap.getCubeWorkspace("sales").rowCount)
            assertEquals(1L, (read(olap, "a2", "p3") as Number).toLong())
        }
    }

    @Test
    fun rowsKeepTheirValuesWhenADimensionIsAddedAndDropped() {
        open().use { olap ->
            fillAndZip(olap)
            updateDimension(olap, CommandTypes.create)
            // After the Version dimension is added, existing rows read under its first member v0
            // and nothing is stored under v1.
            assertEquals(7L, (read(olap, "a1", "p7", "v0") as Number).toLong())
            assertEquals(-39000L, (read(olap, "a2", "p39000", "v0") as Number).toLong())
            assertNull(read(olap, "a2", "p39000", "v1"))
        }
        open().use { olap ->
            assertEquals(-5L, (read(olap, "a2", "p5", "v0") as Number).toLong())
            updateDimension(olap, CommandTypes.drop)
            assertEquals(7L, (read(olap, "a1", "p7") as Number).toLong())
            assertEquals(-39000L, (read(olap, "a2", "p39000") as Number).toLong())
        }
    }

    @Test
    fun zipWorkerStartsAgainAfterAFailedTask() {
        val runs = LinkedBlockingQueue<Int>()
        val zip = object : ZipTaskExecutor<Int>() {
            override fun onSubmit(context: Int, oldTaskCount: Long, newTaskCount: Long) {}
            // Negative contexts fail in runCore; onError records them in the same queue as
            // successful runs.
            override fun runCore(context: Int, runLock: Lock) = if (context < 0) error("zip") else runs.put(context)
            override fun onError(context: Int, ex: Throwable) = runs.put(context)
        }
        zip.submit(-1, 2)
        // poll waits at most ten seconds and returns null if nothing arrived.
        assertEquals(-1, runs.poll(10, TimeUnit.SECONDS))
        zip.submit(1, 1)
        // The second task runs, so the worker carries on after the failure.
        assertEquals(1, runs.poll(10, TimeUnit.SECONDS))
    }
}
