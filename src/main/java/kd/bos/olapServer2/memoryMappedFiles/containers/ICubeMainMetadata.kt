/*
 * Declares two mutable long counters, rowCount and splitCount, for implementers to keep.
 */
package kd.bos.olapServer2.memoryMappedFiles.containers

interface ICubeMainMetadata {
    var rowCount: Long
    var splitCount: Long
}
