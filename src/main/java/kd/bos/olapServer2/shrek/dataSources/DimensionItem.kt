/*
 * Jackson-built dimension descriptor from JSON "name" and "dataType"; the name is copied into the
 * mutable Name property.
 */
package kd.bos.olapServer2.shrek.dataSources

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonProperty

import kd.bos.olapServer2.metadata.OlapDataTypes

class DimensionItem @JsonCreator constructor(
    @JsonProperty("name") name: String,
    @JsonProperty("dataType") val dataType: OlapDataTypes) {
    var Name: String = name
}
