/*
 * Renders one measure value as JSON text into a shared builder. Numbers and booleans are appended
 * as they print, strings are escaped here, and anything else goes through JsonHelper.mapper.
 */
package kd.bos.olapServer2.selects

import java.math.BigDecimal

import kd.bos.olapServer2.tools.JsonHelper

/**
 * Writes the measure value as a JSON literal.
 */
class MeasureFieldWriterV1(private val field: IMeasureSelectField, private val sb: StringBuilder) : ISelectFieldWriter {
    override fun write() {
        when (val value = field.current) {
            null -> sb.append("null")
            is BigDecimal -> sb.append(value.toPlainString())
            is Int, is Long, is Short, is Byte, is Boolean -> sb.append(value)
            is String -> appendString(value)
            else -> sb.append(JsonHelper.mapper.writeValueAsString(value))
        }
    }

    private fun appendString(value: String) {
        sb.append('"')
        for (c in value) {
            when (c) {
                '"' -> sb.append("\\\"")
                '\\' -> sb.append("\\\\")
                '\n' -> sb.append("\\n")
                '\r' -> sb.append("\\r")
                '\t' -> sb.append("\\t")
                else -> if (c < ' ') sb.append(String.format("\\u%04x", c.code)) else sb.append(c)
            }
        }
        sb.append('"')
    }
}
