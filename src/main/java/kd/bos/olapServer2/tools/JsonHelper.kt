/*
 * Holds one shared Jackson ObjectMapper, built once when the object loads; it ignores unknown JSON
 * properties instead of failing on them.
 */
package kd.bos.olapServer2.tools

import com.fasterxml.jackson.databind.DeserializationFeature
import com.fasterxml.jackson.databind.MapperFeature
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.databind.json.JsonMapper

object JsonHelper {
    /**
     * 子类型可以不带类型标识直接读取（如读取为 MetadataCommandInfo）。
     */
    @JvmField
    val mapper: ObjectMapper = JsonMapper.builder()
            .disable(MapperFeature.REQUIRE_TYPE_ID_FOR_SUBTYPES)
            .disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES)
            .build()
}
