package kd.bos.olapServer2.dataSources

import java.io.Reader

import com.fasterxml.jackson.core.JsonFactory
import com.fasterxml.jackson.core.JsonParser
import com.fasterxml.jackson.core.JsonToken

import kd.bos.olapServer2.metadata.OlapDataTypes

/**
 * Reads rows that are JSON arrays. rowDepth 1 reads arrays one after another ([..] [..]), rowDepth
 * 2 reads the arrays inside one outer array ([[..],[..]]). Numbers become Int, Long or Double;
 * in a string column a {"number":n,"value":"name"} object becomes an IntStringPair.
 */
class ArrayJsonReader(private val valueTypes: Array<OlapDataTypes>, reader: Reader, private val rowDepth: Int = 2) {
    private val parser: JsonParser = jsonFactory.createParser(reader)
    private var started = false

    /**
     * Moves to the next row; false at the end of the rows.
     */
    fun next(): Boolean {
        if (rowDepth > 1 && !started) {
            started = true
            if (parser.nextToken() != JsonToken.START_ARRAY) return false
        }
        return parser.nextToken() == JsonToken.START_ARRAY
    }

    /**
     * Reads the current row into values, which must have one slot per value of the row.
     */
    fun read(values: Array<Any?>): Boolean {
        var i = 0
        while (true) {
            val token = parser.nextToken() ?: throw IllegalStateException("end of data in a row")
            if (token == JsonToken.END_ARRAY) break
            if (i >= values.size) throw IllegalArgumentException("more than ${values.size} values in a row")
            values[i] = readValue(token, valueTypes[i])
            i++
        }
        if (i != values.size) throw IllegalArgumentException("$i values in a row, ${values.size} expected")
        return true
    }

    private fun readValue(token: JsonToken, type: OlapDataTypes): Any? = when (token) {
        JsonToken.VALUE_NULL -> null
        JsonToken.VALUE_STRING -> parser.text
        JsonToken.VALUE_TRUE -> true
        JsonToken.VALUE_FALSE -> false
        JsonToken.VALUE_NUMBER_INT -> if (parser.numberType == JsonParser.NumberType.INT) parser.intValue else parser.longValue
        JsonToken.VALUE_NUMBER_FLOAT -> parser.doubleValue
        JsonToken.START_OBJECT -> if (type == OlapDataTypes.string) readIntStringPair() else throw IllegalArgumentException(parser.currentLocation.toString())
        else -> throw IllegalArgumentException("$token at ${parser.currentLocation}")
    }

    private fun readIntStringPair(): IntStringPair {
        var number: Int? = null
        var value: String? = null
        while (parser.nextToken() == JsonToken.FIELD_NAME) {
            val name = parser.currentName()
            parser.nextToken()
            when (name) {
                "number" -> number = parser.intValue
                "value" -> value = parser.text
                else -> parser.skipChildren()
            }
        }
        return IntStringPair(requireNotNull(number) { "number" }, requireNotNull(value) { "value" })
    }

    private companion object {
        val jsonFactory = JsonFactory()
    }
}
