package kd.bos.olapServer2.replication

/**
 * Inverse of LocalRedo.writeRecordMeasureHead: bit 15 is the decode type, bits 11..14 the measure
 * index, the low bits the value length.
 */
class RedoRecordMeasureHead(head: Short) {
    private val value = head.toInt() and 0xFFFF
    val decodeType: Boolean = (value and 0x8000) != 0
    val index: Int = (value ushr 11) and 0xF
    val length: Int = value and 0x7FF
}
