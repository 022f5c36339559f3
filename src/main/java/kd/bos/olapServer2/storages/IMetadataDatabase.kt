/*
 * Reads and writes a cube folder's metadata in either of two stored forms. FileMetadataDatabase
 * checks which form exists on each access, so a folder that gains the memory-mapped files is read
 * that way from then on. readFrom gives that file-based implementation, and create writes a new
 * cube straight in the memory-mapped form.
 */
package kd.bos.olapServer2.storages

import java.io.Closeable
import java.io.File
import kd.bos.olapServer2.metadata.Cube
import kd.bos.olapServer2.metadata.builds.CubeBuilder
import kd.bos.olapServer2.metadata.builds.IMetadataWriterContext
import kd.bos.olapServer2.metadata.xObjectStorages.XObjectStorage
import kd.bos.olapServer2.tools.JsonHelper

/**
 * The stored metadata of a cube folder: the memory-mapped cube.metaB2/E2/H2 files when cube.metaE2
 * exists, else cube.json.
 */
interface IMetadataDatabase : Closeable {
    fun build(): Cube

    fun copyTo(targetPath: String)

    fun createWriterContext(): IMetadataWriterContext

    /**
     * The metadata files, relative to the cube folder.
     */
    fun getFileNames(): Array<String>

    companion object {
        const val JSON_FILE_NAME = "cube.json"

        fun readFrom(path: String): IMetadataDatabase = FileMetadataDatabase(path)

        /**
         * Writes the metadata of a new cube, in the memory-mapped form.
         */
        internal fun create(path: String, cubeBuilder: CubeBuilder) = XObjectStorage.write(cubeBuilder.x, path)
    }
}

private class FileMetadataDatabase(private val path: String) : IMetadataDatabase {
    private val isMmf: Boolean
        get() = XObjectStorage.exists(path)

    /**
     * Parses the stored form afresh on each call; nothing is cached between builds or writer
     * contexts.
     */
    private fun read(): CubeBuilder =
        if (isMmf) CubeBuilder.allFields.let { CubeBuilder(XObjectStorage.read(path)) }
        else JsonHelper.mapper.readValue(File(path, IMetadataDatabase.JSON_FILE_NAME), CubeBuilder::class.java)

    override fun build(): Cube = read().build()

    override fun copyTo(targetPath: String) {
        // Creates the target folder first; files already there are overwritten.
        File(targetPath).mkdirs()
        for (name in getFileNames()) {
            File(path, name).copyTo(File(targetPath, name), true)
        }
    }

    override fun createWriterContext(): IMetadataWriterContext = object : IMetadataWriterContext {
        // The form is fixed when the context is made, so save writes back in the form that was
        // read, even if the folder changes in the meantime.
        private val isMmf = this@FileMetadataDatabase.isMmf
        override val cubeBuilder: CubeBuilder = read()

        override fun save() {
            if (isMmf) XObjectStorage.write(cubeBuilder.x, path)
            else File(path, IMetadataDatabase.JSON_FILE_NAME).writeText(JsonHelper.mapper.writeValueAsString(cubeBuilder))
        }

        override fun close() {}
    }

    /**
     * Returns a copy, so callers cannot change the shared list of names.
     */
    override fun getFileNames(): Array<String> = if (isMmf) XObjectStorage.fileNames.copyOf() else arrayOf(IMetadataDatabase.JSON_FILE_NAME)

    override fun close() {}
}
