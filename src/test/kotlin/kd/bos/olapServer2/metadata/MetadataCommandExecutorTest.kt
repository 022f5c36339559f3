/*
 * Tests metadata commands on an OlapWorkspace: creating a cube from JSON, adding a member,
 * dropping a measure, dropping the cube, and rebuilding partitions after a dimension reorder. Each
 * change is checked in the live workspace. In the first test, changes are checked again after
 * OlapMetadata is read fresh from the directory, which shows they were written out. Commands are
 * MetadataCommandInfo values decoded from JSON text through JsonHelper's mapper.
 */
package kd.bos.olapServer2.metadata

import java.io.File
import java.nio.file.Files
import kd.bos.olapServer2.dataSources.MetadataCommandInfo
import kd.bos.olapServer2.dataSources.SaveCommandInfo
import kd.bos.olapServer2.dataSources.SelectCommandInfo
import kd.bos.olapServer2.metadata.builds.CubeBuilder
import kd.bos.olapServer2.query.SelectCommandExecutor
import kd.bos.olapServer2.storages.OlapWorkspace
import kd.bos.olapServer2.storages.SaveCommandExecutor
import kd.bos.olapServer2.tools.JsonHelper
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertNull

class MetadataCommandExecutorTest {
    private val dir: File = Files.createTempDirectory("olap").toFile()

    @AfterTest
    fun clean() {
        dir.deleteRecursively()
    }

    /**
     * JSON is decoded into MetadataCommandInfo, so each command can be written as text.
     */
    private fun command(json: String) = JsonHelper.mapper.readValue(json, MetadataCommandInfo::class.java)

    @Test
    fun memberIsAddedAndMeasureDropped() {
        // The cube is created directly through CubeCreateMetadataCommand with an id from
        // assignNextId. Later changes go through MetadataCommandExecutor for cube c.
        OlapWorkspace(OlapMetadata.ReadFrom(dir.path), dir.path).use { workspace ->
            CubeCreateMetadataCommand(command("""{"type":"metadata","action":"create","metadataType":"Cube","name":"c",
                "dimensions":[{"name":"D","members":[{"name":"m0"}]}],
                "measures":[{"name":"v1"},{"name":"v2"}],"properties":{"database":"db"}}"""), workspace, workspace.assignNextId()).execute()
            MetadataCommandExecutor(command("""{"action":"create","metadataType":"Member","parentName":"D","name":"m1"}"""), workspace, "c").run()
            MetadataCommandExecutor(command("""{"action":"drop","metadataType":"Measure","name":"v1"}"""), workspace, "c").run()
            // M1 differs from the existing m1 only by case and must be refused.
            assertFailsWith<RuntimeException> {
                MetadataCommandExecutor(command("""{"action":"create","metadataType":"Member","parentName":"D","name":"M1"}"""), workspace, "c").run()
            }
            val cube = workspace.getCubeWorkspace("c").metadata
            // m1 is added after m0, so it takes position 1.
            assertEquals(1, cube.members("D").getValue("m1"))
            // After v1 is dropped, v2 moves to position 0.
            assertEquals(listOf("v2" to 0), cube.measures.map { it.name to it.position })
        }
        // Metadata is read again from disk to confirm the member, the measure drop and the
        // database property were stored.
        val metadata = OlapMetadata.ReadFrom(dir.path)
        assertEquals("db", metadata.cubes["c"].properties["database"])
        OlapWorkspace(metadata, dir.path).use { workspace ->
            val cube = workspace.getCubeWorkspace("c").metadata
            assertEquals(mapOf("m0" to 0, "m1" to 1), cube.members("D"))
            assertEquals(listOf("v2"), cube.measures.map { it.name })
            MetadataCommandExecutor(command("""{"action":"drop","metadataType":"Cube","name":"c"}"""), workspace, "c").run()
            // The dropped cube is gone from the workspace, and the fresh read below finds no cubes
            // on disk.
            assertNull(workspace.tryGet("c"))
        }
        assertEquals(0, OlapMetadata.ReadFrom(dir.path).cubes.count)
    }

    @Test
    fun partitionRebuildFollowsTheNewDimensionOrder() {
        OlapWorkspace(OlapMetadata.ReadFrom(dir.path), dir.path).use { workspace ->
            CubeCreateMetadataCommand(command("""{"action":"create","metadataType":"Cube","name":"c","partitionDimensions":["Y"],"measures":[{"name":"v"}],
                "dimensions":[{"name":"A","members":[{"name":"a0"},{"name":"a1"}]},{"name":"B","members":[{"name":"b0"}]},{"name":"Y","members":[{"name":"y0"}]}]}"""),
                workspace, workspace.assignNextId()).execute()
            val cube = workspace.getCubeWorkspace("c")
            val save = JsonHelper.mapper.readValue("""{"dimensions":["A","B","Y"],"measures":["v"]}""", SaveCommandInfo::class.java)
            workspace.execute("c") { SaveCommandExecutor(it, save, listOf<Array<Any?>>(arrayOf(7, "a1", "b0", "y0")).iterator()).write() }
            // The rebuilder moves B to the front: get(1) takes B, remove drops it, and add(0, …)
            // puts it first, giving B, A, Y.
            object : CubeWorkspaceRebuilder(workspace, cube) {
                override val rebuildMode get() = RebuildMode.PARTITION_REBUILD
                override fun reBuildMetadata(builder: CubeBuilder) = builder.dimensions.run { add(0, get(1).also { remove(it) }) }
            }.use { it.rebuild() }
            val rows = mutableListOf<String>()
            // The select names A, B and Y explicitly, so the output follows this order whatever
            // order the rebuilt cube stores.
            val select = """{"dimensions":[{"name":"A"},{"name":"B"},{"name":"Y"}],"measures":["v"]}"""
            SelectCommandExecutor(JsonHelper.mapper.readValue(select, SelectCommandInfo::class.java), workspace, cube).buildResult { rows.add(it.toList().toString()) }
            // The single row must survive the partition rebuild with its value and member names
            // intact.
            assertEquals(listOf("[7, a1, b0, y0]"), rows)
        }
    }

    /**
     * Maps each member name of a dimension to its position.
     */
    private fun Cube.members(dimension: String) = dimensions[dimension].members.associate { it.name to it.position }
}
