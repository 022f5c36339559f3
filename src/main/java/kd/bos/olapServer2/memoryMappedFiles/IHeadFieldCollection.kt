package kd.bos.olapServer2.memoryMappedFiles

/**
 * Something that describes a file head; see FileByteBufferResource.open.
 */
interface IHeadFieldCollection {
    val headFields: HeadFieldCollection
}
