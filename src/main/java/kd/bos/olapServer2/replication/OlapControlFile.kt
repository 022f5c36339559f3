/*
 * Reads and writes olap.control, a fixed 40-byte big-endian record: a header of version, CRC and
 * two release fields, then the checkpoint, recovery start and recovery end LSNs. readControlConfig
 * takes a directory and reads olap.control if it exists. Otherwise it migrates an older
 * lsn.control into a new olap.control and deletes the old file, and if neither file exists it
 * returns all-zero LSNs. readOlapControl dispatches on the leading version short, and only version
 * 1 is read.
 */
package kd.bos.olapServer2.replication

import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import kotlin.io.path.exists

import kd.bos.olapServer2.common.Paths
import kd.bos.olapServer2.common.fileInputStreamSafeConstructor
import kd.bos.olapServer2.common.fileOutputStreamSafeConstructor

/**
 * control (version: 1, length: 40)

 * version: 2byte
 * crc: 2byte
 * release1: 4byte
 * release2: 8byte

 * checkPointLSN: 8byte
 * startLSN: 8byte
 * endLSN: 8byte
 */
class OlapControlFile(
    val controlConfig: ControlConfig,
    val controlHead: ControlHead
) {

    /**
     * With isIncludeFileName false, path is a directory and olap.control is appended to it; true
     * means path already names the file.
     */
    fun save(path: String, isIncludeFileName: Boolean = false) {
        val filePath =
            if (isIncludeFileName) path else Paths.get(path, "olap.control").toString()
        // Field order must match readOlapControl and readV1, and the stream is closed by use even
        // if a write fails.
        DataOutputStream(BufferedOutputStream(fileOutputStreamSafeConstructor(filePath))).use {
            it.writeShort(controlHead.version.toInt())
            it.writeShort(controlHead.CRC.toInt())
            it.writeInt(controlHead.release1)
            it.writeLong(controlHead.release2)
            it.writeLong(controlConfig.checkPointLSN)
            it.writeLong(controlConfig.recoveryStartLSN)
            it.writeLong(controlConfig.recoveryEndLSN)
        }
    }

    companion object {
        private fun readV1(
            dataInputStream: DataInputStream,
            version: Short
        ): OlapControlFile {
            val crc = dataInputStream.readShort()
            val release1 = dataInputStream.readInt()
            val release2 = dataInputStream.readLong()
            val checkPointLSN = dataInputStream.readLong()
            val startVal = dataInputStream.readLong()
            val endVal = dataInputStream.readLong()
            // Rejects a negative start or a start past the end, e.g. start 5 with end 3, with
            // IllegalArgumentException.
            require(startVal in 0..endVal)
            val controlHead = ControlHead(version, crc, release1, release2)
            // ControlConfig takes start, end, checkpoint, whereas the file stores the checkpoint
            // first.
            return OlapControlFile(
                ControlConfig(startVal, endVal, checkPointLSN),
                controlHead
            )
        }

        fun readControlConfig(path: String): OlapControlFile {
            return if (Paths.get(path, "olap.control").exists()) {
                val filePath = Paths.get(path, "olap.control").toString()
                readOlapControl(filePath)
            } else if (Paths.get(path, "lsn.control").exists()) {
                val controlConfig =
                    ControlConfig.readControlConfig(Paths.get(path, "lsn.control").toString())
                // The new file is written before lsn.control is deleted, so a failed save leaves
                // the old file in place.
                OlapControlFile(controlConfig, ControlHead()).save(path)
                Paths.get(path, "lsn.control").toFile().delete()
                OlapControlFile(controlConfig, ControlHead(0))
            } else {
                OlapControlFile(ControlConfig(0, 0, 0), ControlHead())
            }
        }

        fun readOlapControl(filePath: String): OlapControlFile {
            DataInputStream(BufferedInputStream(fileInputStreamSafeConstructor(filePath))).use { it ->
                val version = it.readShort()
                // Any other version raises RuntimeException before the remaining bytes are read.
                if (version != 1.toShort()) {
                    throw RuntimeException("This version($version) of olap.control is not supported yet")
                } else {
                    return readV1(it, version)
                }
            }
        }
    }

}
