/*
 * Holds the database's cube list as Jackson-serialised JSON. readFrom loads it, with the folder
 * path injected because the JSON does not store it, and save writes it back. build() snapshots the
 * cubes into runtime metadata.
 */
package kd.bos.olapServer2.metadata.builds

import com.fasterxml.jackson.annotation.JacksonInject
import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonProperty
import com.fasterxml.jackson.databind.InjectableValues
import java.io.File
import kd.bos.olapServer2.metadata.CubeEntryCollection
import kd.bos.olapServer2.metadata.OlapMetadata
import kd.bos.olapServer2.tools.JsonHelper

/**
 * The editable content of `<database>/index.json`: the cubes of the database.
 */
class OlapMetadataBuilder @JsonCreator constructor(@JacksonInject("path") private val path: String) {
    @JsonProperty("cubes")
    val cubes: MutableList<CubeEntry> = ArrayList()

    fun save() {
        // The folder is created first, so saving a new database needs no prior setup.
        File(path).mkdirs()
        JsonHelper.mapper.writeValue(File(path, INDEX_FILE_NAME), this)
    }

    /**
     * The cubes are copied into an array, so later edits to cubes do not change the built
     * metadata.
     */
    fun build(): OlapMetadata = OlapMetadata(CubeEntryCollection(cubes.toTypedArray()))

    companion object {
        const val INDEX_FILE_NAME = "index.json"

        /**
         * A folder without index.json gives an empty database.
         */
        fun readFrom(path: String): OlapMetadataBuilder {
            val file = File(path, INDEX_FILE_NAME)
            // A missing index.json returns an empty builder instead of failing.
            if (!file.exists()) return OlapMetadataBuilder(path)
            // "path" must be injected because the constructor takes it through @JacksonInject.
            return JsonHelper.mapper.reader(InjectableValues.Std().addValue("path", path))
                .forType(OlapMetadataBuilder::class.java).readValue(file)
        }
    }
}
