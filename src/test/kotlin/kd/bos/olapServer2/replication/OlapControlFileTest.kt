/*
 * Checks the control-file readers in a fresh temporary directory per test, deleted afterwards. A
 * legacy lsn.control written by ControlConfig.save is read through
 * OlapControlFile.readControlConfig, which replaces it with olap.control. Malformed files make
 * either reader throw.
 */
package kd.bos.olapServer2.replication

import java.io.DataOutputStream
import java.io.File
import java.nio.file.Files
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertTrue

class OlapControlFileTest {
    private val dir: File = Files.createTempDirectory("control").toFile()

    @AfterTest
    fun clean() {
        dir.deleteRecursively()
    }

    @Test
    fun lsnControlIsMigratedToOlapControl() {
        ControlConfig(3, 8, 0).save(File(dir, "lsn.control").path)

        val read = OlapControlFile.readControlConfig(dir.path)
        assertEquals(3, read.controlConfig.recoveryStartLSN)
        assertEquals(8, read.controlConfig.checkPointLSN)
        assertFalse(File(dir, "lsn.control").exists())
        assertTrue(File(dir, "olap.control").exists())
        // This second read comes from olap.control, whose end LSN equals the checkpoint LSN 8
        // saved into lsn.control.
        assertEquals(8, OlapControlFile.readControlConfig(dir.path).controlConfig.recoveryEndLSN)
    }

    @Test
    fun badFilesAreRejected() {
        val file = File(dir, "olap.control")
        DataOutputStream(file.outputStream()).use { it.writeShort(2) }
        assertFailsWith<RuntimeException> { OlapControlFile.readOlapControl(file.path) }

        // A recovery start of 9 past a checkpoint of 5 must be refused when read back.
        ControlConfig(9, 5, 0).save(File(dir, "lsn.control").path)
        assertFailsWith<RuntimeException> { ControlConfig.readControlConfig(File(dir, "lsn.control").path) }
    }
}
