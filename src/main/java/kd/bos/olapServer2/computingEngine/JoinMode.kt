package kd.bos.olapServer2.computingEngine

/**
 * How the rows of a linked cube reach the units: per row (Normal) or through an in-memory join cube (HashJoin).
 */
enum class JoinMode {
    Normal,
    HashJoin
}
