/*
 * Tests that MutableRunLengthListInt stores ints in segments of 0x10000 values with a per-segment
 * encoding, and that ImmutableRunLengthListInt reads them back after the files are reopened.
 * Segment byte offsets are kept in a min-list over zip.key, and encoded segments in a dynamic
 * segment container over zip.dat. Both files are created by a DefaultByteBufferProvider in a
 * temporary directory. The same two files are opened again in a second provider block to check the
 * encoded bytes, point reads, and ranged batch reads.
 */
package kd.bos.olapServer2.memoryMappedFiles.runLengthEncodingV3

import java.io.File
import java.nio.file.Files
import java.util.Random
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals

import kd.bos.olapServer2.memoryMappedFiles.HeadFieldCollectionBuilder
import kd.bos.olapServer2.memoryMappedFiles.ListMetadata
import kd.bos.olapServer2.memoryMappedFiles.byteBufferProviders.DefaultByteBufferProvider
import kd.bos.olapServer2.memoryMappedFiles.containers.MutableDynamicSegmentContainer
import kd.bos.olapServer2.memoryMappedFiles.minListIntV3.MinImmutableListByteOffset
import kd.bos.olapServer2.memoryMappedFiles.minListIntV3.MinMutableListByteOffset

class MutableRunLengthListIntTest {
    private val dir: File = Files.createTempDirectory("rle").toFile()

    @AfterTest
    fun clean() {
        dir.deleteRecursively()
    }

    /**
     * The head field collection is shared by the writer and the reader, so both interpret zip.key
     * the same way.
     */
    private val items = ListMetadata.ListHeadFieldCollection(HeadFieldCollectionBuilder.build("rle test"))

    @Test
    fun segmentsAreWrittenInEachFormatAndReadBack() {
        // The fixed seed 5 makes the random segments the same on every run.
        val random = Random(5)
        // One segment per format: constant, RK (few runs, negative), RKV2 (many runs), DK, DKV2.
        val segments = listOf(
            IntArray(0x10000) { 7 },
            IntArray(0x10000) { if (it < 100) -5 else if (it < 30000) 1 else 70000 },
            IntArray(0x10000) { (it / 50) % 200 },
            IntArray(0x10000) { random.nextInt(256) },
            IntArray(0x10000) { 1_000_000 + random.nextInt(200) }
        )
        // The five segments are concatenated into 5 * 0x10000 = 327680 expected values.
        val expected = IntArray(segments.size * 0x10000)
        segments.forEachIndexed { i, s -> s.copyInto(expected, i * 0x10000) }

        DefaultByteBufferProvider(dir.path).use { provider ->
            val keyRes = provider.create("zip.key", false)
            val list = MutableRunLengthListInt(
                MinMutableListByteOffset(ListMetadata<Long>(keyRes.open(items), items), keyRes),
                MutableDynamicSegmentContainer(provider.create("zip.dat", false)))
            expected.forEach { list.add(it) }
            // Flush runs before the count check and before the provider closes, so the last
            // segment reaches zip.dat.
            list.flush()
            assertEquals(expected.size.toLong(), list.count)
        }

        // Reopened from disk.
        DefaultByteBufferProvider(dir.path).use { provider ->
            val keyRes = provider.create("zip.key", false)
            val offsets = MinImmutableListByteOffset(ListMetadata<Long>(keyRes.open(items), items), keyRes)
            val data = MutableDynamicSegmentContainer(provider.create("zip.dat", false)).immutableObject
            // Offset 0's upper 32 bits are checked against 0xFFFF. Its lower half is not checked.
            assertEquals(0xFFFFL, offsets[0] shr 32)
            // The first byte of segments 1 to 4 is checked as 4, 9, 5 and 13, one value per format
            // after the constant segment.
            assertEquals(listOf(4, 9, 5, 13), (1L..4L).map { data.getBuffer(offsets[it]).getByte(0).toInt() })

            val read = ImmutableRunLengthListInt(offsets, data, expected.size.toLong())
            // Point reads sample every 97th row across all segments.
            for (i in expected.indices step 97) {
                assertEquals(expected[i], read[i.toLong()], "row $i")
            }
            val result = IntArray(expected.size)
            // The end index is inclusive, so 0 to size-1 fills the whole array.
            read.batchGet(0, expected.size - 1L, result)
            assertContentEquals(expected, result)
            val part = IntArray(20)
            // The range 0x2FFF5..0x30008 holds 20 values that cross the boundary at 0x30000: 11
            // from segment 2 and 9 from segment 3.
            read.batchGet(0x2FFF5, 0x30008, part)
            assertContentEquals(expected.copyOfRange(0x2FFF5, 0x30009), part)
        }
    }
}
