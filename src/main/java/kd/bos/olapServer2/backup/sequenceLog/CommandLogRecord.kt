package kd.bos.olapServer2.backup.sequenceLog

import java.io.InputStream

/**
 * 命令日志记录(抽象), 可能有多个版本，这里做了一些父类上抽象
 */
sealed class CommandLogRecord : ISeqLogRecord {

    /** 记录对应的命令id */
    abstract val traceId: Long

    /** 命令详细数据流 */
    abstract val command: InputStream
}
