package kd.bos.olapServer2.metadata.builds

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonProperty

/**
 * One cube of index.json: its id, its name (= its folder) and its properties.
 */
class CubeEntry @JsonCreator constructor(
    @JsonProperty("id") val id: Int,
    @JsonProperty("name") val name: String,
    @JsonProperty("properties") properties: Map<String, String>?
) {
    val properties: Map<String, String> = properties ?: emptyMap()
}
