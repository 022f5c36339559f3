/*
 * Presents one parsed sequence-log row as a record with no time, whose id is read from the parser
 * on every access.
 */
package kd.bos.olapServer2.backup.sequenceLog

import java.io.InputStream
import kotlin.io.readText

class ProfileCmdData (
    private val parser: SeqLogRowParser,
    private val commandIdField: SeqLogField,
    private val commandField: SeqLogField,
    private val commandStream: InputStream? = null
) : ISeqLogRecord {
    override val id : Long
        get(){ return parser.getLongValue(commandIdField); }

    override val time: Long?
        get() = null

    /**
     * A supplied stream is read to its end as UTF-8, consuming it; otherwise the parsed field is
     * used.
     */
    val command: String
        get() = if (commandStream != null) commandStream.bufferedReader().readText() else parser.getStringValue(commandField);
}
