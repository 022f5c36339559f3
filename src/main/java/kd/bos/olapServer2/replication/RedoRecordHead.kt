package kd.bos.olapServer2.replication

import java.nio.ByteBuffer

/**
 * The 14-byte record head written by LocalRedo: type and body length in one short, then cubeId
 * and tid.
 */
class RedoRecordHead(val type: RedoType, val length: Int, val cubeId: Int, val tid: Long) {
    companion object {
        const val size = 14

        fun read(buf: ByteBuffer): RedoRecordHead {
            val typeAndLength = buf.getShort().toInt() and 0xFFFF
            val cubeId = buf.getInt()
            val tid = buf.getLong()
            return RedoRecordHead(RedoType.fromCode(typeAndLength ushr 13), typeAndLength and 0x1FFF, cubeId, tid)
        }
    }
}
