/*
 * An array's length and version, both settable longs.
 */
package kd.bos.olapServer2.memoryMappedFiles

interface IArrayMetadata {
    var length: Long
    var version: Long
}
