package kd.bos.olapServer2.memoryMappedFiles.containers

interface ISnapshotSource<out T> {
    /**
     * A read-only view of what is stored now.
     */
    val immutableObject: T
}
