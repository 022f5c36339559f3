package kd.bos.olapServer2.replication

import kd.bos.olapServer2.common.NotSupportedException

/**
 * code is the 3-bit type in the high bits of a record head.
 */
enum class RedoType(val code: Int) {
    INSERT(1),
    UPDATE(2),
    Compensation(3),
    METADATA(4),
    CubeRecover(5),
    TranStatus(6);

    companion object {
        fun fromCode(code: Int): RedoType =
            values().firstOrNull { it.code == code } ?: throw NotSupportedException("not supported redo type: $code")
    }
}
