/*
 * Restores a cube from a backup stream. The 23-byte header picks the format version, and v3 and
 * later carry a transaction version. File entries are then written under the cube folder until a
 * false flag. The restored metadata database is renamed to cubeName and built, and the cube is
 * added to the workspace metadata under its write lock. Any failure after the folder is cleared
 * deletes the folder again.
 */
package kd.bos.olapServer2.backup

import java.io.DataInputStream
import java.io.File
import kd.bos.olapServer2.common.Paths
import kd.bos.olapServer2.metadata.builds.CubeEntry
import kd.bos.olapServer2.metadata.builds.OlapMetadataBuilder
import kd.bos.olapServer2.storages.IMetadataDatabase
import kd.bos.olapServer2.storages.OlapWorkspace
import kd.bos.olapServer2.tools.FileTools
import kd.bos.olapServer2.tools.Res

/**
 * Restores a cube backup written by CubeBackup into <rootPath>/<cubeName> and lists it in the
 * workspace's index.json under cubeId. transactionId is the backup's transaction version (0 for a
 * v2 backup, which has none).
 */
class CubeRecovery(
    private val olap: OlapWorkspace,
    private val cubeName: String,
    private val rootPath: String,
    private val input: DataInputStream,
    private val cubeId: Int
) {
    var transactionId: Long = 0L
        private set

    fun recovery() {
        val header = ByteArray(23)
        input.readFully(header)
        // The header must match one of the four constants exactly, so a v1 or truncated header is
        // rejected.
        val version = when (String(header, Charsets.US_ASCII)) {
            BackupConstant.backupFileHeader_v2 -> 2
            BackupConstant.backupFileHeader_v3 -> 3
            BackupConstant.backupFileHeader_v4 -> 4
            BackupConstant.backupFileHeader_v5 -> 5
            else -> throw RuntimeException(Res.CubeRecoveryException_2)
        }
        if (version >= 3) transactionId = input.readLong()

        // This check runs before any file is touched, so an existing cube's folder is never
        // deleted.
        if (olap.metadata.cubes.tryGet(cubeName) != null) {
            throw Res.getRuntimeException(Res.MetadataCollectionException_1, cubeName)
        }
        val cubeFolder = Paths.get(rootPath, cubeName).toFile()
        if (cubeFolder.exists()) FileTools.deleteDir(cubeFolder)
        try {
            readFiles(cubeFolder)
            val cube = IMetadataDatabase.readFrom(cubeFolder.path).use { database ->
                // the cube takes the name it is restored under
                database.createWriterContext().use { if (it.cubeBuilder.name != cubeName) { it.cubeBuilder.name = cubeName; it.save() } }
                database.build()
            }
            olap.olapMetadataLock.enterWrite {
                val olapMetadata = OlapMetadataBuilder.readFrom(olap.rootPath)
                // This is checked again under the write lock against the metadata file on disk,
                // because the first check read the in-memory metadata.
                if (olapMetadata.cubes.any { it.name == cubeName || it.id == cubeId }) {
                    throw Res.getRuntimeException(Res.MetadataCollectionException_1, cubeName)
                }
                olapMetadata.cubes.add(CubeEntry(cubeId, cubeName, cube.properties.associate { it.name to it.value }))
                olapMetadata.save()
                olap.reloadOlapMetadata()
            }
        } catch (e: Throwable) {
            FileTools.deleteDir(cubeFolder)
            throw e
        }
    }

    private fun readFiles(cubeFolder: File) {
        val buffer = ByteArray(65536)
        // Each entry is a true flag, the file type byte (skipped), the relative path, the length,
        // then exactly that many bytes. For example, a 100000-byte file is read as 65536 then
        // 34464 bytes.
        while (input.readBoolean()) {
            input.readByte()
            val file = File(cubeFolder, input.readUTF())
            file.parentFile.mkdirs()
            var length = input.readLong()
            file.outputStream().use { out ->
                while (length > 0) {
                    val count = input.read(buffer, 0, minOf(buffer.size.toLong(), length).toInt())
                    if (count < 0) throw java.io.EOFException()
                    out.write(buffer, 0, count)
                    length -= count
                }
            }
        }
    }
}
