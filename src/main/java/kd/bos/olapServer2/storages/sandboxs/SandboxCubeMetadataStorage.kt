/*
 * Serves a fixed Cube as the metadata of a sandbox. build returns the instance given at
 * construction, close does nothing, and copying, writing, listing files and raising events each
 * throw SandboxUtils' not-supported exception, named after the operation.
 */
package kd.bos.olapServer2.storages.sandboxs

import kd.bos.olapServer2.metadata.Cube
import kd.bos.olapServer2.metadata.builds.IMetadataWriterContext
import kd.bos.olapServer2.metadata.events.MetadataEvent
import kd.bos.olapServer2.metadata.sandboxs.SandboxUtils
import kd.bos.olapServer2.storages.ICubeMetadataStorage
import kd.bos.olapServer2.storages.IMetadataDatabase

/**
 * A sandbox has the metadata of its source cube, taken when it was created, and cannot change it.
 */
internal class SandboxCubeMetadataStorage(private val cube: Cube) : ICubeMetadataStorage, IMetadataDatabase {
    /**
     * Returns the same instance every time, so all callers share one Cube and nothing is rebuilt.
     */
    override fun build(): Cube = cube

    /**
     * Holds no resources of its own, and the cube is not released here.
     */
    override fun close() {
    }

    override fun copyTo(targetPath: String) {
        throw SandboxUtils.notSupportedException("copyTo")
    }

    override fun createWriterContext(): IMetadataWriterContext = throw SandboxUtils.notSupportedException("createWriterContext")

    override fun getFileNames(): Array<String> = throw SandboxUtils.notSupportedException("getFileNames")

    override fun invokeEvent(event: MetadataEvent) {
        throw SandboxUtils.notSupportedException("invokeEvent")
    }
}
