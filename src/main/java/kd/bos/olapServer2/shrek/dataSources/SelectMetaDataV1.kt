/*
 * Holds a selection as V1 dimension descriptors with their members, plus plain measure names.
 * Jackson fills it from "dimensions" and "measures", or the add methods append to it.
 */
package kd.bos.olapServer2.shrek.dataSources

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonIgnore
import com.fasterxml.jackson.annotation.JsonProperty

import java.util.ArrayList

class SelectMetaDataV1  @JsonCreator constructor(
    @JsonProperty("dimensions") dimensions: ArrayList<DimensionItemV1>,
    @JsonProperty("measures") measures: ArrayList<String>
) {
    constructor() : this(ArrayList<DimensionItemV1>(), ArrayList<String>())

    @JsonIgnore
    val dimensions = dimensions

    @JsonIgnore
    val measures = measures

    @JsonIgnore
    fun addDimensionItem(dimensionItem: DimensionItemV1) {
        // The lists are the ones passed to the constructor, so appending also changes the caller's
        // list.
        dimensions.add(dimensionItem)
    }

    @JsonIgnore
    fun addMeasure(measureName: String) {
        measures.add(measureName)
    }
}
