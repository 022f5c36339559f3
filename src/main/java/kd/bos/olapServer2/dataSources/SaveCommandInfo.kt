package kd.bos.olapServer2.dataSources

/**
 * A save on the session's cube. Each data row holds the listed measures' values, then the listed
 * dimensions' members; fixedDimensions set the other dimensions for every row. The data stream is
 * read as rows of a JSON array (V1: one {"dataValues":[...]} per line, V2: one [...] after another).
 */
open class SaveCommandInfo : CommandInfo() {
    var dimensions: List<String> = emptyList()
    var measures: List<String> = emptyList()
    var fixedDimensions: List<FixedDimension> = emptyList()
    /**
     * Adds the values to the stored ones instead of replacing them.
     */
    var isIncrement: Boolean = false
    var disallowInvalidData: Boolean = false
    var disallowDynamicData: Boolean = false

    class FixedDimension {
        var name: String = ""
        /**
         * The member's name.
         */
        var value: String = ""
    }
}
