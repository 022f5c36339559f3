package kd.bos.olapServer2.memoryMappedFiles

/**
 * A list whose stored items are the indexes start until start + validCount.
 */
interface IValidListMetadata {
    var validCount: Long
    val start: Long
}
