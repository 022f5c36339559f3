package kd.bos.olapServer2.dataSources

/**
 * The members (values) of one dimension (name) that a filter lets through.
 */
class DimensionFilterItem(var name: String = "", var values: List<String> = emptyList())
