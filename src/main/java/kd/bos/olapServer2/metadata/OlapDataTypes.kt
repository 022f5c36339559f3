package kd.bos.olapServer2.metadata

/**
 * Value type of a measure (and of the text columns of saved data); the JSON value is the constant name.
 */
@Suppress("EnumEntryName")
enum class OlapDataTypes {
    string,
    `object`
}
