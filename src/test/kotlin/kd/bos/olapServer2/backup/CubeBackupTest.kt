/*
 * Tests that a cube backed up to a byte stream by one OlapServer can be recovered by another
 * server rooted in a different directory. Each test writes the backup into a ByteArrayOutputStream
 * and replays its bytes through recovery, so the two temporary roots are the only files involved.
 * Recovery is checked for row count, for query results equal to the source, for taking the name
 * given in RecoveryCommandInfo, for refusing a cube that already exists, and for rejecting a
 * stream that has no backup header.
 */
package kd.bos.olapServer2.backup

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.nio.file.Path
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import kd.bos.olapServer2.dataSources.BackupCommandInfo
import kd.bos.olapServer2.dataSources.RecoveryCommandInfo
import kd.bos.olapServer2.replication.ReplicationTestCube
import kd.bos.olapServer2.server.OlapServer
import kd.bos.olapServer2.server.OlapSession

class CubeBackupTest {
    /**
     * Root of the server whose cube is backed up.
     */
    @TempDir
    lateinit var source: Path

    /**
     * Root of the server that receives the recovery.
     */
    @TempDir
    lateinit var target: Path

    @Test
    fun cubeBackedUpToStreamIsRestoredInAnotherDatabase() {
        val bytes = ByteArrayOutputStream()
        // The source cube's rows are captured before its server closes, so they can later be
        // compared with the restored cube.
        val expected = OlapServer(source.toString()).use { server ->
            ReplicationTestCube.create(server, false)
            server.backup(BackupCommandInfo(), OlapSession("sales"), bytes)
            ReplicationTestCube.select(server)
        }
        // Checking for three rows first means two empty results cannot pass the equality check
        // below.
        assertEquals(3, expected.size)
        OlapServer(target.toString()).use { server ->
            server.recovery(RecoveryCommandInfo("sales", DirectFile()), OlapSession("sales"), ByteArrayInputStream(bytes.toByteArray()))
            assertEquals(3L, server.getRowCount("sales"))
            assertEquals(expected, ReplicationTestCube.select(server))
            // the cube exists now, so the same backup is refused
            assertFailsWith<RuntimeException> {
                server.recovery(RecoveryCommandInfo("sales", DirectFile()), OlapSession("sales"), ByteArrayInputStream(bytes.toByteArray()))
            }
        }
    }

    @Test
    fun cubeRestoredUnderAnotherNameTakesThatName() {
        val bytes = ByteArrayOutputStream()
        OlapServer(source.toString()).use { server ->
            ReplicationTestCube.create(server, false)
            server.backup(BackupCommandInfo(), OlapSession("sales"), bytes)
        }
        val copy = ByteArrayOutputStream()
        OlapServer(target.toString()).use { server ->
            server.recovery(RecoveryCommandInfo("copy", DirectFile()), OlapSession("copy"), ByteArrayInputStream(bytes.toByteArray()))
            // The metadata JSON must start with the new name, so the name stored in the backup
            // (sales) was replaced by the one given to recovery.
            assertTrue(server.getCubeMetadata("copy").startsWith("{\"name\":\"copy\""))
            // a backup of the copy holds its files and is restored again
            server.backup(BackupCommandInfo(), OlapSession("copy"), copy)
            // Recovering a backup of a restored cube checks that the restored cube is complete
            // enough to be backed up and restored again.
            server.recovery(RecoveryCommandInfo("again", DirectFile()), OlapSession("again"), ByteArrayInputStream(copy.toByteArray()))
            assertEquals(3L, server.getRowCount("again"))
        }
    }

    @Test
    fun streamWithoutBackupHeaderIsRejected() {
        OlapServer(target.toString()).use { server ->
            assertFailsWith<RuntimeException> {
                // A zeroed 64-byte stream carries no backup header, so recovery must throw.
                server.recovery(RecoveryCommandInfo("sales", DirectFile()), OlapSession("sales"), ByteArrayInputStream(ByteArray(64)))
            }
            // The failed recovery must not leave a cube behind.
            assertEquals(emptyList(), server.cubes)
        }
    }
}
