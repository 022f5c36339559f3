package kd.bos.olapServer2.replication

import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.File

/**
 * The TCP exchange between RedoSender (master) and ReplicationSlave. The slave opens with
 * serverID, the LSN of the first page it wants and the MD5 of its recovery files. The master then
 * sends PAGE (the page bytes) and FILE (a recovery file) messages in LSN order; the slave answers
 * each page with the page LSN once it is on its disk.
 */
internal object ReplicationProtocol {
    const val PAGE: Byte = 1
    const val FILE: Byte = 2

    fun writeHandshake(out: DataOutputStream, serverID: Int, startLsn: Long, md5: ByteArray) {
        out.writeInt(serverID)
        out.writeLong(startLsn)
        out.writeInt(md5.size)
        out.write(md5)
        out.flush()
    }

    class Handshake(val serverID: Int, val startLsn: Long, val md5: ByteArray)

    fun readHandshake(input: DataInputStream): Handshake {
        val serverID = input.readInt()
        val startLsn = input.readLong()
        val md5 = ByteArray(input.readInt())
        input.readFully(md5)
        return Handshake(serverID, startLsn, md5)
    }

    fun writePage(out: DataOutputStream, page: RedoPage) {
        out.writeByte(PAGE.toInt())
        out.write(page.bytes)
    }

    fun writeFile(out: DataOutputStream, name: String, bytes: ByteArray) {
        out.writeByte(FILE.toInt())
        out.writeUTF(name)
        out.writeInt(bytes.size)
        out.write(bytes)
    }

    /**
     * The recovery files named by the cube recover records of a page, read at once, since the
     * master renames a file after its record is synced.
     */
    fun readRecoveryFiles(page: RedoPage, recoveryFilesPath: String): List<Pair<String, ByteArray>> =
        ReadedRedoPage(page).asSequence().filterIsInstance<CubeRecoverRecord>().mapNotNull { record ->
            listOf(File(recoveryFilesPath, record.fileName), File(recoveryFilesPath, "${record.cubeName}_${page.pageLSN}.backup"))
                .firstOrNull { it.exists() }?.let { it.name to it.readBytes() }
        }.toList()
}
