/*
 * Collects the dimension and measure descriptors of a selection. Jackson can fill it from the
 * "dimensions" and "measures" JSON arrays, or callers can build it through the add methods.
 */
package kd.bos.olapServer2.shrek.dataSources

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonIgnore
import com.fasterxml.jackson.annotation.JsonProperty

import java.util.ArrayList

class SelectMetaData  @JsonCreator constructor(
    @JsonProperty("dimensions") dimensions: ArrayList<DimensionItem>,
    @JsonProperty("measures") measures: ArrayList<MeasureItem>
) {
    /**
     * Starts with two empty lists so the selection can be built by hand.
     */
    constructor() : this(ArrayList<DimensionItem>(), ArrayList<MeasureItem>())
    private var Dimensions: ArrayList<DimensionItem> = ArrayList<DimensionItem>()
    private var Measures: ArrayList<MeasureItem> = ArrayList<MeasureItem>()

    @JsonIgnore
    var dimensions = dimensions
        set(list) {
            field = list
        }

    @JsonIgnore
    var measures = measures
        set(list) {
            field = list
        }

    @JsonIgnore
    fun addDimensionItem(dimensionItem: DimensionItem) {
        // Appends to whichever list is current, so after a setter call the item goes into the
        // replacement list. A list handed in is changed in place, not copied.
        dimensions.add(dimensionItem)
    }

    @JsonIgnore
    fun addMeasure(measureItem: MeasureItem) {
        measures.add(measureItem)
    }
}
