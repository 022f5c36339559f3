/*
 * A list's item count, as a settable long.
 */
package kd.bos.olapServer2.memoryMappedFiles

interface IListMetadata {
    var count: Long
}
