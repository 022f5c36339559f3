/*
 * Replays a cube-recover redo record by restoring a cube from a backup file. The record body
 * carries two length-prefixed names, the cube name and then the file name, which are read in turn
 * when the object is built. recoveryCube runs a RecoveryCommandExecutor on whichever backup exists
 * and then leaves the file under a name derived from the page LSN.
 */
package kd.bos.olapServer2.replication

import java.io.FileInputStream
import java.nio.ByteBuffer

import kd.bos.olapServer2.backup.DirectFile
import kd.bos.olapServer2.backup.RecoveryCommandExecutor
import kd.bos.olapServer2.common.Paths
import kd.bos.olapServer2.dataSources.RecoveryCommandInfo
import kd.bos.olapServer2.storages.OlapWorkspace
import kd.bos.olapServer2.tools.FileTools
import kd.bos.olapServer2.tools.Res

open class CubeRecoverRecord(val head: RedoRecordHead, val body: ByteBuffer)
    : ICubeRecoverRecord {

    override val redoType: RedoType get() = head.type

    override val cubeId: Int get() = parseCubeId()

    override fun isOlapLevel(): Boolean = true

    override val tid: Long get() = head.tid

    /**
     * Property initializers run in order, so the cube name takes the first prefixed string from
     * body's current position.
     */
    val cubeName = parseCubeName()

    /**
     * This reads the next prefixed string, so it must follow cubeName.
     */
    val fileName = parseFileName()

    // the head stores the cube id bitwise-inverted, so it is always negative
    private fun parseCubeId (): Int {
        val cId = head.cubeId
        require(cId < 0)
        return cId.inv()
    }

    private fun parseCubeName (): String {
        // The length byte is unsigned, so 0x85 gives 133 and values range from 1 to 255.
        val length = body.get().toInt() and 0x00FF
        require(length > 0)
        val name = ByteBuffer.allocate(length)
        body.get(name.array(), 0, length)
        // The bytes are decoded with the platform default charset.
        return String(name.array())
    }

    fun parseFileName (): String {
        val length = body.get().toInt() and 0x00FF
        require(length > 0)
        val fName = ByteBuffer.allocate(length)
        body.get(fName.array(), 0, length)
        return String(fName.array())
    }

    @Suppress("ComplexMethod")
    override fun recoveryCube(olapWorkspace: OlapWorkspace, recoveryFilesPath: String, pageLsn: Long) {

        // If the named backup is gone, for cube "sales" and pageLsn 42 the executor reads
        // "sales_42.backup" instead.
        val cubeBackupFile = Paths.get(recoveryFilesPath, fileName).toFile()
        if (!cubeBackupFile.exists()) {
            val recoveryCommandInfo = RecoveryCommandInfo(cubeName, DirectFile())
            RecoveryCommandExecutor(
                olapWorkspace,
                recoveryCommandInfo,
                cubeName,
                olapWorkspace.rootPath,
                FileInputStream(Paths.get(recoveryFilesPath, "${cubeName}_$pageLsn.backup").toFile()),
                cubeId
            ).run()
        }
        else {
            RecoveryCommandExecutor(
                olapWorkspace,
                RecoveryCommandInfo(
                    cubeName,
                    DirectFile()
                ),
                cubeName,
                olapWorkspace.rootPath,
                FileInputStream(cubeBackupFile),
                cubeId
            ).run()

            // After a restore the backup is renamed to that LSN-based name, so a later replay with
            // the same pageLsn finds it through the first branch.
            val newName = "${cubeName}_$pageLsn.backup"
            val newBackupFile = Paths.get(recoveryFilesPath, newName).toFile()
            // Any existing file with the target name is removed first so the rename does not
            // collide with it.
            if (newBackupFile.exists()) { newBackupFile.delete() }
            if (!FileTools.rename(cubeBackupFile, newName)) {
                throw Res.getRuntimeException("error," +
                        "replay backupFile[${cubeBackupFile.absolutePath}] rename failed."
                )
            }
        }
    }

    override fun toString(): String {
        return "cubeID: $cubeId, tid: ${head.tid}, cubeName:$cubeName, fileName:$fileName cubeRecover\n"
    }

}
