/*
 * Parses one delimited row of bytes into fields described by a header of "name:Type" entries.
 * parse drains the stream into a growable buffer and records where each field ends. The getters
 * then slice values out of that buffer, so they reflect only the latest parse. A trailing Stream
 * field is left out of the parsed fields.
 */
package kd.bos.olapServer2.backup.sequenceLog

import java.io.InputStream

import kd.bos.olapServer2.tools.Res

class SeqLogRowParser(fields: Array<SeqLogField>, private val separator: Byte) {

    companion object {
        fun parseFields(inputStream: InputStream): Array<SeqLogField> {
            val headString = inputStream.readBytes().toString(Charsets.UTF_8)
            return parseFields(headString)
        }

         fun parseFields(headString:String): Array<SeqLogField> {
            // Each comma-separated entry becomes a field at its index. Text after the first colon
            // must name a FieldValueType. Entries with no colon, or with a colon at position 0,
            // become String fields.
            return headString.split(',').mapIndexed { index, str ->
                val indexOfColon = str.indexOf(':')
                if (indexOfColon > 0) {

                    val name = str.substring(0, indexOfColon)
                    val valueType = SeqLogField.FieldValueType.valueOf(str.substring(indexOfColon + 1))
                    SeqLogField(name, index, valueType)
                } else {
                    SeqLogField(str, index, SeqLogField.FieldValueType.String)
                }
            }.toTypedArray()
        }

    }

    private val _fields: Array<SeqLogField> =
            if (fields.last().valueType == SeqLogField.FieldValueType.Stream) fields.copyOfRange(0, fields.size - 1) else fields

    /**
     * Starts at 256 bytes, doubles whenever a read fills it, and is reused for every row.
     */
    private var _cache: ByteArray = ByteArray(256)
    private var _size = 0

    private val _fieldEndIndexes: IntArray = IntArray(_fields.size)

    fun parse(inputStream: InputStream): Boolean {
        readCache(inputStream)
        return updateFieldEndIndexes()
    }

    private fun updateFieldEndIndexes(): Boolean {
        require(_size <= _cache.size)
        // An empty row returns false and leaves the previous end indexes untouched.
        if (_size == 0) {
            return false
        }
        var fieldIndex = 0
        var i = 0
        // Only the first n-1 separators split the row, and the last field takes the rest. With
        // three fields and "a|b|c|d", the ends are 1, 3 and 7, which gives "a", "b" and "c|d".
        while (i < _size && fieldIndex < _fieldEndIndexes.size - 1) {
            if (_cache[i++] == separator) {
                _fieldEndIndexes[fieldIndex++] = i - 1
                if (fieldIndex == _fieldEndIndexes.size - 1) {
                    break
                }
            }
        }
        // Fewer separators than fields minus one means a short row.
        if (fieldIndex < _fieldEndIndexes.size - 1) {
            throw Res.getIndexOutOfBoundsException(Res.SeqLogRowParserException_1, _fields.size,
                    fieldIndex +1, String(_cache, 0, _size))
        }
        _fieldEndIndexes[fieldIndex] = _size
        return true
    }

    private fun readCache(inputStream: InputStream) {
        var pos = 0
        while (true) {
            val s = inputStream.read(_cache, pos, _cache.size - pos)
            if (s < 0) {
                _size = pos
                return
            } else {
                pos += s
                if (pos == _cache.size) {
                    _cache = _cache.copyOf(_cache.size * 2)
                }
                // Checked after the buffer grows, so the buffer may already have doubled when the
                // size limit throws.
                if (pos > 16777216) {
                    throw Res.getRuntimeException(Res.SeqLogRowParserException_2)
                }
            }
        }
    }

    fun tryGetField(name: String): SeqLogField? {
        return _fields.firstOrNull { f -> f.name == name }
    }

    fun getLongValue(field: SeqLogField): Long {
        val radix = when (field.valueType) {
            SeqLogField.FieldValueType.LongDecimal -> 10
            SeqLogField.FieldValueType.LongHexadecimal -> 16
            else -> throw Res.getNotSupportedException(Res.SeqLogRowParserException_3, field.valueType)
        }

        val str = getStringValue(field).trim()
        // A blank field returns its defaultValue cast to Long.
        return if (str.isEmpty()) field.defaultValue as Long else str.toLong(radix)
    }

    fun getStringValue(field: SeqLogField): String {
        val s = getFieldStart(field)
        val e = getFieldEnd(field)
        return if (e > s) {
            String(_cache, s, e - s)
        } else ""
    }

    private fun getFieldStart(field: SeqLogField): Int {
        val i = _fieldEndIndexes.size - 1
        // Positions are checked against the parsed fields, so a dropped trailing Stream field
        // fails this check.
        require(0 <= field.position && field.position <= i)
        return if (field.position == 0) 0 else _fieldEndIndexes[field.position - 1] + 1
    }

    private fun getFieldEnd(field: SeqLogField): Int {
        return _fieldEndIndexes[field.position]
    }
}
