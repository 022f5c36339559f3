/*
 * Describes one field of a sequence-log record by name, position and value type, and can write a
 * field list as a header line.
 */
package kd.bos.olapServer2.backup.sequenceLog

class SeqLogField(
	val name: String,
	val position: Int,
	val valueType: FieldValueType,
	private val givenDefault: Any?
) {
	constructor(name: String, position: Int, valueType: FieldValueType) : this(name, position, valueType, null)

	enum class FieldValueType {
		String,
		LongDecimal,
		LongHexadecimal,
		Stream
	}

	/**
	 * A given default wins; otherwise, for example, a LongHexadecimal field with none given yields
	 * -1L.
	 */
	val defaultValue: Any
		get() = givenDefault ?: when (valueType) {
			FieldValueType.String -> "";
			FieldValueType.LongDecimal -> -1L;
			FieldValueType.LongHexadecimal -> -1L;
			FieldValueType.Stream -> InputStreamSpliterator.NullInputStream
		}

	companion object {
		/**
		 * Fields id:LongDecimal and data:Stream become the bytes of "id:LongDecimal,
		 * data:Stream\n", with the default separator and a trailing newline.
		 */
		fun toHead(fields: Array<SeqLogField>) =
			fields.joinToString(postfix = "\n") { f -> "${f.name}:${f.valueType.name}" }.toByteArray();
	}
}
