/*
 * Keeps the recovery LSN range and a checkpoint LSN in a small binary control file. save writes
 * the values and the companion readControlConfig reads them back in the same order. On load the
 * checkpoint is taken from the end LSN.
 */
package kd.bos.olapServer2.replication

import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream

import kd.bos.olapServer2.common.fileInputStreamSafeConstructor
import kd.bos.olapServer2.common.fileOutputStreamSafeConstructor
import kd.bos.olapServer2.tools.Res

class ControlConfig (
    val recoveryStartLSN: Long,
    val recoveryEndLSN: Long,
    val checkPointLSN: Long
) {

    /**
     * Writes two big-endian longs, start then end, which is exactly the layout readControlConfig
     * reads back.
     */
    fun save(filePath: String) {
        DataOutputStream(BufferedOutputStream(fileOutputStreamSafeConstructor(filePath))).use {
            it.writeLong(recoveryStartLSN)
            it.writeLong(recoveryEndLSN)
        }
    }

    companion object {

        fun readControlConfig(configFilePath: String): ControlConfig {
            try {
                DataInputStream(BufferedInputStream(fileInputStreamSafeConstructor(configFilePath)))
                    .use {
                        val recoveryStartLSN = it.readLong()
                        val recoveryEndLSN = it.readLong()
                        // The range must be non-negative and ordered, so 5..5 passes but 7..3
                        // fails.
                        require(0 <= recoveryStartLSN && recoveryStartLSN <= recoveryEndLSN)
                        return ControlConfig(recoveryStartLSN, recoveryEndLSN, recoveryEndLSN)
                    }
            }
            catch (e: Exception) {
                // Any failure is reported as one runtime exception naming the path, whether it is
                // a missing file, a short read or the failed range check.
                throw Res.getRuntimeException(Res.ControlConfigException_1, configFilePath)
            }
        }
    }
}
