package kd.bos.olapServer2.metadata.builds

import java.io.Closeable

/**
 * An edit of a cube's stored metadata: change cubeBuilder, then save() writes it.
 */
interface IMetadataWriterContext : Closeable {
    val cubeBuilder: CubeBuilder

    fun save()
}
