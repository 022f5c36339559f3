/*
 * Tests that cube metadata written by IMetadataDatabase.create and read back with readFrom
 * describes the same cube. The test also checks that this still holds after
 * CubeTool.downgradeMetadata turns the directory's cube.metaE2 into cube.json. describe flattens a
 * built Cube into one string covering name, properties, dimension and member positions, global
 * ids, deleted flags, storage types, measures with data types, and partition dimensions. One
 * string comparison therefore checks all of these at once.
 */
package kd.bos.olapServer2.metadata

import java.io.File
import java.nio.file.Files
import kd.bos.olapServer2.metadata.builds.CubeBuilder
import kd.bos.olapServer2.metadata.builds.DimensionBuilder
import kd.bos.olapServer2.metadata.builds.DimensionPartitionBuilder
import kd.bos.olapServer2.metadata.builds.MeasureBuilder
import kd.bos.olapServer2.metadata.builds.MemberBuilder
import kd.bos.olapServer2.storages.IMetadataDatabase
import kd.bos.olapServer2.tools.CubeTool
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue

class CubeMetadataStorageTest {
    private val dir: File = Files.createTempDirectory("cube").toFile()

    @AfterTest
    fun clean() {
        dir.deleteRecursively()
    }

    private fun describe(cube: Cube): String = buildString {
        append(cube.name).append(cube.properties.map { "${it.name}=${it.value}" })
        cube.dimensions.forEach { d ->
            append("|${d.position}:${d.name}:${d.globalID}")
            // iteratorWithDeleted includes the deleted member Old, so its flag and position must
            // survive storage too.
            d.members.iteratorWithDeleted().forEach { append(",${it.position}:${it.name}:${it.globalID}:${it.isDeleted}:${it.storageType}") }
        }
        cube.measures.forEach { append("|${it.position}:${it.name}:${it.globalID}:${it.dataType}") }
        // The cast requires the cube's partition to be a PartitionMetadata.
        append("|").append((cube.partition as PartitionMetadata).partitionDimensions.map { it.name })
    }

    @Test
    fun cubeIsWrittenAndReadBackInBothForms() {
        val builder = CubeBuilder()
        builder.name = "sales"
        builder.dimensions.add(DimensionBuilder("Account").also {
            it.members.add(MemberBuilder("Revenue", MemberStorageTypes.Stored))
            // A deleted member has to be kept in both stored forms.
            it.members.add(MemberBuilder("Old", MemberStorageTypes.Stored).also { m -> m.isDeleted = true })
            it.members.add(MemberBuilder("Margin", MemberStorageTypes.DynamicCalc))
        })
        builder.dimensions.add(DimensionBuilder("Year").also { it.members.add(MemberBuilder("2024", MemberStorageTypes.Stored)) })
        builder.measures.add(MeasureBuilder("amount", OlapDataTypes.`object`))
        builder.measures.add(MeasureBuilder("note", OlapDataTypes.string))
        builder.properties["database"] = "db1"
        builder.partition = DimensionPartitionBuilder().also { it.dimensions = arrayOf("Year") }
        // The expected text comes straight from the builder, before anything is written.
        val expected = describe(builder.build())

        IMetadataDatabase.create(dir.path, builder)
        assertEquals(expected, describe(IMetadataDatabase.readFrom(dir.path).build()))

        CubeTool().downgradeMetadata(dir.path)
        // After the downgrade, only the JSON form remains, and readFrom must still read it.
        assertFalse(File(dir, "cube.metaE2").exists())
        assertTrue(File(dir, "cube.json").exists())
        assertEquals(expected, describe(IMetadataDatabase.readFrom(dir.path).build()))
    }
}
