package kd.bos.olapServer2.dataSources

/**
 * A select on the session's cube:
 * - dimensions: the dimensions to return, in order; a dimension whose values (member names) are
 *   not empty returns only the rows holding one of those members;
 * - measures: the measures to return, in order;
 * - top: at most this many rows, 0 for all;
 * - includeDynamicMemberWhenNullFilter: with no member filter at all, the rows of dynamically
 *   calculated members are returned too.
 */
class SelectCommandInfo(
    var dimensions: List<DimensionFilterItem> = emptyList(),
    var measures: List<String> = emptyList(),
    var top: Long = 0L,
    var includeDynamicMemberWhenNullFilter: Boolean = false
) : CommandInfo()
