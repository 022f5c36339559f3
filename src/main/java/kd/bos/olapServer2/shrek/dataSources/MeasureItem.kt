/*
 * Jackson-built measure descriptor from JSON "name" and "dataType"; the name goes into mutable
 * Name and the type stays fixed.
 */
package kd.bos.olapServer2.shrek.dataSources

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonProperty

import kd.bos.olapServer2.metadata.OlapDataTypes

class MeasureItem  @JsonCreator constructor(
    @JsonProperty("name") name: String,
    @JsonProperty("dataType") val dataType: OlapDataTypes
) {
    var Name: String = name
}
