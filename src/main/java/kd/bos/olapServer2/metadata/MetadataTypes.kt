package kd.bos.olapServer2.metadata

/**
 * The kind of metadata a MetadataCommandInfo works on.
 */
enum class MetadataTypes {
    Cube,
    Dimension,
    Member,
    Measure
}
