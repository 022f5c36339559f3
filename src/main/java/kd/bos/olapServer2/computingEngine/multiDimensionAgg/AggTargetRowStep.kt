/*
 * Tracks one dimension's position in the target-row walk. It holds the mapping rows for a member,
 * a cursor over them, and the row currently written into the cell key. reset loads the rows,
 * addNext moves the cursor and reports wrap-around to AggTargetRowIterator, and shieldAgg can cut
 * the walk down to the stored first row or to nothing.
 */
package kd.bos.olapServer2.computingEngine.multiDimensionAgg

import kd.bos.olapServer2.computingEngine.multiDimensionAgg.DimensionAggDependencyMappingTable.MemberAggDependencyMappingRow

class AggTargetRowStep(private val mappingTable: DimensionAggDependencyMappingTable) {

    private var mappingRows: Array<MemberAggDependencyMappingRow> = emptyMapRowArray

    private var currentIndex = -1

    private var currentMappingRow:MemberAggDependencyMappingRow = emptyMapRow

    /**
     * Number of mapping rows addNext may visit; normally the array size, but shieldAgg can lower
     * it to 1 or 0.
     */
    private var size = 0

    val dimensionPosition: Int
        get() = mappingTable.dimensionPosition

    val currentOperator: AggOperators
        get() = currentMappingRow.operator

    val isStored: Boolean
        get() = currentMappingRow.isStored

    /**
     * Reads the array length, so it ignores any limit set by shieldAgg.
     */
    val onlyOneRow : Boolean
        get() = mappingRows.size == 1

    fun reset(target: IntArray) {
        val memberPosition = target[dimensionPosition]
        val maps = mappingTable.tryGetMappingRows(memberPosition)
        // A member absent from the mapping table is fatal; the message includes the whole key, the
        // dimension position and the member.
        if (maps === null) {
            throw RuntimeException(target.contentToString() + " at " + dimensionPosition + " value is " + memberPosition + " .")
        }

        this.reset(maps, target)
    }

    /**
     * Requires a non-empty array, since row 0 is read at once and written into the cell key.
     */
    fun reset(newMappingRows: Array<MemberAggDependencyMappingRow>, cellKey: IntArray) {
        val rowMap = newMappingRows[0]
        currentMappingRow = rowMap
        cellKey[dimensionPosition] = rowMap.memberPosition
        currentIndex = 0
        mappingRows = newMappingRows
        size = newMappingRows.size
    }

    fun resetLastStep() {
        currentIndex = -1
    }

    fun shieldAgg(): Boolean {
        // Keeps only the first row when it is stored, otherwise none; with size 0 the next addNext
        // wraps immediately. Returns true when nothing remains.
        size = if (mappingRows[0].isStored) 1 else 0
        return size == 0

    }

    /**
     * Returns true on wrap-around after restoring row 0, otherwise false. With three rows and the
     * index at 0, successive calls give rows 1 and 2 (false), then row 0 (true).
     */
    fun addNext(cellKey: IntArray): Boolean {
        currentIndex++
        if (currentIndex >= size) {
            val rowMap = mappingRows[0]
            cellKey[dimensionPosition] = rowMap.memberPosition
            currentMappingRow = rowMap
            currentIndex = 0
            return true
        } else {
            val rowMap = mappingRows[currentIndex]
            cellKey[dimensionPosition] = rowMap.memberPosition
            currentMappingRow = rowMap
            return false
        }
    }

    companion object {

        /**
         * Placeholder so currentOperator and isStored are defined before the first reset.
         */
        private val emptyMapRow = MemberAggDependencyMappingRow(-1, AggOperators.PLUS, false)

        private val emptyMapRowArray = arrayOf<MemberAggDependencyMappingRow>()
    }
}
