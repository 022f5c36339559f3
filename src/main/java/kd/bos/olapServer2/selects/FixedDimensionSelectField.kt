package kd.bos.olapServer2.selects

/**
 * A dimension that holds one member in every row, such as a partition dimension inside its
 * partition.
 */
class FixedDimensionSelectField(override val name: String, override val current: Int) : IDimensionSelectField
