/*
 * Jackson-built dimension descriptor holding a name and its list of member names, read from JSON
 * "name" and "members".
 */
package kd.bos.olapServer2.shrek.dataSources

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonProperty

import java.util.ArrayList

class DimensionItemV1 @JsonCreator constructor(
    @JsonProperty("name") name: String,
    @JsonProperty("members") val members: ArrayList<String>
) {
    var Name: String = name
}
